/*
 * Modal dialog showing a permit's number, type and location after an LPR validation, with its
 * heading and buttons chosen from the validation result. Confirm runs the optional callback and
 * then closes the dialog; cancel only closes it. A trailing asterisk marks the type or location
 * when the result reports that field did not match.
 */
package com.garroro.aimsmobile.special_events;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Permit;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.util.StringUtils;

public class PermitInfoDialog extends Dialog {
    Context context;
    Permit permit;
    DialogHelper.DialogButtonClick confirm_button;
    ValidatePermitLPR.LPRValidationResult result;

    public PermitInfoDialog(Context context, Permit permit, ValidatePermitLPR.LPRValidationResult result) {
        // With no callback, confirm only closes the dialog.
        this(context, permit, result, null);
    }

    public PermitInfoDialog(Context context, Permit permit, ValidatePermitLPR.LPRValidationResult result, DialogHelper.DialogButtonClick confirm_button) {
        super(context, R.style.default_dialog);
        this.context = context;
        this.permit = permit;
        this.confirm_button = confirm_button;
        this.result = result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permit_info);
        setCanceledOnTouchOutside(false);
        // Neither the back button nor an outside touch closes the dialog; only the two buttons do.
        setCancelable(false);

        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        this.setTitle("Permit Info");

        // A null permit closes the dialog before any view is filled.
        if (permit == null) {
            this.dismiss();
            return;
        }

        TextView content_label = (TextView) this.findViewById(R.id.activity_permit_info_content_label);

        TextView number = (TextView) this.findViewById(R.id.activity_permit_info_number);
        String number_text = "Permit: " + (StringUtils.isNullOrEmpty(permit.Number) ? "" : permit.Number);
        number.setText(number_text);

        TextView type = (TextView) this.findViewById(R.id.activity_permit_info_type);
        // Type and location text are built here but set after the switch, so the cases can append
        // the mismatch asterisk.
        String type_text = "Type: " + permit.Type;

        TextView location = (TextView) this.findViewById(R.id.activity_permit_info_location);
        String location_text = "Loc.: " + permit.getLocation();

        TextView more_info = (TextView) this.findViewById(R.id.activity_permit_info_more_info);

        Button confirm = (Button) this.findViewById(R.id.activity_permit_info_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before the dialog closes.
                if (confirm_button != null) {
                    confirm_button.onClick();
                }
                PermitInfoDialog.this.dismiss();
            }
        });

        Button cancel = (Button) this.findViewById(R.id.activity_permit_info_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermitInfoDialog.this.dismiss();
            }
        });

        String content_text = "";
        // FullMatch hides cancel and shows Done, because the permit is already checked in. Each
        // mismatch case stars the field that differs; for example, LocMismatch shows "Loc.: "
        // followed by the location and then "*". CheckOut keeps the layout's confirm text and
        // shows the extra prompt.
        switch (result) {
            case FullMatch:
                cancel.setVisibility(View.INVISIBLE);
                confirm.setText("Done");
                content_text = "Permit Checked In";
                break;
            case AllowedOnly:
                confirm.setText("Check In");
                content_text = "Allowed Permit Found";
                break;
            case TypeMismatch:
                type_text += "*";
                confirm.setText("Check In");
                content_text = "Permit Found";
                break;
            case LocMismatch:
                location_text += "*";
                confirm.setText("Check In");
                content_text = "Permit Found";
                break;
            case EventOnly:
                type_text += "*";
                location_text += "*";
                confirm.setText("Check In");
                content_text = "Permit Found";
                break;
            case CheckOut:
                more_info.setVisibility(View.VISIBLE);
                more_info.setText("This permit is currently checked in. Would you like to proceed with check out?");
                content_text = "Permit Checked In";
                break;
            default:
                // Any other result closes the dialog, but the fields below are still filled.
                this.dismiss();
                break;
        }

        type.setText(type_text);
        // The location row is hidden when the permit has no location, even if an asterisk was
        // added.
        if (!StringUtils.isNullOrEmpty(permit.getLocation())) {
            location.setText(location_text);
        } else {
            location.setVisibility(View.GONE);
        }
        content_label.setText(content_text);
    }
}
