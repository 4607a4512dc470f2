/*
 * Runs the app under Robolectric against a BackEnd server started on a fixed port over the demo
 * folder, after storing the connection settings the app reads. The launcher screen is always
 * captured. The run goes on through Main's precinct and signature screens only when the start
 * property is demo. Screens opened for a result are handled in pairs: open peeks at the queued
 * request and builds that activity, and back closes it and delivers its result, so each open needs
 * its back before the next open. show idles the main looper, draws a screen into a PNG and prints
 * its visible text through printText.
 */
package com.garroro.aimsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.api.AIMSAPI;
import com.garroro.aimsmobile.login.BadgeNumber;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackEnd;

/**
 * The start command of the README (not a test): the app in Robolectric against the back-end stand-in. The launcher
 * and, given -Dstart=demo, Main in demo mode are written to target/start/*.png and their visible text printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        BackEnd server = BackEnd.start(14005, new File("src/main/demo_tickdown"));
        // The finally stops the server on every exit, including the early return when demo mode is
        // not asked for and any failure along the way.
        try {
            // As the user sets them in Settings.
            SharedPreferencesAccessor settings = AIMSMobile.preferences;
            settings.putString(R.string.setting_aims_server_hostname, "localhost");
            settings.putString(R.string.setting_aims_server_port, Integer.toString(server.getPort()));
            settings.putBoolean(R.string.setting_aims_server_https, false);
            settings.putString(R.string.setting_aims_server_password, BackEnd.PASSWORD);
            // The plate reader, which the app reads from the "openalpr_host" preference.
            PreferenceManager.getDefaultSharedPreferences(AIMSMobile.context).edit().putString("openalpr_host", "http://localhost:" + server.getPort()).commit();
            // Called only once the host, port, https flag and password above are all stored.
            AIMSAPI.refreshAdmin();

            BadgeNumber login = Robolectric.buildActivity(BadgeNumber.class).setup().get();
            show("BadgeNumber", login.getWindow().getDecorView());
            // Comparing with the literal first keeps an unset property (null) from throwing; any
            // value other than demo ends the run here.
            if (!"demo".equals(System.getProperty("start")))
                return;

            login.findViewById(R.id.activity_badge_number_txtVersionNumber).performLongClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.activity_settings_one_field_dialog_value)).setText("999999999");
            dialog.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
            // Runs the work the accept posted, so the launcher's state is settled before its right
            // button is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            login.findViewById(R.id.bottom_action_bar_button_right).performClick();
            // getNextStartedActivity takes the launcher's started intent off the queue, and Main
            // is built from it so it receives whatever extras the launcher put there.
            Main main = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
            // Main asks for the precinct (the demo agency has two), then for the officer's signature.
            Activity precinct = open(main);
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches text containment without regard to case; found.get(0)
            // throws if no view shows the precinct name.
            precinct.getWindow().getDecorView().findViewsWithText(found, "North Precinct", View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            show("Precinct", precinct.getWindow().getDecorView());
            // back takes off the queue the same request that open only peeked at, so the next
            // open(main) sees the following request, the signature screen.
            back(main, precinct, R.id.bottom_action_bar_button_right);
            Activity signature = open(main);
            View pad = ((ViewGroup) signature.findViewById(R.id.activity_signature_capture_content)).getChildAt(0);
            // Every event shares one down time and event time, so only the actions and positions
            // differ.
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 120, 0));
            // x runs 40, 60, … 280, thirteen moves; y is 90 where x is a multiple of 40 and 150
            // otherwise, so the stroke zigzags between the two.
            for (int x = 40; x <= 280; x += 20)
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 120 + (x % 40 == 0 ? -30 : 30), 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 280, 120, 0));
            show("SignatureCapture", signature.getWindow().getDecorView());
            back(main, signature, R.id.bottom_action_bar_button_right);
            show("Main", main.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** The screen that from started for a result. */
    private static Activity open(Activity from) throws Exception {
        // peek leaves the request queued so back can take it later; an intent without an explicit
        // component would fail here.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // asSubclass throws if the named class is not an Activity; the intent is passed on so the
        // screen receives its extras.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Presses the button that closes opened and hands its result back to from. */
    private static void back(Activity from, Activity opened, int button) {
        opened.findViewById(button).performClick();
        // getNextStartedActivityForResult removes the request that open only peeked at;
        // receiveResult matches that intent to its request code and hands back the result code and
        // intent the opened screen set.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(opened).getResultCode(),
                shadowOf(opened).getResultIntent());
        // Idling lets any work the receiving screen posts from its result handler finish before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String name, View screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Brings state drawables, such as a pressed or checked highlight, to their end state so
        // the capture shows no half-finished transition.
        screen.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/" + name + ".png");
        // Creates target/start when it is missing; an existing PNG with the same name is
        // overwritten.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + png + ")");
        printText(screen);
    }

    private static void printText(View view) {
        // A view that is not shown, because it or an ancestor is hidden or it is not attached, is
        // skipped along with its whole subtree.
        if (!view.isShown())
            return;
        // EditText and Button extend TextView, so typed values and button labels print too; empty
        // text is left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        // Children are visited in index order, so the printed text follows the depth-first order
        // of the hierarchy.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
