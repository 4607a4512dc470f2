/*
 * Shows a loading dialog titled "Image Lookup" that touches outside it cannot close. The cancel
 * button and the back key both just dismiss it.
 */
package com.garroro.aimsmobile.timing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garroro.aimsmobile.R;

public class TimingLoadingDialog extends Dialog {
    public TimingLoadingDialog( Context context ){
        super(context, R.style.default_dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_timing_loading_dialog);

        setTitle("Image Lookup");

        // Only the cancel button or the back key closes it, so a stray tap cannot hide the loading
        // state.
        setCanceledOnTouchOutside(false);

        Button cancelButton = (Button)findViewById(R.id.activity_view_timing_dialog_button_cancel);

        cancelButton.setOnClickListener(new CancelEventListener());
    }

    @Override
    public void onBackPressed(){
        this.dismiss();
    }

    private class CancelEventListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {

            TimingLoadingDialog.this.dismiss();
        }
    }
}
