/*
 * Shows an image scaled to the view's height and lets the user either pan it sideways or draw
 * shapes over it, then renders those shapes onto the full-size image on export. onTouchEvent
 * either builds a Stroke through startShape and commits it to shapes on ACTION_UP, or pans by
 * moving imageMatrix and every committed shape while adding each gesture's distance to
 * scrollOffset. setBackground must run after surfaceCreated, because shapes is only created there;
 * it also prepares the mosaic and blur bitmaps that Mosaic and Blur shapes sample. getBitmap
 * decodes the image at imagePath when the screen copy was scaled, and drawOutput shifts each shape
 * back by scrollOffset and scales it by 1/scale. recycleBitmaps frees the five bitmap fields.
 */
package bos.consoar.imagestitch.support.view.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.util.MosaicUtils;
import bos.consoar.imagestitch.support.blur.StackBlur;
import bos.consoar.imagestitch.support.view.doodle.shape.BitmapStretch;
import bos.consoar.imagestitch.support.view.doodle.shape.BitmapTile;
import bos.consoar.imagestitch.support.view.doodle.shape.CircleFill;
import bos.consoar.imagestitch.support.view.doodle.shape.CircleStroke;
import bos.consoar.imagestitch.support.view.doodle.shape.FreehandPath;
import bos.consoar.imagestitch.support.view.doodle.shape.LineStroke;
import bos.consoar.imagestitch.support.view.doodle.shape.PointStroke;
import bos.consoar.imagestitch.support.view.doodle.shape.RectFill;
import bos.consoar.imagestitch.support.view.doodle.shape.RectStroke;
import bos.consoar.imagestitch.support.view.doodle.shape.Stroke;

import java.util.ArrayList;
import java.util.List;

public class DoodleSurfaceViewHorizontal extends SurfaceView implements SurfaceHolder.Callback {
    public enum HorizontalShapeType {
        /**
         * Picked by startShape on the next touch-down; Mosaic and Blur shapes are given a prepared
         * bitmap as well as a color.
         */
        Point, Path, Line, Rect, Circle, FilledRect, FilledCircle, Mosaic, Blur
    }
    
    private static final String logTag = Logger.makeTag(DoodleSurfaceViewHorizontal.class);
    /**
     * Cell size in pixels that createMosaic divides the bitmap's height by; it is static and not
     * final, so a change affects every instance.
     */
    private static int mosaicSize = 64;
    
    private SurfaceHolder holder = null;
    private List<Stroke> shapes;
    /**
     * The on-screen image, scaled so its height equals the view's; it is positioned only through
     * imageMatrix.
     */
    private Bitmap background;
    private Bitmap sourceBitmap;
    /**
     * Mutable copy that getBitmap draws the shapes into and returns; recycleBitmaps frees it, so a
     * caller's copy is recycled too.
     */
    private Bitmap outputBitmap;
    /**
     * mosaicBitmap and blurBitmap match background's size until getBitmap rebuilds them from the
     * full-size image.
     */
    private Bitmap mosaicBitmap;
    private Bitmap blurBitmap;
    private String imagePath;
    /**
     * Set on ACTION_DOWN in edit mode and added to shapes on ACTION_UP.
     */
    private Stroke currentShape = null;
    private Paint paint;
    private int color = Color.BLACK;
    private int strokeWidth;
    private HorizontalShapeType shapeType = HorizontalShapeType.Path;
    /**
     * Only ever holds a horizontal translation: the background's total pan, rebuilt from
     * savedMatrix on each move.
     */
    private Matrix imageMatrix;
    private Matrix savedMatrix;
    private boolean editMode;
    private float downX;
    /**
     * Shapes store absolute screen coordinates, so during a pan they are moved by the step since
     * this previous position.
     */
    private float lastX;
    /**
     * Sum of all finished pans; drawOutput subtracts it to map shapes back to image coordinates.
     */
    private float scrollOffset;
    /**
     * On-screen height divided by source height; 0 until setBackground runs.
     */
    private float scale;
    
    public DoodleSurfaceViewHorizontal(Context context) {
        super(context);
        init();
    }

