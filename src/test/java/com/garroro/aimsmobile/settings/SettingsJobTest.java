/*
 * Checks that server and unit settings typed through the Settings screen are stored and used to
 * connect. The test starts from preferences naming another host with https on, port 1 and an old
 * password, then logs in and opens Main. It taps Admin, confirms that Settings starts, fills and
 * accepts the dialog Settings shows first, and then edits four rows through one-field dialogs. The
 * stored preferences, a live AIMSAPI availability check and the Unit ID row's sublabel confirm the
 * result.
 */
package com.garroro.aimsmobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.Main;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.StandInBackEnd;
import com.garroro.aimsmobile.TestDataSet;
import com.garroro.aimsmobile.api.AIMSAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.BackEnd;

/** Settings from Main's Admin button: the server and unit settings typed in their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * The row is clicked at its position in Settings.settings, so the click follows the array's
     * order. The latest dialog must be the one-field dialog; its value is filled in but left for
     * the caller to accept.
     */
    private static Dialog typeIn(Settings settings, Settings.Setting row, String value) {
        settings.mList.performItemClick(null, java.util.Arrays.asList(Settings.settings).indexOf(row), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingsOneFieldDialog);
        ((EditText) dialog.findViewById(R.id.activity_settings_one_field_dialog_value)).setText(value);
        return dialog;
    }

    /**
     * The closed-dialog assertion fails if the dialog refuses the value and stays open.
     */
    private static void accept(Dialog dialog) {
        dialog.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theServerAndUnitTypedInSettingsAreWhereTheAppConnects() throws Exception {
        TestDataSet.place();
        BackEnd server = StandInBackEnd.point();
        // Settings as a unit set up for another server leaves them.
        AIMSMobile.preferences.putString(R.string.setting_aims_server_hostname, "aims.example.invalid");
        AIMSMobile.preferences.putBoolean(R.string.setting_aims_server_https, true);
        AIMSMobile.preferences.putString(R.string.setting_aims_server_port, "1");
        AIMSMobile.preferences.putString(R.string.setting_aims_server_password, "OLD");
        AIMSAPI.refreshAdmin();
        TestDataSet.loginBadge1();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ArrayList<View> admin = new ArrayList<>();
        // The Admin button is found by its visible text, and the first view matching it is
        // clicked.
        main.getWindow().getDecorView().findViewsWithText(admin, "Admin", View.FIND_VIEWS_WITH_TEXT);
        admin.get(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
        // Settings shows this dialog on opening; it is filled with 88888888 and accepted before
        // any row is tapped.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.activity_settings_one_field_dialog_value)).setText("88888888");
        prompt.findViewById(R.id.activity_settings_one_field_dialog_button_accept).performClick();

        Dialog host = typeIn(settings, Settings.Setting.ServerHostname, "localhost");
        // The checkbox starts checked because of the https preference stored above; clearing it
        // makes the connection plain.
        CheckBox https = (CheckBox) host.findViewById(R.id.activity_settings_one_field_dialog_checkbox);
        assertTrue(https.isChecked());
        https.setChecked(false);
        accept(host);
        accept(typeIn(settings, Settings.Setting.ServerPort, Integer.toString(server.getPort())));
        // The password is typed in lower case, and the isAvailable check below shows the
        // connection still succeeds with it.
        accept(typeIn(settings, Settings.Setting.ServerPassword, BackEnd.PASSWORD.toLowerCase()));
        // The unit id takes three letters or digits, in capitals.
        accept(typeIn(settings, Settings.Setting.UnitID, "ub-12"));

        // Traced: "ub-12" becomes "UB1", with letters capitalised, the hyphen dropped and the
        // first three letters or digits kept.
        assertEquals("UB1", AIMSMobile.preferences.getString(R.string.setting_device_unitid, ""));
        assertEquals("localhost", AIMSMobile.preferences.getString(R.string.setting_aims_server_hostname, ""));
        assertFalse(AIMSMobile.preferences.getBoolean(R.string.setting_aims_server_https, true));
        assertTrue(new AIMSAPI(settings).isAvailable());
        // The Unit ID row is rendered afresh through the adapter with no view to reuse, and its
        // sublabel is read.
        TextView unitRow = (TextView) settings.mList.getAdapter().getView(
                java.util.Arrays.asList(Settings.settings).indexOf(Settings.Setting.UnitID), null, settings.mList)
                .findViewById(R.id.activity_settings_row_sublabel);
        assertEquals("Current Unit ID: UB1", unitRow.getText().toString());
    }
}
