/*
 * Draws a rectangular region of a supplied bitmap at the canvas rectangle spanned by a start
 * corner and an end corner. setEndPoint drags the end corner. translate moves both corners and
 * accumulates the same delta in offsetX/offsetY, so the bitmap area read does not move with them.
 * The value given to setOffset shifts that source area horizontally. Drawing does nothing while
 * the bitmap is null.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import bos.consoar.imagestitch.support.util.Logger;

/**
 * Draw graph with bitmap
 */
public class BitmapStretch extends Stroke {
    private static final String TAG = Logger.makeTag(BitmapStretch.class);

    private Bitmap bitmap;
    private int offset;
    private Paint paint;
    private int strokeWidth = 1;
    private int color = Color.BLACK;
    private float startX = 0;
    private float startY = 0;
    private float endX = 0;
    private float endY = 0;
    private float offsetX = 0;
    /**
     * Together with offsetX, holds the total translation; subtracting both from the corners turns
     * canvas positions back into bitmap positions.
     */
    private float offsetY = 0;

    public BitmapStretch() {
        initPaint();
    }

    public BitmapStretch(float startX, float startY, int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.startX = startX;
        this.startY = startY;
        // End equals start here, so nothing visible is drawn before the first setEndPoint.
        this.endX = startX;
        this.endY = startY;
        this.offsetX = 0;
        this.offsetY = 0;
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
        drawBitmap(canvas, 1.0f);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        drawBitmap(canvas, zoom);
    }

    /**
     * The corner sort lets the region be dragged in any direction; if start and end share a
     * coordinate, the rectangle has zero width or height.
     */
    private void drawBitmap(Canvas canvas, float zoom) {
        if (bitmap != null) {
            float left = startX;
            float top = startY;
            float right = endX;
            float bottom = endY;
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

            //左上角裁剪
            Rect src = new Rect((int) (left - offsetX - offset),
                    (int) (top - offsetY),
                    (int) (right - offsetX - offset),
                    (int) (bottom - offsetY));
            // Example: start (120,40), end (20,90), offset 30, no translation: left 20, right 120,
            // top 40, bottom 90, so src is (-10,40,90,90) and dst is (20,40,120,90).
            Rect dst = new Rect((int) left, (int) top, (int) right, (int) bottom);
            if (zoom != 1.0f) {
                //对源矩形拉伸
                Rect temp = new Rect(src.left, src.top, src.right, src.bottom);
                // Each int field is multiplied and truncated, e.g. zoom 2 turns right 90 into 180;
                // the scaled source is drawn onto the same scaled rectangle, bypassing dst.
                temp.left *= zoom;
                temp.right *= zoom;
                temp.top *= zoom;
                temp.bottom *= zoom;
                canvas.drawBitmap(bitmap, temp, temp, null);
            } else {
                canvas.drawBitmap(bitmap, src, dst, null);
            }
        }
    }

    @Override
    public void setEndPoint(float endX, float endY) {
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public void translate(float dX, float dY) {
        startX += dX;
        startY += dY;
        endX += dX;
        endY += dY;
        // Shifting the offsets with the corners leaves the source rectangle the same, e.g.
        // translate(5,0) moves dst right by 5 but src stays put.
        offsetX += dX;
        offsetY += dY;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