    public DoodleSurfaceViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleSurfaceViewHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // strokeWidth is still 0 here and setSize never updates this paint; it is only used to
        // draw bitmaps.
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(254);
        
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
        downX = 0;
        lastX = 0;
        scrollOffset = 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder1) {
        // shapes exists only from here on, so setBackground, which clears it, needs the surface
        // created first; a recreated surface also drops every committed shape.
        shapes = new ArrayList<Stroke>();
        Canvas c = holder.lockCanvas();
        if (c != null) {
            drawBackground(c);
            holder.unlockCanvasAndPost(c);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // getAction keeps pointer index bits, so secondary pointer events reach the default branch
        // without matching an inner case; they only update lastX and go to the superclass.
        final int action = event.getAction();
        switch (action) {
            // A cancelled gesture commits no shape, leaves lastX unchanged and is not passed to
            // the superclass. A cancelled pan keeps the distance it has already moved.
            case MotionEvent.ACTION_CANCEL:
                // Example: down at 100 and last move at 160 adds 60, matching how far the shapes
                // were already moved.
                if (!editMode) scrollOffset += lastX - downX;
                break;
                
            default: {
                float x = event.getX();
                float y = event.getY();

                if (editMode) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            startShape(x, y);
                            // Bitmap-backed shapes need the current horizontal scroll of the background
                            if (currentShape instanceof BitmapStretch) {
                                float[] mapPoints = new float[2];
                                // Mapping the origin (0,0) yields the matrix's translation, which
                                // is the current pan; after panning 300 px left, mapPoints[0] is
                                // -300.
                                imageMatrix.mapPoints(mapPoints);
                                int startOffset = (int) (mapPoints[0]);
                                ((BitmapStretch)currentShape).setOffset(startOffset);
                            }
                            if (currentShape instanceof BitmapTile) {
                                float[] mapPoints = new float[2];
                                imageMatrix.mapPoints(mapPoints);
                                int startOffset = (int) (mapPoints[0]);
                                ((BitmapTile)currentShape).setOffset(startOffset);
                            }
                            break;
                            
                        case MotionEvent.ACTION_MOVE: {
                            Canvas c = holder.lockCanvas();
                            if (c != null) {
                                drawBackground(c);
                                // Each frame repaints from scratch: background, committed shapes,
                                // then the in-progress shape at its new end point.
                                for (Stroke s : shapes) {
                                    s.draw(c);
                                }
                                currentShape.setEndPoint(x, y);
                                currentShape.draw(c);
                                holder.unlockCanvasAndPost(c);
                            }
                            break;
                        }
                            
                        case MotionEvent.ACTION_UP:
                            // A tap with no move still commits the shape, with setEndPoint never
                            // called on it.
                            shapes.add(currentShape);
                            break;
                    }
                } else {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Each move then applies the whole distance from downX to this fixed
                            // base rather than adding to the live matrix.
                            savedMatrix.set(imageMatrix);
                            downX = x;
                            break;
                            
                        case MotionEvent.ACTION_UP:
                            // Adds this gesture's total distance, so scrollOffset is the sum of
                            // all pans.
                            scrollOffset += x - downX;
                            break;
                            
                        case MotionEvent.ACTION_MOVE:
                            Canvas c = holder.lockCanvas();
                            if (c != null) {
                                imageMatrix.set(savedMatrix);
                                // The background takes the total distance from downX, while shapes
                                // get only the step since lastX. Example: down at 100, moves to
                                // 130 then 150: the matrix is shifted 30 then 50, the shapes 30
                                // then 20 more, ending at 50 as well.
                                imageMatrix.postTranslate(x-downX, 0);
                                drawBackground(c);
                                for (Stroke s : shapes) {
                                    s.translate(x-lastX, 0);
                                    s.draw(c);
                                }
                                holder.unlockCanvasAndPost(c);
                            }
                            break;
                    }
                }
                
                // Runs for every non-cancel event, so on ACTION_DOWN lastX equals downX and the
                // first move's shape step starts at the touch point.
                lastX = x;
                result = super.onTouchEvent(event);
                break;
            }
        }
        return result;
    }

    public void drawBackground(Canvas c) {
        c.drawColor(Color.WHITE);
        if (background != null) {
            c.drawBitmap(background, imageMatrix, paint);
        }
    }

    public void setBackground(Bitmap bitmap) {
        // Fills the view's height: a 2160 px tall image in a 1080 px tall view gives 0.5;
        // getHeight is 0 before the view is laid out.
        scale = (float) getHeight() / bitmap.getHeight();
        background = BitmapUtils.scaleBitmap(bitmap, scale);
        // Built from the scaled copy so they line up pixel for pixel with the on-screen
        // background.
        mosaicBitmap = createMosaic(background);
        blurBitmap = createBlur(background);
        
        // Shapes from the previous image are dropped; scrollOffset and imageMatrix are left as
        // they were.
        shapes.clear();
        Canvas c = holder.lockCanvas();
        drawBackground(c);
        holder.unlockCanvasAndPost(c);
    }

    public void startShape(float x, float y) {
        // Each shape takes strokeWidth and color as they are now, so setColor and setSize only
        // affect shapes started later.
        switch (shapeType) {
            case Point:
                currentShape = new PointStroke(x, y, strokeWidth, color);
                break;
            case Path:
                currentShape = new FreehandPath(x, y, strokeWidth, color);
                break;
            case Line:
                currentShape = new LineStroke(x, y, strokeWidth, color);
                break;
            case Rect:
                currentShape = new RectStroke(x, y, strokeWidth, color);
                break;
            case Circle:
                currentShape = new CircleStroke(x, y, strokeWidth, color);
                break;
            case FilledRect:
                currentShape = new RectFill(x, y, strokeWidth, color);
                break;
            case FilledCircle:
                currentShape = new CircleFill(x, y, strokeWidth, color);
                break;
            case Mosaic:
                // Mosaic and Blur shapes get the screen-sized bitmaps here; drawOutput swaps in
                // the full-size ones on export.
                currentShape = new BitmapStretch(x, y, strokeWidth, color);
                ((BitmapStretch) currentShape).setBitmap(mosaicBitmap);
                break;
            case Blur:
                currentShape = new BitmapTile(x, y, strokeWidth, color);
                ((BitmapTile) currentShape).setBitmap(blurBitmap);
                break;
        }
    }

    private Bitmap createMosaic(Bitmap input) {
        Bitmap mosaic = null;
        
        int height = input.getHeight();
        // Example: a height of 1080 gives ceil(1080 / 64) = 17.
        int count = (int) Math.ceil((double) height / mosaicSize);
        
        mosaic = MosaicUtils.addMosaic(input, null, count);
        
        Logger.log(logTag, "mosaicBitmap Width " + mosaic.getWidth() + " Height " + mosaic.getHeight());
        return mosaic;
    }

    private Bitmap createBlur(Bitmap input) {
        Bitmap blur = null;
        
        int width = input.getWidth();
        int height = input.getHeight();
        float blurRatio = 8;
        // An empty bitmap yields null instead of a blurred copy.
        if (width <= 0 || height <= 0)
            return blur;
        
        // Blur a downscaled copy, then scale it back up
        blurRatio = height / blurRatio > 96 ? (int) Math.ceil(height / 96) : 8;
        
        Bitmap small = BitmapUtils.scaleBitmap(input, 1f/blurRatio);
        Bitmap blurSmall = StackBlur.blur(small, 2, true);
        Logger.log(logTag, "blurBitmapSmall Width " + blurSmall.getWidth() + " Height " + blurSmall.getHeight());
        
        blur = BitmapUtils.scaleBitmap(blurSmall, blurRatio);
        Logger.log(logTag, "blurBitmap Width " + blur.getWidth() + " Height " + blur.getHeight());
        
        blurSmall.recycle();
        return blur;
    }

    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, leaving
        // color unchanged.
        this.color = Color.parseColor(color);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSize(int size) {
        strokeWidth = size;
    }

    public void setType(HorizontalShapeType type) {
        shapeType = type;
    }

    public Bitmap getBitmap() {
        // A scale of exactly 1 means background already is the image at native size and can be
        // copied; otherwise the full-size image is decoded from imagePath, which must have been
        // set.
        if (scale != 1.0f) {
            // After export the view draws only white until setBackground is called again.
            if (background != null) background.recycle();
            background = null;
            sourceBitmap = ImageUtils.decodeFull(imagePath);
            // Recomputed against the decoded image so drawOutput's 1/scale maps screen coordinates
            // to its pixels; 1080 / 4320 = 0.25 gives a factor of 4.
            scale = (float) getHeight() / sourceBitmap.getHeight();
            outputBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (mosaicBitmap != null) mosaicBitmap.recycle();
            if (blurBitmap != null) blurBitmap.recycle();
            // Rebuilt at full size; drawOutput hands them to the Mosaic and Blur shapes, which
            // keep them afterwards.
            mosaicBitmap = createMosaic(outputBitmap);
            blurBitmap = createBlur(outputBitmap);
        } else {
            outputBitmap = background.copy(Bitmap.Config.ARGB_8888, true);
        }
        Logger.log(logTag, "DoodleOutBitmap Width " + outputBitmap.getWidth() + " Height " + outputBitmap.getHeight());

        Canvas c = new Canvas(outputBitmap);
        drawOutput(c);

        return outputBitmap;
    }

    public void drawOutput(Canvas c) {
        float scale = 1 / this.scale;
        for (Stroke s : shapes) {
            if (s instanceof BitmapStretch) {
                ((BitmapStretch) s).setBitmap(mosaicBitmap);
            }
            if (s instanceof BitmapTile) {
                ((BitmapTile) s).setBitmap(blurBitmap);
            }
            // Undo the on-screen scrolling before drawing at full resolution
            s.translate(-scrollOffset, 0);
            // Example: a shape at screen x 200 after a 300 px left pan (scrollOffset -300) moves
            // to 500 in image coordinates, then is drawn at 1000 with a factor of 2.
            s.draw(c, scale);
            // translate changes the stored shape, so it is moved back for the screen and the next
            // export.
            s.translate(scrollOffset, 0);
        }
        c.drawBitmap(outputBitmap, 0, 0, paint);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setEditModeEnabled(boolean editing) {
        editMode = editing;
    }

    public boolean undo() {
        // Returns false when there is nothing to undo, including before the surface has created
        // shapes.
        boolean result = false;
        if (shapes != null && shapes.size() > 0) {
            shapes.remove(shapes.size() - 1);

            // The whole surface is repainted from the background, because the removed shape's
            // pixels are still on it.
            Canvas c = holder.lockCanvas();
            drawBackground(c);
            for (Stroke s : shapes) {
                s.draw(c);
            }
            holder.unlockCanvasAndPost(c);

            result = true;
        }
        return result;
    }

    /**
     * Afterwards drawBackground paints only white, and a bitmap earlier returned by getBitmap is
     * recycled as well.
     */
    public void recycleBitmaps() {
        if (background != null) {
            background.recycle();
            background = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (mosaicBitmap != null) {
            mosaicBitmap.recycle();
            mosaicBitmap = null;
        }
        if (blurBitmap != null) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
    }
}
