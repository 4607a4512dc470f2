// Stand-in for the card-reader SDK's string helpers (com.elvevo.core.CoreUtil): only the members the code calls.
package com.elvevo.core;

import com.elvevo.core.admin.Plugin;

import java.util.Locale;

public class CoreUtil {
    // Gateway result messages after which a sale may be retried. The stand-in gateway sends none.
    public static final String[] GATEWAY_RESULT_MESSAGES_FOR_RETRY = {};

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean strContains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        return ignoreCase ? s.toUpperCase(Locale.US).contains(part.toUpperCase(Locale.US)) : s.contains(part);
    }

    public static boolean strContainsAny(String s, String[] parts, boolean ignoreCase) {
        for (String part : parts) {
            if (strContains(s, part, ignoreCase)) {
                return true;
            }
        }
        return false;
    }

    // The stand-in has no mock reader plugins.
    public static boolean isCoreMocked(Plugin plugin) {
        return false;
    }
}
