/*
 * Draws a rectangle of pixels copied from a separate bitmap, spanning from a start point to an end
 * point that moves as the user drags. translate moves the rectangle on the canvas and adds the
 * same shift to offsetX/offsetY, so the copied area stays at its original place in the bitmap.
 * Nothing is drawn until setBitmap supplies a bitmap.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import bos.consoar.imagestitch.support.util.Logger;

public class BitmapStroke extends Stroke {
    private static final String TAG = Logger.makeTag(BitmapStroke.class);

    private int color;
    private int strokeWidth;
    private Paint paint;

    /**
     * Start and end are opposite corners in either order; drawBitmap sorts them into left/right
     * and top/bottom before building rectangles.
     */
    private float startX, startY;
    private float endX, endY;
    /**
     * Total translation so far; it is subtracted so the moved rectangle still reads from the
     * bitmap area under its first position.
     */
    private float offsetX, offsetY;
    /**
     * Extra vertical shift between canvas and bitmap coordinates, subtracted from the source top
     * and bottom only.
     */
    private int verticalInset;
    private Bitmap bitmap;


    public BitmapStroke() {
        strokeWidth = 1;
        color = Color.BLACK;
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        offsetX = 0;
        offsetY = 0;
        initPaint();
    }

    /**
     * Start and end begin at the same point, giving an empty rectangle until setEndPoint is
     * called.
     */
    public BitmapStroke(float fromX, float fromY, int width, int color) {
        this.strokeWidth = width;
        this.color = color;
        startX = fromX;
        startY = fromY;
        endX = fromX;
        endY = fromY;
        offsetX = 0;
        offsetY = 0;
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
        drawBitmap(canvas, 1f);
    }

    @Override
    public void draw(Canvas canvas, float scale) {
        drawBitmap(canvas, scale);
    }

    private void drawBitmap(Canvas canvas, float scale) {
        if (bitmap != null) {

            float left, right, top, bottom;
            if (startX < endX) {
                left = startX;
                right = endX;
            } else {
                left = endX;
                right = startX;
            }
            if (startY < endY) {
                top = startY;
                bottom = endY;
            } else {
                top = endY;
                bottom = startY;
            }
            // Example: start (10,20), end (50,60), one translate(5,5) and verticalInset 8 give dst
            // (15,25)-(55,65) and src (10,12)-(50,52).
            Rect src = new Rect((int) (left - offsetX), (int) (top - offsetY - verticalInset), (int) (right - offsetX),
                    (int) (bottom - offsetY - verticalInset));
            Rect dst = new Rect((int) left, (int) top, (int) right, (int) bottom);

            // With a scale other than 1, only the source rectangle is scaled and it serves as both
            // source and destination; scale 0.5 turns (10,12)-(50,52) into (5,6)-(25,26).
            if (scale != 1f) {
                Rect scaledRect = new Rect(src.left, src.top, src.right, src.bottom);

                scaledRect.left = (int) (scaledRect.left * scale);
                scaledRect.right = (int) (scaledRect.right * scale);
                scaledRect.top = (int) (scaledRect.top * scale);
                scaledRect.bottom = (int) (scaledRect.bottom * scale);
                canvas.drawBitmap(bitmap, scaledRect, scaledRect, null);
            } else {
                canvas.drawBitmap(bitmap, src, dst, null);
            }
        }
    }


    @Override
    public void setEndPoint(float x, float y) {
        endX = x;
        endY = y;
    }

    @Override
    public void translate(float deltaX, float deltaY) {
        startX += deltaX;
        startY += deltaY;
        endX += deltaX;
        endY += deltaY;

        offsetX += deltaX;
        offsetY += deltaY;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setVerticalInset(int verticalInset) {
        this.verticalInset = verticalInset;
    }
}
