/*
 * Draws a viewfinder: the framing rect from the CameraManager given to setCameraManager is left
 * clear and the bands around it are darkened. A line across its middle pulses because each framed
 * draw steps through SCANNER_ALPHA and schedules the next redraw.
 */
package com.garroro.aimsmobile.special_events;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;

/**
 * Viewfinder overlay: shades everything outside the framing rect and pulses a line across it.
 * Without a framing rect the whole view is shaded, which also makes it a backdrop for progress.
 */
public class OverlayView extends View {
    private static final long ANIMATION_DELAY = 120L;
    private static final int POINT_SIZE = 6;
    /**
     * Translucent black (alpha 0x60), so the preview shows through the shade.
     */
    private static final int MASK_COLOR = 0x60000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int laserColor;
    private final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
    private CameraManager cameraManager;
    /**
     * Index into SCANNER_ALPHA. It is advanced once per framed draw and wrapped, so one pulse
     * takes eight redraws, about 8 × 120 ms.
     */
    private int scannerAlpha = 0;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        laserColor = getResources().getColor(R.color.red);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // This is null until setCameraManager is called, which gives the fully shaded view.
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();

        paint.setColor(MASK_COLOR);
        if (frame == null) {
            canvas.drawRect(0, 0, width, height, paint);
            // No redraw is scheduled here, so the pulse starts only after a later invalidate.
            return;
        }

        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(laserColor);
        // setColor also sets the alpha, so the pulse alpha must be applied after it.
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        // E.g. top 100, bottom 300 gives middle 200, and the line spans y 199 to 202.
        int middle = frame.height() / 2 + frame.top;
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        // Only the framing rect is redrawn for the pulse.
        postInvalidateDelayed(ANIMATION_DELAY,
                frame.left - POINT_SIZE,
                frame.top - POINT_SIZE,
                frame.right + POINT_SIZE,
                frame.bottom + POINT_SIZE);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
