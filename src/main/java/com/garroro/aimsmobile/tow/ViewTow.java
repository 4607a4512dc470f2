package com.garroro.aimsmobile.tow;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garroro.aimsmobile.data.Constants;
import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.algorithms.GetTows;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.Tow;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.gui_helpers.EDCFragmentDialogActivity;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.hardware.printers.PrinterActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ViewTow extends AIMSMobileFragmentActivity {

    private Tow current_tow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("ViewTow.onCreate() called");

        setContentView(R.layout.activity_view_tow);

        if (cleared())
            stop();
        else {

            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getSerializable("tow") != null) {
                current_tow = (Tow) extras.getSerializable("tow");
            }

            if (savedInstanceState != null) {
                current_tow = (Tow) savedInstanceState.getSerializable("tow");
            }

            Button bottom_action_bar_button_left = (Button) findViewById(R.id.bottom_action_bar_button_left);
            bottom_action_bar_button_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            View triangle_left = findViewById(R.id.bottom_action_bar_button_right);
            triangle_left.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (current_tow == null) {
            Toast.makeText(this, "Error loading tow information. Please try again", Toast.LENGTH_LONG).show();
            finish();
        } else {
            current_tow = GetTows.getTowByNumber(current_tow.Number);
            TowSummaryFragment towFragment = (TowSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_tow_fragment);
            towFragment.setValue(current_tow);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Constants.PRINTER_ACTIVITY_REQUEST_CODE){
            finish();
        }

        if (requestCode == Constants.TOW_FRAGMENT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (intent.getSerializableExtra("tow") != null)
                    current_tow = (Tow) intent.getSerializableExtra("tow");

                TowSummaryFragment towFragment = (TowSummaryFragment) getSupportFragmentManager().findFragmentById(R.id.activity_view_tow_fragment);
                towFragment.setValue(current_tow);


                if (intent.hasExtra("data_field")) {

                    DataFields data_field = Enum.valueOf(DataFields.class, intent.getStringExtra("data_field"));

                    if (data_field == DataFields.MAKEID && Config.isFieldEnabled(DataFields.MODELID)) {
                        Intent secondary_intent = new Intent(this, EDCFragmentDialogActivity.EDCTowFragmentDialog.class);
                        Bundle extras = new Bundle();
                        extras.putString("data_field", DataFields.MODELID.toString());
                        extras.putSerializable("tow", current_tow);
                        extras.putBoolean("save", true);
                        secondary_intent.putExtras(extras);
                        startActivityForResult(secondary_intent, Constants.TOW_FRAGMENT_REQUEST_CODE);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("tow", current_tow);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_tow_single_tow, menu);
        if (!AIMSMobile.getBadge().getVoidTow() || !Config.isFieldEnabled(DataFields.TICKETER_VOIDS)) {
            MenuItem mInfo = menu.findItem(R.id.menu_view_tow_submenu);
            mInfo.getSubMenu().removeItem(R.id.menu_view_tow_void);
        }

        if (Config.isFieldEnabled(DataFields.AUDIO_NOTES_DISABLED)) {
            MenuItem mInfo = menu.findItem(R.id.menu_view_tow_submenu);
            mInfo.getSubMenu().removeItem(R.id.menu_view_tow_notes);
        }

        if (!Config.isFieldEnabled(DataFields.PRINT_TOWS)) {
            MenuItem mInfo = menu.findItem(R.id.menu_view_tow_submenu);
            mInfo.getSubMenu().removeItem(R.id.menu_print_tow);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_view_tow_images: {
                Intent image_intent = new Intent(this, ViewTowImages.class);
                image_intent.putExtra("tow", current_tow);
                startActivity(image_intent);
                return true;
            }
            case R.id.menu_print_tow: {
                DialogHelper.showConfirmDialog(ViewTow.this, "Print?", "Would you like to print this tow?", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        PrinterActivity.PrintReturn(ViewTow.this, current_tow);
                        finish();
                    }
                }, DialogHelper.AlertType.two_button);
                break;
            }
            case R.id.menu_view_tow_notes: {
                Intent image_intent = new Intent(this, ViewTowAudioNotes.class);
                image_intent.putExtra("tow", current_tow);
                startActivity(image_intent);
                return true;
            }
            case R.id.menu_view_tow_void: {
                DialogHelper.showConfirmDialog(ViewTow.this, "Void?", "Would you like to void this tow?", new DialogHelper.DialogButtonClick() {
                    @Override
                    public void onClick() {
                        Intent new_intent = new Intent(ViewTow.this, EDCFragmentDialogActivity.EDCVoidFragmentDialog.class);
                        Bundle new_bundle = new Bundle();
                        new_bundle.putString("data_field", DataFields.TOW_VOID_REASON.toString());
                        new_bundle.putString("number", current_tow.Number);
                        new_intent.putExtras(new_bundle);
                        startActivity(new_intent);
                        finish();
                    }
                }, DialogHelper.AlertType.two_button);
                break;
            }
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
