/*
 * Draws a pulsing red crosshair at the centre of the camera's framing rectangle over the preview.
 * Nothing is drawn until setCameraManager supplies a manager that returns a framing rect. After
 * that, each onDraw paints one frame and schedules the next one 120 ms later, so the animation
 * keeps itself going once started. drawViewfinder recycles any held result bitmap and requests a
 * redraw.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.barcode.mlkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.hardware.cameras.camera.preview.CameraManager;

public class MLKitOverlayView extends View {
    private static final long ANIMATION_DELAY = 120L;
    private static final int POINT_SIZE = 6;

    private final Paint paint;
    private final int laserColor;
    /**
     * Alpha steps rise from 0 to 255 and fall back again. scannerAlpha indexes them and wraps
     * after eight frames.
     */
    private final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
    private CameraManager cameraManager;
    private int scannerAlpha = 0;
    private Bitmap resultBitmap;

    public MLKitOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        laserColor = getResources().getColor(R.color.red);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }

        Rect rect = cameraManager.getFramingRect();

        if (rect == null) {
            return;
        }

        paint.setColor(laserColor);
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        int middle = rect.height() / 2 + rect.top;
        int middle2 = rect.width() / 2 + rect.left;
        // Each bar is 4 px thick and spans the middle half of the rect. For example, left 100 and
        // right 500 give a horizontal bar from 201 to 399.
        canvas.drawRect(rect.left + ((rect.right - rect.left) / 4) + 1, middle - 2, rect.right - ((rect.right - rect.left) / 4) - 1, middle + 2, paint);
        canvas.drawRect(middle2 - 2, rect.top + ((rect.bottom - rect.top) / 4) + 1, middle2 + 2, rect.bottom - ((rect.bottom - rect.top) / 4) - 1, paint);

        // Only the rect plus a 6 px margin is invalidated for the next frame.
        postInvalidateDelayed(ANIMATION_DELAY,
                rect.left - POINT_SIZE,
                rect.top - POINT_SIZE,
                rect.right + POINT_SIZE,
                rect.bottom + POINT_SIZE);
    }

    public void drawViewfinder() {
        final Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        invalidate();
    }
}
