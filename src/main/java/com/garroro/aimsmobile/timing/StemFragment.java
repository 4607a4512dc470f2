/*
 * Provides a wizard step where the user picks a clock position from 1 to 12 by touching a dial.
 * StemControl turns each touch into an hour from its angle around the centre, and clears the value
 * when the same hour is tapped twice. It draws the chosen number with a red hand pointing toward
 * that hour. The fragment inflates the layout holding the control, shows or hides the prompt from
 * its arguments, and reads and writes the value through the control for the wizard.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.KeyboardUtils;
import com.garroro.aimsmobile.wizard.IWizardFragment;
import com.garroro.aimsmobile.wizard.WizardActivity;

public class StemFragment extends Fragment implements IWizardFragment {
    public static class StemControl extends ImageView{
        /**
         * Null means no hour is chosen; set by touches or by setValue.
         */
        private Integer value = null;
        /**
         * Hour recorded at the last finger lift, used to detect a repeat tap that clears the
         * selection.
         */
        private Integer last_value = null;
        private Paint paint = new Paint();
        private Rect text_size = new Rect();

        public StemControl(Context context) {
            super(context);
        }

        public StemControl(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public StemControl(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public Integer getValue(){
            return this.value;
        }

        public void setValue( Integer value ){
            this.value = value;

            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event){
            // Offsets from the centre, with y flipped so up is positive, giving standard math
            // angles: 0 degrees points right and 90 points up.
            double x = ( this.getWidth() / 2.0 ) - event.getX();
            double y = (this.getHeight() / 2.0) - event.getY();

            x *= -1;

            // Each hour owns a 30 degree sector centred on its clock direction. A touch straight
            // above the centre gives 90 degrees and hour 12; one at 50 degrees gives hour 1.
            double angle = Math.atan2( y, x ) * ( 180 / Math.PI );

            // Map the touch angle to a clock position
            if ( Math.abs(angle) < 15.0 ){
                this.value = 3;
            }else if ( ( angle >= 15.0 ) && ( angle < 45.0 ) ){
                this.value = 2;
            }else if ( ( angle >= 45.0 ) && ( angle < 75.0 ) ){
                this.value = 1;
            }else if ( ( angle >= 75 ) && ( angle < 105.0 ) ){
                this.value = 12;
            }else if ( ( angle >= 105 ) && ( angle < 135.0 ) ){
                this.value = 11;
            }else if ( ( angle >= 135 ) && ( angle < 165.0 ) ){
                this.value = 10;
            }else if ( ( angle < -15.0 ) && ( angle >= -45.0 ) ){
                this.value = 4;
            }else if ( ( angle < -45.0 ) && ( angle >= -75.0 ) ) {
                this.value = 5;
            }else if ( ( angle < -75.0 ) && ( angle >= -105.0 ) ){
                this.value = 6;
            }else if ( ( angle < -105.0 ) && ( angle >= -135.0 ) ){
                this.value = 7;
            }else if ( ( angle < -135.0 ) && ( angle >= -165.0 ) ){
                this.value = 8;
            }else if ( Math.abs(angle) >= 165.0 ){
                this.value = 9;
            }

            // Every down and move event updates the value, so dragging moves the hand; the repeat
            // check runs only on lift. Tapping 3 and lifting stores 3, and tapping 3 again and
            // lifting clears both fields to null.
            if ( event.getActionMasked() == MotionEvent.ACTION_UP ){
                if ( this.value != null && this.value.equals(this.last_value) ){
                    this.value = null;
                    this.last_value = null;
                }else{
                    this.last_value = this.value;
                }
            }

            this.invalidate();

            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }

        @Override
        public void onDraw( Canvas c ){
            super.onDraw(c);

            // Nothing beyond the image is drawn while no hour is chosen.
            if ( this.value != null ){
                float width = this.getWidth();
                float height = this.getHeight();

                double width_scalar = this.getWidth() / 794.0; // Scale against a 794 wide reference
                double height_scalar = this.getHeight() / 800.0; // Scale against an 800 high reference

                // Width and height shrink to the largest 794 by 800 box that fits, so the hand
                // keeps its shape at any view size. In a 400 by 1000 view the width ratio, about
                // 0.504, is smaller, so height becomes about 403 while width stays 400.
                if ( width_scalar < height_scalar ){    // Fit the drawing area to the reference aspect ratio
                    height = (float)( width_scalar * 800.0 );
                }else{
                    width = (float)( height_scalar * 794.0 );
                }

                String string_value = value.toString();

                // Text size is a third of the fitted height. The shadow set here also applies to
                // the hand, which is drawn later with the same paint.
                paint.setTextSize( 0.33f * height );
                paint.setShadowLayer( 5.0f, 2.0f, 2.0f, Color.BLACK );

                paint.getTextBounds(string_value, 0, string_value.length(), text_size);

                // Centres the text from its measured bounds; y is the baseline, placed half the
                // text height below the view centre.
                float x = ( this.getWidth() - text_size.width() ) / 2;
                float y = ( this.getHeight() + text_size.height() ) / 2;

                paint.setColor( Color.WHITE );

                c.drawText(string_value, x, y, paint);

                double angle = 0.0;

                // Maps each hour to its direction in degrees, counter-clockwise from the 3 o'clock
                // position, at 30 degrees per hour.
                switch ( this.value ){
                    case 1:
                        angle = 60.0;
                        break;
                    case 2:
                        angle = 30.0;
                        break;
                    case 3:
                        angle = 0.0;
                        break;
                    case 4:
                        angle = -30.0;
                        break;
                    case 5:
                        angle = -60.0;
                        break;
                    case 6:
                        angle = -90.0;
                        break;
                    case 7:
                        angle = -120.0;
                        break;
                    case 8:
                        angle = -150.0;
                        break;
                    case 9:
                        angle = -180.0;
                        break;
                    case 10:
                        angle = 150.0;
                        break;
                    case 11:
                        angle = 120.0;
                        break;
                    case 12:
                        angle = 90.0;
                        break;
                }

                angle *= (Math.PI / 180.0);

                // Negated because canvas y grows downward. For 12, 90 degrees becomes minus a
                // quarter turn, so sin is -1 and the hand points up.
                angle *= -1;

                float start_x = (this.getWidth() / 2);
                float start_y = (this.getHeight() / 2);

                // The hand runs from a quarter to four tenths of the fitted size out from the
                // centre, which leaves the number in the middle clear.
                start_x += ( float )( 0.25 * Math.cos(angle) * width );
                start_y += ( float )( 0.25 * Math.sin(angle) * height );

                x = (this.getWidth() / 2);
                y = (this.getHeight() / 2);

                x += ( float )( 0.40f * Math.cos(angle) * width );
                y += ( float )( 0.40f * Math.sin(angle) * height );

                paint.setColor( Color.RED );
                paint.setStrokeWidth(12);

                c.drawLine(start_x, start_y, x, y, paint);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int position = 0;

        // When a position is given, the hosting WizardActivity is told about it together with this
        // fragment's tag.
        if ( bundle != null && bundle.containsKey("position") ){
            position = bundle.getInt("position");

            ((WizardActivity)getActivity()).createNewFragmentKey(position, getTag());
        }

        View v = inflater.inflate(R.layout.wizard_stem_fragment, container, false);

        TextView textView = (TextView)v.findViewById(R.id.wizard_stem_fragment_prompt);

        // Without a prompt argument, the prompt view is removed from the layout.
        if ( bundle != null && bundle.containsKey("prompt") ){
            textView.setText(bundle.getString("prompt"));
        }else{
            textView.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Returns the control's hour, or null when none is chosen.
     */
    @Override
    public Object getValue() {
        StemControl control = (StemControl)getView().findViewById(R.id.wizard_stem_fragment_image);

        return control.getValue();
    }

    @Override
    public void setValue( Object value ){
        // Values set before the view exists are ignored; a successful set also hides the keyboard.
        if ( getView() != null ) {
            StemControl control = (StemControl) getView().findViewById(R.id.wizard_stem_fragment_image);

            control.setValue((Integer) value);

            KeyboardUtils.hideKeyboard( StemFragment.this.getActivity() );
        }
    }
}
