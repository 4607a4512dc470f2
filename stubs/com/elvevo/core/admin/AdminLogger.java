// Stand-in for the card-reader SDK's internal logger (com.elvevo.core.admin.AdminLogger): writes to android.util.Log.
package com.elvevo.core.admin;

import android.util.Log;

import com.elvevo.core.common.enums.LogLevel;

public class AdminLogger {
    private static final AdminLogger instance = new AdminLogger();

    public static AdminLogger getInstance() {
        return instance;
    }

    public void log(String message, LogLevel level) {
        if (level == LogLevel.LEVEL_ERROR) {
            Log.e("CoreSDK", message);
        } else {
            Log.i("CoreSDK", message);
        }
    }
}
