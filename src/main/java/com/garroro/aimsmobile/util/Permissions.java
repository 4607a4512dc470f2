/*
 * Requests at runtime only the permissions the activity does not yet hold, so a caller can pass
 * its full list every time.
 */
package com.garroro.aimsmobile.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions
{
    /**
     * Asks for those permissions not yet granted; the answer goes to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void CheckPermission(Activity activity, String[] permissions, int requestCode)
    {
        // A null activity returns quietly: nothing is requested and no result callback follows.
        if (activity == null)
        {
            return;
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            {
                missing.add(permission);
            }
        }
        // When every permission is already granted no request is made, so
        // onRequestPermissionsResult is not called for this requestCode.
        if (!missing.isEmpty())
        {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }
}
