/*
 * Keeps a crop rectangle in image coordinates, maps it to the screen through a copy of the image
 * matrix, draws it with its handles, and moves only its top and bottom edges. `init` must run
 * before anything else, because it sets `imageMatrix`, `cropRect`, `imageBounds` and
 * `screenCropRect` and then loads sizes and drawables through `initResources`. `drawOverlay`
 * records the rect of each handle it paints. `hitTestHandle` checks a touch against those rects
 * and returns a flag. The caller passes that flag with the drag deltas to `dragHandle`. That
 * method changes `cropRect` through `moveTopEdge` or `moveBottomEdge`, which refresh
 * `screenCropRect` and invalidate the view so the next draw shows the new edges.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DisplayUtils;
import bos.consoar.imagestitch.support.util.Logger;

public class CropOverlay {


    @SuppressWarnings("unused")
    private static final String TAG = Logger.makeTag(CropOverlay.class);
    /**
     * When false, or when `dragMode` is None, `drawOverlay` shows only a grey outline and
     * `hitTestHandle` reports MOVE.
     */
    public boolean active;
    /**
     * Screen rects of the arrow handles, set by `drawOverlay` in the matching pixel mode and null
     * until that mode has been drawn once.
     */
    public Rect topPixelUpHandle;
    public Rect topPixelDownHandle;
    public Rect bottomPixelUpHandle;
    public Rect bottomPixelDownHandle;
    /**
     * Copy of the matrix given to `init`; maps image coordinates to screen pixels in
     * `mapCropToScreen`.
     */
    public Matrix imageMatrix;
    /**
     * The same object the caller passed to `init`, so edge moves here are seen through the
     * caller's reference too.
     */
    public RectF cropRect;
    /**
     * Limits for edge moves; `moveTopEdge` and `moveBottomEdge` clamp to its top and bottom.
     */
    public RectF imageBounds;
    /**
     * Screen form of `cropRect`, rounded to whole pixels; recomputed after every accepted edge
     * move.
     */
    public Rect screenCropRect;
    /**
     * Touch rects for the Grow handles, enlarged past the drawn icon in `drawOverlay`.
     */
    public Rect growTopHandle;
    public Rect growBottomHandle;
    private Paint activeFillPaint;
    private Paint inactiveFillPaint;
    private DragMode dragMode;
    /**
     * Width over height of the crop at `init`; used only to lower or raise the minimum height when
     * `keepAspect` is set.
     */
    private float aspectRatio;
    private Paint linePaint;
    private View view;
    private GestureDetector gestureDetector;
    private boolean keepAspect;
    /**
     * Pixel size of the image file, filled by `initResources`; converts `imageBounds` units to
     * rows and columns.
     */
    private int imageWidth;
    private int imageHeight;
    private Drawable growTopDrawable;
    private Drawable growBottomDrawable;
    private Drawable topPixelUpDrawable;
    private Drawable topPixelDownDrawable;
    private Drawable bottomPixelUpDrawable;
    private Drawable bottomPixelDownDrawable;

    private String imagePath;
    private boolean selected;
    private int lineColor;
    private int highlightColor;

    /**
     * Only stores the view and path and sets colours; the overlay cannot draw or hit-test until
     * `init` has run. `lineColor` draws edges normally, and `highlightColor` marks the top edge in
     * TopPixel mode when the overlay is selected.
     */
    public CropOverlay(View view, String imagePath) {
        activeFillPaint = new Paint();
        inactiveFillPaint = new Paint();
        linePaint = new Paint();
        dragMode = DragMode.None;
        this.view = view;
        this.imagePath = imagePath;
        this.keepAspect = false;
        lineColor = 0xFF2196F3;
        highlightColor = 0xFFF44336;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * Runs at the end of init. It reads the image's pixel size from the file bounds, turned by the
     * file's rotation tag, and dragHandle uses imageHeight to size the one-step moves.
     */
    private void initResources() {
        BitmapFactory.Options bounds = BitmapUtils.readTurnedBounds(this.imagePath);
        this.imageWidth = bounds.outWidth;
        this.imageHeight = bounds.outHeight;
        Resources res = view.getResources();
        growTopDrawable = res.getDrawable(R.drawable.cut_36dp);
        growBottomDrawable = res.getDrawable(R.drawable.cut_36dp);
        topPixelUpDrawable = res.getDrawable(R.drawable.cut_up_36dp);
        topPixelDownDrawable = res.getDrawable(R.drawable.cut_down_36dp);
        bottomPixelUpDrawable = res.getDrawable(R.drawable.cut_up_36dp);
        bottomPixelDownDrawable = res.getDrawable(R.drawable.cut_down_36dp);


        gestureDetector = new GestureDetector(view.getContext(),
                new CropGestureListener());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * In an active drag mode it dims the whole view except `screenCropRect`, draws two edge lines
     * across the display width inset by 8 dp, and places that mode's handles at the right side.
     * Otherwise it only outlines `screenCropRect`.
     */
    public void drawOverlay(Canvas canvas) {
        canvas.save();
        if (this.isActive() && dragMode != DragMode.None) {
            if (dragMode == DragMode.TopPixel) {
                // Shared inset from the display sides and, halved, the gap between an arrow handle
                // and its edge line.
                int offset = DisplayUtils.dpToPixels(AppApplication.getAppContext(), 8);

                Rect boundsRect = new Rect();
                view.getDrawingRect(boundsRect);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(138);
                Region boundsRegion = new Region();
                boundsRegion.set(boundsRect);
                // Subtracting the crop rect leaves the area to dim; `RegionIterator` splits it
                // into plain rectangles. For a crop band spanning the full width, that gives one
                // rect above the band and one below.
                boundsRegion.op(screenCropRect, Region.Op.DIFFERENCE);
                RegionIterator it = new RegionIterator(boundsRegion);
                Rect rect = new Rect();
                while (it.next(rect)) {
                    canvas.drawRect(rect, isActive() ? activeFillPaint : inactiveFillPaint);
                }
                // Undoes the `save` at the start, so edges and handles are drawn with the canvas
                // state the caller had.
                canvas.restore();

                int mTlY = screenCropRect.top;
                int mBrY = screenCropRect.bottom;
                int deviceWidth = AppApplication.getInstance().getDisplayWidth();
                int handleWidth = topPixelUpDrawable.getIntrinsicWidth();
                int handleHeight = topPixelUpDrawable.getIntrinsicHeight();
                // Only the top line can take the highlight colour, and it is reset at once so the
                // bottom line always uses `lineColor`.
                if (this.isSelected()) {
                    linePaint.setColor(highlightColor);
                    linePaint.setAlpha(138);
                } else {
                    linePaint.setColor(lineColor);
                    linePaint.setAlpha(138);
                }
                canvas.drawLine(offset, mTlY, deviceWidth - offset, mTlY, linePaint);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(138);
                canvas.drawLine(offset, mBrY, deviceWidth - offset, mBrY, linePaint);


                // The up arrow sits wholly above the top edge and the down arrow wholly below it,
                // each `offset/2` away. With offset 24, handle height 108 and top edge 500, the up
                // arrow spans 380–488 and the down arrow 512–620.
                topPixelUpDrawable.setBounds(
                        deviceWidth - offset - handleWidth,
                        mTlY - handleHeight - offset / 2,
                        deviceWidth - offset,
                        mTlY - offset / 2);
                topPixelUpDrawable.draw(canvas);
                // Kept so `hitTestHandle` can test touches against exactly where the arrow was
                // drawn.
                topPixelUpHandle = topPixelUpDrawable.getBounds();

                topPixelDownDrawable.setBounds(
                        deviceWidth - offset - handleWidth,
                        offset / 2 + mTlY,
                        deviceWidth - offset,
                        offset / 2 + mTlY + handleHeight);
                topPixelDownDrawable.draw(canvas);
                topPixelDownHandle = topPixelDownDrawable.getBounds();

            } else if (dragMode == DragMode.BottomPixel) {

                // Same layout as TopPixel, but the arrows sit on the bottom edge and neither line
                // takes the highlight colour.
                int offset = DisplayUtils.dpToPixels(AppApplication.getAppContext(), 8);

                Rect boundsRect = new Rect();
                view.getDrawingRect(boundsRect);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(138);
                Region boundsRegion = new Region();
                boundsRegion.set(boundsRect);
                boundsRegion.op(screenCropRect, Region.Op.DIFFERENCE);
                RegionIterator it = new RegionIterator(boundsRegion);
                Rect rect = new Rect();
                while (it.next(rect)) {
                    canvas.drawRect(rect, isActive() ? activeFillPaint : inactiveFillPaint);
                }
                canvas.restore();

                int mTlY = screenCropRect.top;
                int mBrY = screenCropRect.bottom;
                int deviceWidth = AppApplication.getInstance().getDisplayWidth();
                int handleWidth = bottomPixelUpDrawable.getIntrinsicWidth();
                int handleHeight = bottomPixelUpDrawable.getIntrinsicHeight();
                canvas.drawLine(offset, mTlY, deviceWidth - offset, mTlY, linePaint);
                canvas.drawLine(offset, mBrY, deviceWidth - offset, mBrY, linePaint);

                bottomPixelUpDrawable.setBounds(
                        deviceWidth - offset - handleWidth,
                        mBrY - handleHeight - offset / 2,
                        deviceWidth - offset,
                        mBrY - offset / 2);
                bottomPixelUpDrawable.draw(canvas);
                bottomPixelUpHandle = bottomPixelUpDrawable.getBounds();

                bottomPixelDownDrawable.setBounds(
                        deviceWidth - offset - handleWidth,
                        offset / 2 + mBrY,
                        deviceWidth - offset,
                        offset / 2 + mBrY + handleHeight);
                bottomPixelDownDrawable.draw(canvas);
                bottomPixelDownHandle = bottomPixelDownDrawable.getBounds();
            } else {
                int offset = DisplayUtils.dpToPixels(AppApplication.getAppContext(), 8);

                Rect boundsRect = new Rect();
                view.getDrawingRect(boundsRect);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(138);
                Region boundsRegion = new Region();
                boundsRegion.set(boundsRect);
                boundsRegion.op(screenCropRect, Region.Op.DIFFERENCE);
                RegionIterator it = new RegionIterator(boundsRegion);
                Rect rect = new Rect();
                while (it.next(rect)) {
                    canvas.drawRect(rect, isActive() ? activeFillPaint : inactiveFillPaint);
                }
                canvas.restore();

                int mTlY = screenCropRect.top;
                int mBrY = screenCropRect.bottom;
                int deviceWidth = AppApplication.getInstance().getDisplayWidth();
                int handleWidth = growTopDrawable.getIntrinsicWidth();
                int handleHeight = growTopDrawable.getIntrinsicHeight();
                // Lines stop at the middle of the Grow handle so they do not run through the icon.
                canvas.drawLine(offset, mTlY, deviceWidth - offset - handleWidth / 2, mTlY, linePaint);
                canvas.drawLine(offset, mBrY, deviceWidth - offset - handleWidth / 2, mBrY, linePaint);

                // Unlike the arrows, each Grow handle is centred on its edge line.
                growTopDrawable.setBounds(
                        deviceWidth - offset - handleWidth,
                        mTlY - handleHeight / 2,
                        deviceWidth - offset,
                        mTlY + handleHeight / 2);
                growTopDrawable.draw(canvas);
                growTopHandle = growTopDrawable.getBounds();
                // Grows the touch rect by about a quarter of its size on each side so it is easier
                // to hit. The sides are widened in turn, so each step uses the new width: a 36-px
                // handle gets left −9, then right +11 (45/4), ending 56 px wide.
                growTopHandle.left = growTopHandle.left - growTopHandle.width() / 4;
                growTopHandle.right = growTopHandle.right + growTopHandle.width() / 4;
                growTopHandle.top = growTopHandle.top - growTopHandle.height() / 4;
                growTopHandle.bottom = growTopHandle.bottom + growTopHandle.height() / 4;


                growBottomDrawable.setBounds(
                        deviceWidth - offset - handleWidth,
                        mBrY - handleHeight / 2,
                        deviceWidth - offset,
                        mBrY + handleHeight / 2);
                growBottomDrawable.draw(canvas);
                growBottomHandle = growBottomDrawable.getBounds();
                growBottomHandle.left = growBottomHandle.left - growBottomHandle.width() / 4;
                growBottomHandle.right = growBottomHandle.right + growBottomHandle.width() / 4;
                growBottomHandle.top = growBottomHandle.top - growBottomHandle.height() / 4;
                growBottomHandle.bottom = growBottomHandle.bottom + growBottomHandle.height() / 4;

            }
        } else {
            // Inactive or None mode: only a thin grey half-transparent outline, no dimming and no
            // handles, so no handle rect is refreshed.
            linePaint.setColor(0xFFAAAAAA);
            linePaint.setAlpha(127);
            canvas.drawRect(screenCropRect, linePaint);
        }
    }

    /**
     * Invalidates only when the mode really changes, so repeated calls with the same mode do not
     * force redraws.
     */
    public void setDragMode(DragMode dragMode) {
        if (dragMode != this.dragMode) {

            this.dragMode = dragMode;
            view.invalidate();
        }
    }


    /**
     * Returns one bit flag for the handle under (x, y). It returns MOVE (1) when inactive or when
     * no handle is hit. Each handle counts only in the drag mode that draws it, because its rect
     * stays set from earlier draws in that mode.
     */
    public int hitTestHandle(float x, float y) {

        // These bit values must match the ones `dragHandle` tests.
        final int MOVE = 1;
        final int GROW_TOP_EDGE = 1 << 1;
        final int GROW_BOTTOM_EDGE = 1 << 2;
        final int PIXEL_TOP_UP = 1 << 3;
        final int PIXEL_TOP_DOWN = 1 << 4;
        final int PIXEL_BOTTOM_UP = 1 << 5;
        final int PIXEL_BOTTOM_DOWN = 1 << 6;
        int hitEdges = MOVE;   // if no other edges get set, then just MOVE
        if (this.isActive()) {

            // The checks run in a fixed order and the first match wins. Each test also needs the
            // current mode, so a stale rect from another mode cannot be hit.
            if (this.dragMode == DragMode.TopPixel && topPixelUpHandle != null && topPixelUpHandle.contains((int) x, (int) y)) {

                hitEdges = PIXEL_TOP_UP;
            } else if (this.dragMode == DragMode.TopPixel && topPixelDownHandle != null && topPixelDownHandle.contains((int) x, (int) y)) {

                hitEdges = PIXEL_TOP_DOWN;
            } else if (this.dragMode == DragMode.BottomPixel && bottomPixelUpHandle != null && bottomPixelUpHandle.contains((int) x, (int) y)) {

                hitEdges = PIXEL_BOTTOM_UP;
            } else if (this.dragMode == DragMode.BottomPixel && bottomPixelDownHandle != null && bottomPixelDownHandle.contains((int) x, (int) y)) {

                hitEdges = PIXEL_BOTTOM_DOWN;
            } else if (this.dragMode == DragMode.Grow && growTopHandle != null && growTopHandle.contains((int) x, (int) y)) {

                hitEdges = GROW_TOP_EDGE;
            } else if (this.dragMode == DragMode.Grow && growBottomHandle != null && growBottomHandle.contains((int) x, (int) y)) {

                hitEdges = GROW_BOTTOM_EDGE;
            }
        }
        return hitEdges;
    }


    /**
     * A flag of 1 (MOVE) changes nothing. Any other flag is applied to the crop edges, with dx and
     * dy given in screen pixels.
     */
    public void dragHandle(int edge, float dx, float dy) {
        Rect screenRect = mapCropToScreen();
        if (edge != 1) {
            // Convert first

            float dh = cropRect.width() / screenRect.width() * dx;
            float dv = cropRect.height() / screenRect.height() * dy;
            // These bit values must match the ones `hitTestHandle` returns.
            final int GROW_TOP_EDGE = 1 << 1;
            final int GROW_BOTTOM_EDGE = 1 << 2;
            final int PIXEL_TOP_UP = 1 << 3;
            final int PIXEL_TOP_DOWN = 1 << 4;
            final int PIXEL_BOTTOM_UP = 1 << 5;
            final int PIXEL_BOTTOM_DOWN = 1 << 6;
            // Grow handles follow the drag distance, so the edge moves with the finger.
            if ((edge & GROW_TOP_EDGE) != 0) {
                moveTopEdge(dv);
            }
            if ((edge & GROW_BOTTOM_EDGE) != 0) {
                moveBottomEdge(dv);
            }
            // Pixel steps ignore the drag distance. They move by one image row,
            // imageBounds.height()/imageHeight, and only when dy's sign fits the arrow. With bounds
            // 300 units tall and a 1200 px image, that is 0.25.
            if ((edge & PIXEL_TOP_UP) != 0 && dy <= 0) {
                dy = imageBounds.height() / imageHeight;
                moveTopEdge(-dy);
            }
            if ((edge & PIXEL_TOP_DOWN) != 0 && dy >= 0) {
                dy = imageBounds.height() / imageHeight;
                moveTopEdge(dy);
            }
            if ((edge & PIXEL_BOTTOM_UP) != 0 && dy <= 0) {
                dy = imageBounds.height() / imageHeight;
                moveBottomEdge(-dy);
            }
            if ((edge & PIXEL_BOTTOM_DOWN) != 0 && dy >= 0) {
                dv = imageBounds.height() / imageHeight;
                moveBottomEdge(dv);
            }

        }
    }

    /**
     * Builds a candidate from `cropRect` and clamps it to `imageBounds.bottom`. It drops the move,
     * leaving `cropRect` unchanged, if the width is under 25 or the height is under the minimum.
     * The minimum is 25, or 25/aspectRatio when `keepAspect` is set; an aspect ratio of 2 gives
     * 12.5. The height check also stops the bottom from crossing the top.
     */
    void moveBottomEdge(float dv) {
        RectF newRect = new RectF(cropRect);
        newRect.bottom += dv;
        if (newRect.bottom > imageBounds.bottom) {
            newRect.bottom = imageBounds.bottom;
        }
        if (newRect.width() < 25) return;
        if (keepAspect) {
            if (newRect.height() < 25 / aspectRatio) return;
        } else {
            if (newRect.height() < 25) return;
        }
        cropRect.set(newRect);
        screenCropRect = mapCropToScreen();
        view.invalidate();
    }

    /**
     * Same rules as `moveBottomEdge`, but it clamps the top to `imageBounds.top`. The minimum
     * height keeps the top from passing the bottom.
     */
    void moveTopEdge(float dv) {
        RectF newRect = new RectF(cropRect);
        newRect.top += dv;
        if (newRect.top < imageBounds.top) {
            newRect.top = imageBounds.top;
        }
        if (newRect.width() < 25) return;
        if (keepAspect) {
            if (newRect.height() < 25 / aspectRatio) return;
        } else {
            if (newRect.height() < 25) return;
        }
        cropRect.set(newRect);
        screenCropRect = mapCropToScreen();
        view.invalidate();
    }

    /**
     * Casts truncate each side toward zero, so the result can be up to one unit smaller than
     * `cropRect`.
     */
    public Rect getCropRect() {
        return new Rect(
                (int) cropRect.left,
                (int) cropRect.top,
                (int) cropRect.right,
                (int) cropRect.bottom);
    }

    /**
     * Scales top and bottom by `imageHeight` over the `imageBounds` height, and right by
     * `imageWidth` over its width. With bounds 300 tall and a 1200 px image the factor is 4, so a
     * crop top of 50 becomes row 200. Left is cast from `cropRect` directly.
     */
    public Rect getBitmapCropRect() {
        int top = (int) ((imageHeight / imageBounds.height()) * (cropRect.top));
        int left = (int) (cropRect.left);
        int right = (int) ((imageWidth / imageBounds.width()) * (cropRect.right));
        int bottom = (int) ((imageHeight / imageBounds.height()) * (cropRect.bottom));
        return new Rect(left, top, right, bottom);
    }

    /**
     * Maps a copy so `cropRect` stays in image units. `mapRect` yields the bounding box of the
     * mapped corners, and each side is rounded to the nearest pixel.
     */
    public Rect mapCropToScreen() {
        RectF mapped = new RectF(
                cropRect.left,
                cropRect.top,
                cropRect.right,
                cropRect.bottom);
        imageMatrix.mapRect(mapped);
        return new Rect(
                Math.round(mapped.left),
                Math.round(mapped.top),
                Math.round(mapped.right),
                Math.round(mapped.bottom));
    }

    /**
     * Recomputes `screenCropRect` from the current `cropRect` and `imageMatrix`; edge moves
     * already do this themselves.
     */
    public void updateScreenRect() {
        screenCropRect = mapCropToScreen();
    }

    /**
     * `imageMatrix` and `cropRect` must be set before `mapCropToScreen` is called here.
     * `aspectRatio` is taken from the starting crop, so a crop of zero height makes it infinite or
     * NaN. `initResources` runs last and reads the image file.
     */
    public void init(Matrix matrix, Rect imageRect, RectF cropRect,
                     boolean maintainAspect) {
        this.imageMatrix = new Matrix(matrix);
        this.cropRect = cropRect;
        this.imageBounds = new RectF(imageRect);
        this.keepAspect = maintainAspect;
        aspectRatio = this.cropRect.width() / this.cropRect.height();
        screenCropRect = mapCropToScreen();

        activeFillPaint.setColor(0x7F303030);
        inactiveFillPaint.setColor(0x7F303030);

        // Stroke width and style apply to both the edge lines and the inactive outline, since both
        // use `linePaint`.
        linePaint.setStrokeWidth(DisplayUtils.dpToPixels(view.getContext(), 2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        // Resets the mode directly, without the invalidate that `setDragMode` would cause.
        dragMode = DragMode.None;
        initResources();

    }

    /**
     * Picks what `drawOverlay` shows and which handles `hitTestHandle` accepts. None shows only an
     * outline, Grow shows one handle per edge, and TopPixel and BottomPixel show an up/down arrow
     * pair on that edge.
     */
    public static enum DragMode {
        None,
        Grow,
        TopPixel,
        BottomPixel
    }


    /**
     * Each override just calls `SimpleOnGestureListener`, which handles nothing and returns false
     * for the boolean callbacks.
     */
    protected class CropGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            return super.onScroll(e1, e2, dx, dy);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
