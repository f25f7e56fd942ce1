/*
 * Shows the current image with one crop overlay. In any drag mode other than None, it also draws
 * the previous image half-transparent so its bottom meets the crop top. Touches either drag a
 * handle of the overlay or, in the pixel modes, pan the image sideways. Layout, zoomToPoint and
 * translateBy each push the image matrix into every overlay so its screen rect follows. The zoom
 * helpers and drawPreBitmap read the first crop box, which setImages creates. In top pixel mode, a
 * tap scores rows above the crop top against the previous image's last crop row using the data
 * from setPixelData, and marks the crop selected only at a local best match.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.ArrayList;

public class CropImageView extends ImageViewTouchBase {

    private static final String logTag = Logger.makeTag(CropImageView.class);

    private ArrayList<CropOverlay> cropBoxes = new ArrayList<CropOverlay>();
    private CropOverlay activeBox = null;
    private float lastX;
    private float lastY;
    /**
     * Handle index from the last hit test; 1 means the touch missed every handle.
     */
    private int activeHandle;
    /**
     * Start of the current horizontal pan, reset only after a pan is applied.
     */
    private float downX;
    private float downY;

    private final Paint paint = new Paint();
    private CropOverlay.DragMode mode = CropOverlay.DragMode.None;
    private Bitmap preBitmap;
    /**
     * Row-major colour copies of the full-size previous and current bitmaps, both indexed with
     * pixelWidth.
     */
    private int[] preBitmapPixels;
    private int[] bitmapPixels;
    /**
     * -1 marks that no pixel data was given; computeOverlapScore then returns 0.
     */
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Bottom of the previous image's crop in full-size pixels; matching starts at the row just
     * inside it.
     */
    private int preCropBottom;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each overlay keeps its own matrix copy to map the crop to the screen, so the copy is
        // refreshed after layout changes the image matrix.
        if (imageHolder.getBitmap() != null) {
            for (CropOverlay b : cropBoxes) {
                b.imageMatrix.set(getImageMatrix());
                b.updateScreenRect();
            }
        }
    }

    @Override
    protected void zoomToPoint(float scale,float x, float y) {
        super.zoomToPoint(scale, x, y);
        for (CropOverlay b : cropBoxes) {
            b.imageMatrix.set(getImageMatrix());
            b.updateScreenRect();
        }
    }

    @Override
    protected void translateBy(float dx, float dy){
        super.translateBy(dx, dy);
        // A pan adds the same offset to each overlay's matrix instead of copying the view's
        // matrix.
        for(int i=0; i<cropBoxes.size(); i++){
            CropOverlay b = cropBoxes.get(i);
            b.imageMatrix.postTranslate(dx, dy);
            b.updateScreenRect();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // 1 means no handle was hit
                activeHandle = 1;
                for (int i = 0; i < cropBoxes.size(); i++) {
                    CropOverlay b = cropBoxes.get(i);
                    final int handle = b.hitTestHandle(event.getX(), event.getY());
                    if (handle != 1) {
                        activeHandle = handle;
                        activeBox = b;
                        lastX = event.getX();
                        lastY = event.getY();
                        activeBox.setDragMode(mode);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (activeBox != null) {
                    if(mode == CropOverlay.DragMode.TopPixel){
                        // A release with no movement since the last event counts as a tap. The
                        // overlay gets a zero-length drag, then the row above the crop top is
                        // scored against the previous image's last crop row. The rows one above
                        // and one below are scored as well.
                        if(event.getX()-lastX==0 && event.getY()-lastY==0){
                            activeBox.dragHandle(activeHandle, event.getX() - lastX, event.getY() - lastY);

                            int endPreY1 = preCropBottom-1;
                            int endY2 = getOriginalCropRect().top-1;

                            float chancePre = -1;
                            float chanceNow;
                            float chanceNext = -1;

                            if(endY2-1 >= 0) {
                                chancePre = computeOverlapScore(endPreY1, endY2 - 1);
                            }
                            chanceNow = computeOverlapScore(endPreY1, endY2);
                            if(endY2+1<pixelHeight) {
                                chanceNext = computeOverlapScore(endPreY1, endY2 + 1);
                            }

                            Logger.log(logTag, "endPreY1 " + endPreY1 + " endY2 " + endY2);
                            Logger.log(logTag, "chancePre " + chancePre + " chanceNow " + chanceNow + " chanceNext " + chanceNext);

                            // -1 marks a neighbour outside the bitmap, so the first and last rows
                            // are never selected. Otherwise the crop is selected only at a strict
                            // local maximum: 0.4, 0.8, 0.5 selects, while 0.4, 0.8, 0.8 does not.
                            if(chancePre != -1 && chanceNow > chancePre
                                    && chanceNext != -1 && chanceNow > chanceNext) {
                                activeBox.setSelected(true);
                            } else {
                                activeBox.setSelected(false);
                            }
                        }
                    } else if(mode == CropOverlay.DragMode.BottomPixel){
                        if(event.getX()-lastX==0 && event.getY()-lastY==0){
                            activeBox.dragHandle(activeHandle, event.getX() - lastX, event.getY() - lastY);
                        }
                    } else {
                        // In Grow and the other non-pixel modes, releasing refits and recentres
                        // the image around the resized crop.
                        zoomToFit(activeBox);
                        centerImage(true, true);
                    }
                    activeBox.setDragMode(mode);
                }
                // Cleared on every release, even when no handle was hit.
                activeBox = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging off the handles in a pixel mode pans the image sideways. The finger
                // movement is converted to bitmap scale and amplified by 1.2, and only the first
                // overlay is used.
                if(mode == CropOverlay.DragMode.TopPixel || mode == CropOverlay.DragMode.BottomPixel){
                    if(activeHandle == 1){
                        for (CropOverlay b : cropBoxes) {
                            Rect rect = b.mapCropToScreen();
                            float dx = event.getX() - downX;
                            float translateX = (float)(dx *(b.cropRect.width()/rect.width())*1.2);
                            int displayWidth = AppApplication.getInstance().getDisplayWidth();
                            // The pan is skipped when it would pull the image's left edge away
                            // from the screen's left, or its right edge away from the right. downX
                            // is then kept, so the distance keeps adding up until a pan is
                            // allowed.
                            if( !((rect.left>=0 && translateX>0) || (rect.right<=displayWidth && translateX<0)) ){
                                translateBy(translateX, 0);
                                setImageMatrix(getImageViewMatrix());
                                downX = event.getX();
                                downY = event.getY();
                            }
                            break;
                        }
                    }
                }
                if (activeBox != null) {
                    activeBox.dragHandle(activeHandle, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        return true;
    }

    /**
     * Make sure the crop is in view
     */
    private void keepInView(CropOverlay crop) {
        final Rect r = crop.screenCropRect;
        // Left and top overflow are corrected first; right and bottom only when the first is zero.
        // Example: a crop whose screen left is -20 with the view left at 0 gives panX 20, moving
        // the image right.
        int panX = Math.max(0, getLeft() - r.left);
        int panXRight = Math.min(0, getRight() - r.right);
        int panY = Math.max(0, getTop() - r.top);
        int panYBottom = Math.min(0, getBottom() - r.bottom);
        if (panX == 0)
            panX = panXRight;
        if (panY == 0)
            panY = panYBottom;
        if (panX != 0 || panY != 0)
            translateImage(panX, panY);
    }

    /**
     * Zoom image to fit the crop
     */
    private void zoomToFit(CropOverlay crop) {
        final Rect r = crop.screenCropRect;
        final float cropW = r.width();
        final float cropH = r.height();
        // The crop should fill 60% of the view in its tighter dimension, never below scale 1. At
        // scale 1 in a 1080x1920 view, a 300x400 crop gives min(2.16, 2.88) = 2.16, which differs
        // by over 10% and is animated. A 900x1600 crop gives 0.72, raised to 1, so no zoom
        // happens.
        final float targetScale = Math.max(1f, Math.min(getWidth() / cropW * .6f, getHeight() / cropH * .6f) * getScale());
        if (Math.abs(targetScale - getScale()) / targetScale > .1) {
            // The crop centre is in bitmap coordinates and is mapped through the image matrix to
            // the screen point used as the zoom pivot.
            float[] pts = new float[] { crop.cropRect.centerX(), crop.cropRect.centerY() };
            getImageMatrix().mapPoints(pts);
            zoomToAnimated(targetScale, pts[0], pts[1], 300f);
        }
        // Runs even when no zoom was needed.
        keepInView(crop);
    }

    public void init() {
        zoomToFit(0 < cropBoxes.size() ? cropBoxes.get(0) : null);
        centerImage(true, true);
    }

    public void zoomToTop() {
        CropOverlay crop = null;
        if (0 < cropBoxes.size()) {
            crop = cropBoxes.get(0);
        }

        // Zooms to scale 2 around the midpoint of the crop's top edge, mapped to screen
        // coordinates.
        float[] pts = new float[] { crop.cropRect.left + crop.cropRect.width() / 2f, crop.cropRect.top };
        getImageMatrix().mapPoints(pts);
        zoomToAnimated(2f, pts[0], pts[1], 300f);
    }

    public void zoomToBottom() {
        CropOverlay crop = null;
        if (0 < cropBoxes.size()) {
            crop = cropBoxes.get(0);
        }

        float[] pts = new float[] { crop.cropRect.left + crop.cropRect.width() / 2f, crop.cropRect.bottom };
        getImageMatrix().mapPoints(pts);
        zoomToAnimated(2f, pts[0], pts[1], 300f);
    }

    public Rect getOriginalCropRect() {
        if(0 < cropBoxes.size()) {
            CropOverlay crop = cropBoxes.get(0);
            // Null until setImages has made a crop box; this is the rect the activity returns on
            // Save.
            return crop.getBitmapCropRect();
        }
        return null;
    }

    public Rect getCropRect() {
        if(0 < cropBoxes.size()) {
            CropOverlay crop = cropBoxes.get(0);
            return crop.getCropRect();
        }
        return null;
    }

    public CropOverlay.DragMode getMode() {
        return mode;
    }

    public void setMode(CropOverlay.DragMode mode) {
        this.mode = mode;
        // Keeps each overlay's drag mode in step, so later handle drags follow the new mode.
        for(int i=0; i<cropBoxes.size(); i++)
            cropBoxes.get(i).setDragMode(mode);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The previous image is drawn over the current image and under the overlay.
        if(preBitmap != null && mode != CropOverlay.DragMode.None)
            drawPreBitmap(canvas);

        for (int i = 0; i < cropBoxes.size(); i++) {
            final CropOverlay b = cropBoxes.get(i);
            b.drawOverlay(canvas);
        }
    }

    protected void drawPreBitmap(Canvas canvas) {
        canvas.save();

        CropOverlay crop = null;
        if (0 < cropBoxes.size()) {
            crop = cropBoxes.get(0);
        }

        int height = crop.screenCropRect.height();

        // vertical offset of the previous image, scaled to the crop width, against the crop top
        int offsetY = (int) (crop.screenCropRect.height() - (float) crop.screenCropRect.width() / preBitmap.getWidth() * preBitmap.getHeight());

        // curY is the crop top in screen pixels, so translateY equals the previous image's height
        // at crop width minus curY. When the crop spans the full image width, this puts the
        // previous image's bottom edge at the crop top. Example: a screen crop 1080 wide and 1500
        // high, a 540x400 previous image and a crop top of 100 on width 540 give scaled height
        // 800, offsetY 700, curY 200 and translateY 600.
        int curY = (int)(crop.cropRect.top*crop.screenCropRect.width()/crop.cropRect.width());
        int translateY = height-(offsetY+curY);
        Matrix m = getImageViewMatrix();
        m.postTranslate(0, -translateY);

        canvas.drawBitmap(preBitmap, m, paint);
    }

    public void setCropBox(CropOverlay crop) {
        // Only one crop box is kept; a new one replaces any earlier box.
        cropBoxes.clear();
        cropBoxes.add(crop);
        invalidate();
    }

    public void setImages(Bitmap preBitmap, Bitmap bitmap, String uri, Rect r) {
        this.preBitmap = preBitmap;

        setImageBitmap(bitmap);

        setBitmap(bitmap,true);
        setImageMatrix(getImageViewMatrix());

        int w = imageHolder.getDisplayWidth();
        int h = imageHolder.getDisplayHeight();
        Rect r1 = new Rect(0,0,w,h);
        RectF r2;
        if (r != null) {
            // The incoming rect is in turned-file pixels and is scaled to the displayed width with
            // integer math. Example: top 301 with a 1080-wide file and w 540 gives 150. Both
            // branches make the crop span the full width.
            int outWidth = BitmapUtils.readTurnedBounds(uri).outWidth;
            float top = (float) Math.floor(r.top * w / outWidth);
            float bottom = (float) Math.floor(r.bottom * w / outWidth);
            r2 = new RectF(0, top, w, bottom);
        } else {
            r2 = new RectF(0, 0, w, h);
        }

        CropOverlay crop = new CropOverlay(this, uri);
        // Built from the current matrix, the view bounds and the crop rect; the active flag is set
        // before the box is installed and fitted.
        crop.init(getImageViewMatrix(), r1, r2, true);
        crop.setActive(true);
        setCropBox(crop);
        zoomToFit(crop);

        crop.setDragMode(mode);
        centerImage(true, true);

        paint.setAntiAlias(true);
        // Half alpha makes the previous image translucent in drawPreBitmap.
        paint.setAlpha(128);
        invalidate();
    }

    /**
     * 像素化数据
     * */
    public void setPixelData(Bitmap bitmap, Bitmap preBitmap, int preCropBottom){
        // Reset to the sentinel first, so a call without a previous bitmap disables scoring.
        pixelWidth = -1;
        if(preBitmap != null) {
            this.preCropBottom = preCropBottom;
            this.pixelWidth = bitmap.getWidth();
            this.pixelHeight = bitmap.getHeight();
            this.preBitmapPixels = new int[preBitmap.getWidth() * preBitmap.getHeight()];
            this.bitmapPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            preBitmap.getPixels(preBitmapPixels, 0, preBitmap.getWidth(), 0, 0, preBitmap.getWidth(), preBitmap.getHeight());
            bitmap.getPixels(bitmapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * 计算一个点的像素点准确度
     * 计算原图1像素宽x内的像素差异概率均和
     * 但是不能单纯以此评判，还需要参考前后两个像素综合决断
     * */
    private float computeOverlapScore(int y1, int y2){
        // Without pixel data every row scores 0.
        if(pixelWidth == -1) return 0;
        float ret = 0;
        double sameArea = 0;

        // 感知力
        final int delta = 25;

        // 深度像素样本
        final int depth = 10;

        // Row pairs are compared moving upward two rows at a time over 32dp converted to pixels.
        // If that is 64, up to 33 pairs are checked, fewer if either row index drops below 0.
        int areaDepth = DisplayUtils.dpToPixels(AppApplication.getAppContext(), 32);
        int currentDepth = 0;

        while (y1>=0 && y2>=0 && areaDepth>=0) {
            double currentPercent = 0;
            int currentSameSize = 0;
            int currentTestSize = 0;
            // Every tenth column is sampled, so a 1080-wide bitmap gives 108 samples per row; a
            // sample matches when red, green and blue each differ by at most 25.
            for (int x = 0; x < pixelWidth; x += depth) {
                int point1 = preBitmapPixels[pixelWidth * y1 + x];
                int point2 = bitmapPixels[pixelWidth * y2 + x];

                int dr = Math.abs(Color.red(point1) - Color.red(point2));
                int dg = Math.abs(Color.green(point1) - Color.green(point2));
                int db = Math.abs(Color.blue(point1) - Color.blue(point2));

                if (dr <= delta && dg <= delta && db <= delta) {
                    currentSameSize++;
                }
                currentTestSize++;
            }

            currentPercent = (float) currentSameSize / currentTestSize;

            y1 -= 2;
            y2 -= 2;
            currentDepth++;

            // Rows where 10% or fewer samples match add nothing but still count in the average.
            // The result is therefore the mean match ratio over the checked rows, between 0 and 1.
            if(currentPercent > 0.1) sameArea += currentPercent;

            areaDepth -= 2;
        }
        ret = (float) sameArea / currentDepth;
        return ret;
    }
}
