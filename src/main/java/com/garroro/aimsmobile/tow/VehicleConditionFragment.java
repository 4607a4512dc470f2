/*
 * Hosts a drawing canvas in a wizard step, on which vehicle condition lines are drawn over a
 * background image. Points are kept in a fixed 234 by 212 coordinate space: setValue scales stored
 * points up to the canvas's actual size, and getValue scales drawn points back down. setValue
 * waits until the view has a non-zero size before scaling. The clear button forwards to
 * WizardActivity.processFragmentClick with this step's data field, and the activity can then call
 * clearPath or setBackground.
 */
package com.garroro.aimsmobile.tow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.data.EDCPath;
import com.garroro.aimsmobile.data.VehicleCondition;
import com.garroro.aimsmobile.gui_helpers.custom_views.CanvasView;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

import java.io.File;

public class VehicleConditionFragment extends Fragment implements IWizardFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Stays -1 when no position argument is given, and that value is still passed to
        // getDataField below.
        int position = -1;

        if (args != null && args.containsKey("position")) {
            position = args.getInt("position");
            ((WizardActivity) getActivity()).createNewFragmentKey(position, this.getTag());
        }

        View root = inflater.inflate(R.layout.wizard_vehicle_condition_fragment, container, false);
        TextView prompt = (TextView)root.findViewById(R.id.wizard_vehicle_condition_fragment_prompt);

        if (args != null && args.containsKey("prompt")) {
            prompt.setText(args.getString("prompt"));
        }
        else {
            prompt.setVisibility(View.GONE);
        }

        final ImageButton clear = (ImageButton) root.findViewById(R.id.wizard_vehicle_condition_clear);
        final WizardActivity activity = (WizardActivity) getActivity();
        // The data field is resolved once and captured by the clear button's listener.
        final DataFields dataField = activity.getDataField(position);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.processFragmentClick(dataField, clear.getId(), null);
            }
        });

		return root;
	}

    @Override
	public Object getValue() {
        final CanvasView canvas = (CanvasView) getView().findViewById(R.id.wizard_vehicle_condition_fragment_image);
        // The path's points are converted in place and that same array is returned.
        VehicleCondition.SerializablePoint[][] l = canvas.getPath().getLines();

        // For example, a 468 by 424 canvas gives scale factors of 2 and 2, so a drawn point at
        // (100, 50) is returned as (50, 25).
        final float scaledHeight = canvas.getHeight() / 212F;
        final float scaledWidth = canvas.getWidth() / 234F;

        for (int i = 0; i < l.length; i++) {
            for (int j = 0; j < l[i].length; j++) {
                l[i][j].x = Math.round(l[i][j].x / scaledWidth);
                l[i][j].y = Math.round(l[i][j].y / scaledHeight);
            }
        }

        return l;
	}

    /**
     * Does nothing until the view exists.
     */
    public void clearPath() {
        if (getView() == null) {
            return;
        }

        final CanvasView canvas = (CanvasView) getView().findViewById(R.id.wizard_vehicle_condition_fragment_image);
        canvas.clear();
    }

    @Override
    public void setValue(final Object value) {
        // While the view exists but has not been measured, the call is retried every 100 ms with
        // the same value; once it has a size, the normal path below runs.
        if (getView() != null && (getView().getHeight() == 0 || getView().getWidth() == 0)) {
            // wait for the view to be laid out
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setValue(value);
                }
            }, 100);
            return;
        }

        // A null value or a missing view leaves the canvas unchanged.
        if (value == null || getView() == null) {
            return;
        }

        final CanvasView canvas = (CanvasView) getView().findViewById(R.id.wizard_vehicle_condition_fragment_image);
        VehicleCondition.SerializablePoint[][] l = (VehicleCondition.SerializablePoint[][]) value;

        final float scaledHeight = canvas.getHeight() / 212F;
        final float scaledWidth = canvas.getWidth() / 234F;

        // This is the inverse of getValue: on a 468 by 424 canvas, a stored (50, 25) becomes (100,
        // 50). The passed array is changed in place.
        for (int i = 0; i < l.length; i++) {
            for (int j = 0; j < l[i].length; j++) {
                l[i][j].x = Math.round(l[i][j].x * scaledWidth);
                l[i][j].y = Math.round(l[i][j].y * scaledHeight);
            }
        }

        // The path is rebuilt from the scaled points and replaces whatever the canvas held.
        canvas.setPath(EDCPath.generatePath(l));

        KeyboardUtils.hideKeyboard(getActivity());
    }

    public void setBackground(int res) {
        if (getView() == null) {
            return;
        }

        final CanvasView canvas = (CanvasView) getView().findViewById(R.id.wizard_vehicle_condition_fragment_image);
        canvas.setBackgroundResource(res);
    }

    public void setBackground(File file) {
        if (getView() == null) {
            return;
        }

        final CanvasView canvas = (CanvasView) getView().findViewById(R.id.wizard_vehicle_condition_fragment_image);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and in that case
        // the current background is kept.
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        if (bitmap != null) {
            canvas.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }
}
