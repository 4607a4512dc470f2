/*
 * Shows, hides and toggles the soft keyboard through the activity's InputMethodManager. Each hide
 * or show is tied to the focused view, or to the window's decor view when nothing has focus.
 */
package com.garroro.aimsmobile.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{
    private static InputMethodManager manager(Activity activity)
    {
        // Looked up on each call; nothing is cached.
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static View focus(Activity activity)
    {
        View view = activity.getCurrentFocus();
        // The decor view still carries the window token, so hiding works with no focused view.
        return view != null ? view : activity.getWindow().getDecorView();
    }

    public static void hideKeyboard(Activity activity)
    {
        manager(activity).hideSoftInputFromWindow(focus(activity).getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity)
    {
        manager(activity).showSoftInput(focus(activity), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Toggles the keyboard; forced shows it even where the system would not show it by itself.
     */
    @SuppressWarnings("deprecation")
    public static void showKeyboardToggle(Activity activity, boolean forced)
    {
        manager(activity).toggleSoftInput(forced ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Hides the keyboard; implicitOnly leaves a keyboard the user opened explicitly.
     */
    public static void hideKeyboardToggle(Activity activity, boolean implicitOnly)
    {
        // Flag 0 hides the keyboard however it was opened.
        manager(activity).hideSoftInputFromWindow(focus(activity).getWindowToken(),
                implicitOnly ? InputMethodManager.HIDE_IMPLICIT_ONLY : 0);
    }
}
