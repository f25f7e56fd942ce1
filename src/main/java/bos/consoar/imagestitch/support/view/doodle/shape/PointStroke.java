/*
 * Draws a single dot at one position. setEndPoint moves that position rather than adding a second
 * point, and translate shifts it. The paint's stroke width sets the dot's size.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class PointStroke extends Stroke {
    private Paint paint;
    private int strokeWidth = 1;
    private int color = Color.BLACK;
    private float x = 0, y = 0;

    public PointStroke() {
        initPaint();
    }

    public PointStroke(float startX, float startY, int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.x = startX;
        this.y = startY;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPoint(x, y, paint);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        // The scale-only matrix replaces the canvas matrix, so zoom 2 doubles both the dot's
        // position and its size; restore reverts it.
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        canvas.setMatrix(matrix);
        canvas.drawPoint(x, y, paint);
        canvas.restore();
    }

    @Override
    public void setEndPoint(float x, float y) {
        // Replaces the position, so a drag leaves one dot at the last reported point.
        this.x = x;
        this.y = y;
    }

    @Override
    public void translate(float dX, float dY) {
        x += dX;
        y += dY;
    }
}
