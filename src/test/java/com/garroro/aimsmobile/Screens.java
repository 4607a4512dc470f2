package com.garroro.aimsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Moving between the app's screens and answering its dialogs as a user and the system would. */
public final class Screens {

    /** Starts what the activity started last, as the system would, after checking its class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    public static void returnResult(Activity from, Activity to) {
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The screen's options menu as it builds it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The message of the dialog on screen, or null when none is showing. */
    public static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString();
    }

    public static void acceptShownDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
    }

    /** Waits for the print thread's status to reach the printer screen (10 s at most). */
    public static void awaitStatus(PrinterActivity printer, String status) throws InterruptedException {
        TextView text = (TextView) printer.findViewById(R.id.activity_printer_text_view);
        for (int i = 0; i < 100 && !text.getText().toString().equals(status); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, text.getText().toString());
    }

    /** Accepts the dialog on screen after checking its message. */
    public static void accept(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_helper_alert_dialog_content_text)).getText().toString());
        dialog.findViewById(R.id.dialog_helper_alert_dialog_button_accept).performClick();
    }
}
