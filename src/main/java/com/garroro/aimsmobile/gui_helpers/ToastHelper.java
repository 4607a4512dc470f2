/*
 * Creates short toasts placed either near the top of the screen, 100 pixels down, or centered. The
 * get methods return the configured toast unshown, so a caller can adjust it or show it later,
 * while the show methods display it at once.
 */
package com.garroro.aimsmobile.gui_helpers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHelper
{
    public static void showTopToast(Context context, String message)
    {
        getTopToast(context, message).show();
    }

    public static void showMiddleToast(Context context, String message)
    {
        getMiddleToast(context, message).show();
    }

    public static Toast getTopToast(Context context, String message)
    {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 100);
        return toast;
    }

    public static Toast getMiddleToast(Context context, String message)
    {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        return toast;
    }
}
