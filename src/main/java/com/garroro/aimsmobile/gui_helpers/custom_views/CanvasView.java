package com.garroro.aimsmobile.gui_helpers.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garroro.aimsmobile.data.EDCPath;

/**
 * Finger drawing surface. Strokes are recorded in an EDCPath so they can be saved, restored and
 * burnt into images.
 */
public class CanvasView extends View {

    private EDCPath path = new EDCPath();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The live path: changes made to it show on the next draw.
     */
    public EDCPath getPath() {
        return path;
    }

    /**
     * A deserialised or generated path has empty geometry until drawThisPath replays it.
     */
    public void setPath(EDCPath p) {
        path = p;
        path.drawThisPath();
        invalidate();
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    /**
     * Renders the given container, this view included, into a bitmap of the container's size.
     */
    public Bitmap save(View container) {
        Bitmap bmp = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bmp));
        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
