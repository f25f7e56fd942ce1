/*
 * Draws a filled axis-aligned rectangle between a start corner and an end corner that setEndPoint
 * moves. translate shifts both corners together. The zoomed draw scales the rectangle through a
 * temporary canvas matrix.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class RectFill extends Stroke {
    private Paint paint;
    private int strokeWidth = 1;
    private int color = Color.BLACK;
    private float startX = 0;
    private float startY = 0;
    private float endX = 0;
    private float endY = 0;

    public RectFill() {
        initPaint();
    }

    public RectFill(float startX, float startY, int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        // End equals start, so the rectangle begins with zero size until the end point is set.
        this.endY = startY;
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
        canvas.drawRect(startX, startY, endX, endY, paint);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        // setMatrix replaces the current canvas matrix with a scale, e.g. zoom 2 draws
        // (10,10)-(20,20) at (20,20)-(40,40); restore then returns the earlier matrix.
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        canvas.setMatrix(matrix);
        canvas.drawRect(startX, startY, endX, endY,
                paint);
        canvas.restore();
    }

    @Override
    public void setEndPoint(float endX, float endY) {
        // Only the end corner changes, so the start corner stays anchored where the drag began.
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public void translate(float dX, float dY) {
        startX += dX;
        startY += dY;
        endX += dX;
        endY += dY;
    }
}
