/*
 * Draws a filled circle whose diameter is the segment from the start point to the end point. The
 * centre is the midpoint of the two points, and setEndPoint recomputes the radius as half their
 * distance. translate shifts both points, which moves the centre and leaves the radius as it is.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class CircleFill extends Stroke {
    private Paint paint;
    private int strokeWidth = 1;
    private int color = Color.BLACK;
    private float startX = 0;
    private float startY = 0;
    private float endX = 0;
    private float endY = 0;
    private float radius = 0;

    public CircleFill() {
        initPaint();
    }

    public CircleFill(float startX, float startY, int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        this.endY = startY;
        // The radius stays 0 until setEndPoint runs, so a new circle has no area.
        this.radius = 0;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle((startX + endX) / 2, (startY + endY) / 2, radius, paint);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        // setMatrix replaces the canvas matrix with a plain scale rather than combining with it;
        // save/restore brings back the previous matrix for later drawing.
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
        // Example: start (0,0), end (6,8) give distance 10, so radius 5 around the centre (3,4).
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
