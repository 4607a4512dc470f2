/*
 * Draws a full-screen colour flash that fades out over the camera preview to show the result of a
 * status lookup. drawViewfinder picks a colour for the StatusResult and restarts the fade. onDraw
 * then paints one alpha step per frame and reposts itself every 120 ms until the steps run out,
 * and then clears the colour. Nothing is drawn until setCameraManager has been called and the
 * manager reports a framing rect.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;

public class StatusOverlayView extends View {

    private static final long ANIMATION_DELAY = 120L;
    /**
     * Alpha for each frame, from opaque 255 down to 0; ten steps at 120 ms give a flash of about
     * 1.2 s.
     */
    private final int[] SCANNER_ALPHA = {255, 235, 205, 175, 145, 115, 85, 55, 25, 0};
    private CameraManager cameraManager;
    /**
     * Zero means no flash is pending, and onDraw then draws nothing.
     */
    private int maskColor = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int scannerAlpha = 0;
    public StatusOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public enum StatusResult {
        NotFound, CheckedIn, CheckedOut, Other
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (maskColor != 0 && cameraManager != null && cameraManager.getFramingRect() != null) {
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();

            paint.setColor(maskColor);
            paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
            canvas.drawRect(0, 0, width, height, paint);

            // After the last step (index 9, alpha 0) the index wraps to 0 and the colour is
            // cleared, so no further frame is posted.
            scannerAlpha++;
            if (scannerAlpha >= SCANNER_ALPHA.length) {
                scannerAlpha = 0;
                maskColor = 0;
            } else {
                postInvalidateDelayed(ANIMATION_DELAY, 0, 0, width, height);
            }
        }
    }

    /**
     * Each case resets the step index, so a new result restarts the fade from full opacity even in
     * the middle of an earlier flash.
     */
    public void drawViewfinder(StatusResult result) {
        Resources resources = getResources();
        switch (result) {
            case NotFound:
                maskColor = resources.getColor(R.color.red);
                scannerAlpha = 0;
                break;
            case CheckedIn:
                maskColor = resources.getColor(R.color.green);
                scannerAlpha = 0;
                break;
            case CheckedOut:
                maskColor = resources.getColor(R.color.orange1);
                scannerAlpha = 0;
                break;
            case Other:
                maskColor = resources.getColor(R.color.yellow1);
                scannerAlpha = 0;
                break;
        }
        invalidate();
    }
}
