package com.garroro.aimsmobile.gui_helpers.custom_activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.ArrayUtils;
import com.garroro.aimsmobile.util.DataFile;
import com.garroro.aimsmobile.util.DataFiles;

import java.security.MessageDigest;

/**
 * Base for the plain (non-fragment) screens. Screens that need a logged-in officer call cleared()
 * and stop() from onCreate.
 */
public class AIMSMobileActivity extends Activity {

    /**
     * True when the session was lost: no badge is logged in, as after a process restart
     * (AIMSMobile.onCreate clears the badge).
     */
    public boolean cleared() {
        return AIMSMobile.getBadge() == null;
    }

    /**
     * Closes the screen. Goes through finish() so subclasses that override it still run their
     * cleanup.
     */
    public void stop() {
        finish();
    }

    /**
     * Asks for a badge number (and a password when ISSUER_PASSWORD is on), checked the same way the
     * login screen checks it. onLoggedIn runs once the badge is set; Cancel closes the screen.
     */
    public void promptLogin(final DialogHelper.DialogButtonClick onLoggedIn) {
        final Dialog dialog = new Dialog(this, R.style.default_dialog);
        dialog.setContentView(R.layout.dialog_prompt_login);
        dialog.setTitle("Login");
        dialog.setCancelable(false);
        final EditText badge = (EditText) dialog.findViewById(R.id.dialog_prompt_login_badge);
        final EditText password = (EditText) dialog.findViewById(R.id.dialog_prompt_login_password);
        if (!Config.isFieldEnabled(DataFields.ISSUER_PASSWORD))
            password.setVisibility(View.GONE);

        dialog.findViewById(R.id.dialog_prompt_login_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after a failed attempt so the officer can retry.
                if (login(badge.getText().toString(), password.getText().toString())) {
                    dialog.dismiss();
                    onLoggedIn.onClick();
                }
            }
        });
        dialog.findViewById(R.id.dialog_prompt_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private boolean login(String badgeNumber, String password) {
        if (badgeNumber.isEmpty()) {
            DialogHelper.showErrorDialog(this, "Invalid Input", "Must enter Badge #");
            return false;
        }
        try {
            // Without a chosen agency the first active one is used, as on the login screen.
            if (AIMSMobile.getAgencyID() == null) {
                DataFile.DataFileRow agency = DataFiles.Agencies.Select(new String[]{"AGENCYID", "ACTIVE"},
                        DataFile.WhereCriteria.get("ACTIVE", true)).rows[0];
                AIMSMobile.setAgencyID((Integer) agency.getField("AGENCYID").getValue());
            }

            DataFile.DataFileTable result = DataFiles.BadgeNumbersByNumber.Select(
                    DataFile.BinarySearchComparison.get("AGENCYID", AIMSMobile.getAgencyID(), "BADGENUMBER", badgeNumber),
                    new String[]{"AGENCYID", "BADGENUMBER"},
                    new String[]{"BADGEID", "PASSWORD"},
                    DataFile.NO_ROW_FILTER,
                    -1);

            boolean valid = result.rows.length == 1;
            if (valid && Config.isFieldEnabled(DataFields.ISSUER_PASSWORD)) {
                String hashed = ArrayUtils.BytesToHex(MessageDigest.getInstance("SHA-1").digest(password.getBytes()));
                valid = result.rows[0].getField("PASSWORD").getValue().toString().equalsIgnoreCase(hashed);
            }
            if (!valid) {
                DialogHelper.showErrorDialog(this, "Invalid Input", "Invalid Badge # or Password");
                return false;
            }

            AIMSMobile.setBadge((Integer) result.rows[0].getField("BADGEID").getValue());
            return true;
        } catch (Exception e) {
            DialogHelper.showErrorDialog(this, "Error", "Error looking up badge #");
            return false;
        }
    }

    /**
     * The action bar's Up arrow goes back, for screens that enable it without handling it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
