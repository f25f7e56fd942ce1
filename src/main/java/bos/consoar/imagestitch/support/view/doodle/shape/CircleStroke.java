/*
 * Draws a circle outline whose diameter runs from the start point to the end point. setEndPoint
 * stores the end and recomputes the radius as half the distance, while draw centres the circle on
 * the midpoint. translate moves both points and so the centre, and the radius needs no update.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class CircleStroke extends Stroke {
    private Paint paint;
    private int strokeWidth = 1;
    private int color = Color.BLACK;
    private float startX = 0;
    private float startY = 0;
    private float endX = 0;
    private float endY = 0;
    private float radius = 0;

    public CircleStroke() {
        initPaint();
    }

    public CircleStroke(float startX, float startY, int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        this.endY = startY;
        // With end equal to start and radius 0, nothing shows until setEndPoint is called.
        this.radius = 0;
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
        canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2, radius, paint);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        // The replacing scale matrix also scales the outline width, so zoom 2 doubles both the
        // size and the line thickness; restore undoes the matrix change.
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        canvas.setMatrix(matrix);
        canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2, radius,
                paint);
        canvas.restore();
    }

    @Override
    public void setEndPoint(float endX, float endY) {
        this.endX = endX;
        this.endY = endY;
        // Example: start (2,2), end (8,10) give distance 10, radius 5 and centre (5,6).
        this.radius = (float) (Math.sqrt((endX - startX) * (endX - startX)
                + (endY - startY) * (endY - startY)) / 2);
    }

    @Override
    public void translate(float dX, float dY) {
        startX += dX;
        startY += dY;
        endX += dX;
        endY += dY;
    }
}
