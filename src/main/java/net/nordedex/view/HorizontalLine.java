/*
 * Draws a light grey dashed horizontal line across the vertical middle of the view. Each
 * constructor switches to a software layer, and the shared paint is built lazily on the first
 * draw.
 */
package net.nordedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalLine extends View {

    static Paint dotPaint;

    public HorizontalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        turnOffHardwareAcceleration();
        // Keeps onDraw being called for this view.
        setWillNotDraw(false);
    }

    public HorizontalLine(Context context) {
        super(context);
        turnOffHardwareAcceleration();
        setWillNotDraw(false);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 2dp at density 1.5 gives
        // 3.5, which becomes 3.
        int px = (int)(dp * density + 0.5);
        return px;
    }

    // The paint is shared by all instances and created only once.
    private void setupDrawingTools() {
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setARGB(255, 238, 238, 238);
            dotPaint.setStyle(Paint.Style.STROKE);
            dotPaint.setPathEffect(new DashPathEffect(new float[] { dpToPx(2), dpToPx(2) }, 0));
            // The stroke width is taken from whichever instance draws first, and later views reuse
            // it.
            dotPaint.setStrokeWidth(getWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setupDrawingTools();
        // Integer division picks the middle row, e.g. a height of 5 gives y = 2.
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, dotPaint);
    }

    // Dashed path effects are drawn in a software layer.
    private void turnOffHardwareAcceleration() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

}
