/*
 * Draws a straight line from a fixed start point to an end point that setEndPoint moves. translate
 * shifts both ends by the same amount. The zoomed draw scales geometry and line width together
 * through the canvas matrix.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class LineStroke extends Stroke {
    private Paint paint;
    private int color = Color.BLACK;
    private int strokeWidth = 1;
    private float startX = 0, startY = 0, endX = 0, endY = 0;

    public LineStroke() {
        initPaint();
    }

    public LineStroke(float startX, float startY, int strokeWidth, int color) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        // The end starts on the start, so the first draw is a zero-length line.
        this.endY = startY;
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
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        // setMatrix swaps in a scale-only matrix, discarding any transform already on the canvas;
        // restore puts the old matrix back so later strokes are unaffected.
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        canvas.setMatrix(matrix);
        canvas.drawLine(startX, startY, endX, endY, paint);
        canvas.restore();
    }

    @Override
    public void setEndPoint(float x, float y) {
        this.endX = x;
        this.endY = y;
    }

    @Override
    public void translate(float dX, float dY) {
        startX += dX;
        startY += dY;
        endX += dX;
        endY += dY;
    }
}
