/*
 * An activity where the logged-in badge holder draws a signature on a CanvasView, saved in tempDir
 * under files named by badge ID. On start, a previously saved drawing path (.path) is read back
 * into the canvas so editing can continue, and an unreadable one is deleted. Save writes a 400x175
 * PNG (.sgn) plus the serialized path and returns RESULT_OK only if both writes succeed. Cancel
 * returns RESULT_CANCELED and clear empties the canvas. Without a badge the activity finishes at
 * once with no result set.
 */
package com.garroro.aimsmobile.login;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.EDCPath;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileActivity;
import com.garroro.aimsmobile.gui_helpers.custom_views.CanvasView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SignatureCapture extends AIMSMobileActivity
{
	private CanvasView mSignature;
	private LinearLayout mContent;
	private Button leftButton;
	private Button rightButton;
	private ImageButton clearButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        // Window features have to be requested before the content view is set, so this comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signature_capture);

		if (cleared()) { stop(); return; }

        setFinishOnTouchOutside(false);

		// Setup window title
		setTitle("Signature Capture");
		// If setting the title icon throws a NullPointerException, it is swallowed and the title
		// simply has no icon.
		try {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.content_edit);
		}
		catch (NullPointerException ignored) {}

		if (AIMSMobile.getBadge() == null)
        {
            finish();
            return;
        }

        // load previous signature path, if path file exists
        mSignature = new CanvasView(this, null);
		mSignature.setBackgroundColor(Color.WHITE);
        // For badge ID 1234 this is tempDir/1234.path, the file the save button writes.
        File sgn = new File(AIMSMobile.tempDir, Integer.toString(AIMSMobile.getBadge().getBadgeID()) + ".path");
		if (sgn.exists())
		{
			try
			{
                try (FileInputStream fis = new FileInputStream(sgn);
                     ObjectInputStream ois = new ObjectInputStream(fis))
                {
                    // Any failure here, such as a corrupt file or a class mismatch, ends in the
                    // catch. The file is deleted there so later launches start with a blank
                    // canvas.
                    mSignature.setPath((EDCPath)ois.readObject());
                    ois.close();
                }
			}
			catch (Exception e)
			{
				sgn.delete();
			}
		}

		mContent = findViewById(R.id.activity_signature_capture_content);
		mContent.addView(mSignature, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Cancel Button
		leftButton = findViewById(R.id.bottom_action_bar_button_left);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Save Button
		rightButton = findViewById(R.id.bottom_action_bar_button_right);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                // Create Bitmap
                Bitmap signature;
                // The badge is checked again because it names the output files. Finishing here
                // leaves the result unset.
                if (AIMSMobile.getBadge() == null)
                {
	                finish();
	                return;
                }

                mContent.setDrawingCacheEnabled(true);
                // Scaling forces exactly 400x175 whatever the canvas aspect ratio, and
                // filter=false means no smoothing is applied.
                signature = Bitmap.createScaledBitmap(mSignature.save(mContent), 400, 175, false);

                // Uses the same badge-based name as the path file, for example 1234.sgn next to
                // 1234.path.
                File sgn = new File(AIMSMobile.tempDir, Integer.toString(AIMSMobile.getBadge().getBadgeID()) + ".sgn");
                try
                {
                    try (FileOutputStream fos = new FileOutputStream(sgn))
                    {
                        // PNG is lossless, so Android ignores the quality value of 70.
                        signature.compress(Bitmap.CompressFormat.PNG, 70, fos);
                        fos.flush();
                        fos.close();
                    }

                    // save signature path
                    File path = new File(AIMSMobile.tempDir, Integer.toString(AIMSMobile.getBadge().getBadgeID()) + ".path");
                    try (FileOutputStream fos2 = new FileOutputStream(path);
                         ObjectOutputStream oos = new ObjectOutputStream(fos2))
                    {
                        oos.writeObject(mSignature.getPath());
                        oos.close();
                    }
					// Reached only after both files are written. If either write throws, a toast
					// shows the error and the activity finishes without RESULT_OK.
					setResult(RESULT_OK);
				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext(), "Error saving signature!\n" + e.toString(), Toast.LENGTH_LONG).show();
				}

                finish();
            }
        });
		
		// Clear Button
		clearButton = findViewById(R.id.bottom_action_bar_button_keyboard);
		// The action bar's keyboard button slot is reused as the clear button.
		clearButton.setImageResource(R.drawable.content_discard);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                // The null check matters only if the badge check earlier in onCreate ended setup
                // before the canvas was created.
                if (mSignature != null)
                {
                    mSignature.clear();
                }
            }
        });
	}
}
