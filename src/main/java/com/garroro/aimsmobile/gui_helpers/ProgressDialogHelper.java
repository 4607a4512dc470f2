/*
 * Builds and optionally shows a styled progress dialog whose layout holds a title, a message, a
 * spinning bar and a horizontal bar. Each show method builds the dialog through the matching get
 * method and calls show only when the context is an Activity that is not destroyed, so a
 * non-Activity context gets back a dialog that was never shown. The visible flag chooses which bar
 * the layout keeps and whether setProgress and setMax have any effect. The cancelable flag decides
 * whether back can end the operation.
 */
package com.garroro.aimsmobile.gui_helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garroro.aimsmobile.R;

public class ProgressDialogHelper
{

    public static EDCProgressDialog showEDCProgressDialog(Context context, String title, String message, boolean visible, boolean cancelable)
    {
        EDCProgressDialog dialog = getEDCProgressDialog(context, title, message, visible, cancelable);
        // On a destroyed activity the show call is skipped; the dialog is returned either way.
        if (context instanceof Activity && !((Activity)context).isDestroyed())
        {
            dialog.show();
        }
        return dialog;
    }

    public static EDCProgressDialog showEDCProgressDialog(Context context, String title, String message)
    {
        EDCProgressDialog dialog = getEDCProgressDialog(context, title, message);
        if (context instanceof Activity && !((Activity)context).isDestroyed())
        {
            dialog.show();
        }
        return dialog;
    }

    public static EDCProgressDialog getEDCProgressDialog(Context context, String title, String message, boolean visible, boolean cancelable)
    {
        return new EDCProgressDialog(context, title, message, visible, cancelable);
    }

    public static EDCProgressDialog getEDCProgressDialog(Context context, String title, String message)
    {
        return new EDCProgressDialog(context, title, message);
    }

    public static class EDCProgressDialog extends ProgressDialog
    {
        private String title, message;
        /**
         * Separate from Dialog's own cancel setting, which is forced to false; this flag only
         * drives onBackPressed.
         */
        private boolean cancelable = false;
        private boolean visible = false;
        private Context context;

        protected EDCProgressDialog(Context context,String title,String message)
        {
            super(context, R.style.default_progress_dialog);
            // The transparent window background leaves only the inflated layout's own drawing
            // visible.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.context = context;
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(false);
            this.title = title;
            this.message = message;
        }

        protected EDCProgressDialog(Context context,String title,String message,boolean visible,boolean cancelable)
        {
            this(context, title, message);
            this.cancelable = cancelable;
            this.visible = visible;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.progress_dialog_helper_progress_dialog);
            this.setCanceledOnTouchOutside(false);
            this.setCancelable(false);
            ((TextView) findViewById(R.id.progress_dialog_helper_progress_dialog_title_text)).setText(this.title);
            ((TextView) findViewById(R.id.progress_dialog_helper_progress_dialog_content_text)).setText(this.message);

            // When visible is true, the spinning bar is removed and the horizontal bar stays.
            // Otherwise the horizontal bar is hidden but keeps its space, with its padding
            // cleared.
            if (visible) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            } else {
                findViewById(R.id.progress_bar_horizontal).setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_bar_horizontal).setPadding(0,0,0,0);
            }
        }

        @Override
        public void setProgress(int value)
        {
            if (visible) {
                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar_horizontal);
                // The null check skips the call when the bar cannot be found, such as before the
                // layout is set.
                if (progressBar != null)
                {
                    // The value wraps at the bar's maximum: with max 100, setProgress(250) shows
                    // 50 and setProgress(100) shows 0.
                    progressBar.setProgress(value % progressBar.getMax());
                }
            }
        }

        @Override
        public void setMax(int max)
        {
            if (visible)
            {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar_horizontal);
                if (progressBar != null)
                {
                    progressBar.setMax(max);
                }
            }
        }

        @Override
        public void onBackPressed()
        {
            // When cancelable is false, back does nothing, since the default Dialog handling is
            // never called.
            if(cancelable)
            {
                if(this.context instanceof Activity)
                {
					// Choosing yes dismisses this dialog and finishes the owning activity; the
					// two-button alert also lets the user keep waiting.
					DialogHelper.showConfirmDialog(this.context,"Cancel","Cancel current operation?",new DialogHelper.DialogButtonClick()
					{
						@Override
						public void onClick()
						{
							EDCProgressDialog.this.dismiss();
							((Activity) EDCProgressDialog.this.context).finish();
						}
					},DialogHelper.AlertType.two_button);
                }
				else
				{
					// With no Activity to finish, back only dismisses the dialog.
					this.dismiss();
				}
            }
        }
    }
}
