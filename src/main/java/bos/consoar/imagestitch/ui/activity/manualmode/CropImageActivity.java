/*
 * Lets the user adjust the vertical crop of one image from the stitch list, shown with the image
 * that precedes it. loadImages reads three values from the launching intent: the image path, its
 * crop rect and the previous image's crop rect. It decodes display-sized bitmaps for the view and
 * full-size ones for pixel matching, and hands both to CropImageView. The menu switches the view
 * between free resizing and the top or bottom pixel modes, which exclude each other. Save returns
 * the path and the view's crop rect as the activity result.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import java.util.List;

public class CropImageActivity extends BaseActivity {
    private static final String logTag = Logger.makeTag(CropImageActivity.class);

    private CropImageView cropImageView;
    private String imageUri;
    /**
     * Crop rect received from the intent, in the pixels of the turned source file; null makes the
     * view start with the whole image selected.
     */
    private Rect cropRect;
    /**
     * Crop of the previous image; it sizes the overlaid preview, and its bottom row is the
     * reference line for pixel matching.
     */
    private Rect preCropRect;
    private Bitmap currentBitmap; //bitmap to be modified
    private Bitmap preBitmap = null; //bitmap preceding currentBitmap
    /**
     * Position of this image in the application's list; it stays 0 when no path matches, which the
     * loader treats as having no previous image.
     */
    private int currentIndex;
    private boolean topPixelMode;
    private boolean bottomPixelMode;

    /**
     * Gates the pixel-mode menu items; it is set at the end of loadImages even when loading
     * failed.
     */
    private boolean initialized;
    private BitmapCache bitmapCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        loadImages();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_manual_crop;
    }

    @Override
    protected int getTitleResource() {
        return R.string.crop_image;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare, so invalidateOptionsMenu is enough to
        // swap each pixel-mode item between its enter and exit title.
        menu.clear();

        menu.add(0, 3, 0, getString(R.string.save))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(initialized){
            if(!topPixelMode) {
                menu.add(0, 4, 0, getString(R.string.top_pixel_mode))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 4, 0, getString(R.string.top_pixel_mode_exit))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if(!bottomPixelMode) {
                menu.add(0, 5, 0, getString(R.string.bottom_pixel_mode))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 5, 0, getString(R.string.bottom_pixel_mode_exit))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 3: {
                // The overlay's crop rect in bitmap coordinates is what the caller receives,
                // together with the unchanged path.
                Rect cropRect = cropImageView.getOriginalCropRect();
                Logger.log(logTag, "cropRect " + cropRect);

                Intent intent = new Intent();
                intent.putExtra("uri", imageUri);
                intent.putExtra("cropRect", cropRect);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case 4:
                // Only one pixel mode may be active at a time; a refused switch still reports the
                // item as handled.
                if(bottomPixelMode){
                    Toast.makeText(this, getString(R.string.please_exit_bottom_pixel_mode), Toast.LENGTH_SHORT).show();
                    return ret;
                }
                // Entering top mode zooms to scale 2 around the crop's top edge; leaving it refits
                // the crop and returns to Grow dragging.
                if(!topPixelMode) {
                    topPixelMode = true;
                    cropImageView.setMode(CropOverlay.DragMode.TopPixel);
                    cropImageView.zoomToTop();
                    invalidateOptionsMenu();
                } else {
                    topPixelMode = false;
                    cropImageView.init();
                    cropImageView.setMode(CropOverlay.DragMode.Grow);
                    invalidateOptionsMenu();
                }
                break;
            case 5:
                if(topPixelMode){
                    Toast.makeText(this, getString(R.string.please_exit_top_pixel_mode), Toast.LENGTH_SHORT).show();
                    return ret;
                }
                // Same toggle as top pixel mode, centred on the crop's bottom edge instead.
                if(!bottomPixelMode) {
                    bottomPixelMode = true;
                    cropImageView.setMode(CropOverlay.DragMode.BottomPixel);
                    cropImageView.zoomToBottom();
                    invalidateOptionsMenu();
                } else {
                    bottomPixelMode = false;
                    cropImageView.init();
                    cropImageView.setMode(CropOverlay.DragMode.Grow);
                    invalidateOptionsMenu();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        if(currentBitmap != null) currentBitmap = null;
        if(preBitmap != null) preBitmap = null;

        super.onDestroy();
    }

    private void loadImages() {
        bitmapCache = BitmapCache.getInstance();
        imageUri = getIntent().getStringExtra("uri");
        cropRect = getIntent().getParcelableExtra("cropRect");
        preCropRect = getIntent().getParcelableExtra("preBitmapCropRect");

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // None during setup keeps onDraw from painting the previous image before the crop box
        // exists; Grow is set at the end.
        cropImageView.setMode(CropOverlay.DragMode.None);

        List<ImageBox> images = AppApplication.getInstance().getImages();
        // Matches by exact path string, and the first match wins.
        for(int i=0; i<images.size(); i++){
            ImageBox currentImageBox = images.get(i);
            if(currentImageBox.getPath().equals(imageUri)){
                currentIndex = i;
                break;
            }
        }

        try {
            currentBitmap = decodeScaledBitmap(imageUri);
            String preUri = null;
            // The preceding list entry supplies the preview overlay; the first image has none, so
            // preBitmap stays null and no preview is drawn.
            if (currentIndex > 0) {
                ImageBox preBitmapBox = images.get(currentIndex - 1);
                preUri = preBitmapBox.getPath();
                preBitmap = decodeCroppedBitmap(preUri);
            }

            if (currentBitmap == null) {
                Toast.makeText(this, getString(R.string.cant_found_image), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                applyBitmaps(preBitmap, currentBitmap, cropRect);

                if (preUri != null) {
                    // Pixel matching uses the full-size cached bitmaps rather than the scaled
                    // ones, so preCropRect.bottom indexes their rows directly; the local preBitmap
                    // here shadows the scaled field.
                    Bitmap bitmap = loadCachedBitmap(imageUri);
                    Bitmap preBitmap = loadCachedBitmap(preUri);

                    cropImageView.setPixelData(bitmap, preBitmap, preCropRect.bottom);
                } else {
                    // Null data puts the view in its no-data state, where every overlap score is
                    // 0.
                    cropImageView.setPixelData(null, null, 0);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.cant_found_image), Toast.LENGTH_SHORT).show();
            finish();
        }

        // finish() does not return, so after either failure path these two lines still run.
        initialized = true;

        cropImageView.setMode(CropOverlay.DragMode.Grow);
    }

    private void applyBitmaps(final Bitmap preBitmap, final Bitmap bitmap, Rect r) {
        cropImageView.setImages(preBitmap, bitmap, imageUri, r);
    }

    /**
     * Scales the image to half the display width and keeps the aspect ratio of the turned image.
     * For example, a 1080 display and a 1080x1920 file give 540x960. Any exception returns null.
     */
    public Bitmap decodeScaledBitmap(String uri){
        Bitmap ret = null;
        try {
            // Reads only the width and height from the file, turned as the bitmap is; no pixels
            // are decoded here.
            BitmapFactory.Options options = BitmapUtils.readTurnedBounds(uri);

            int w = options.outWidth;
            int h = options.outHeight;
            int scaleWidth = AppApplication.getInstance().getDisplayWidth()/2;

            // The cached bitmap is full size and already rotated; only the width and height read
            // above decide the output size.
            Bitmap bitmap = loadCachedBitmap(uri);

            float scaleHeight = ((float)scaleWidth/w)*h;
            ret = BitmapUtils.scaleBitmap(bitmap, scaleWidth, (int)scaleHeight);
        } catch (Exception e) { }
        return ret;
    }

    public Bitmap decodeCroppedBitmap(String uri){
        Bitmap ret = null;
        try {
            // The output keeps the crop's aspect ratio at half the display width; for a 1080
            // display and a 1080x600 crop the result is 540x300.
            int width = preCropRect.width();
            int height = preCropRect.height();
            int scaleWidth = AppApplication.getInstance().getDisplayWidth()/2;

            Bitmap bitmap = loadCachedBitmap(uri);
            Bitmap croppedBitmap = BitmapUtils.cropBitmap(bitmap, preCropRect);

            float scaleHeight = ((float)scaleWidth/width)*height;
            ret = BitmapUtils.scaleBitmap(croppedBitmap, scaleWidth, (int)scaleHeight);
            croppedBitmap.recycle(); //释放资源
        } catch (Exception e) { }
        return ret;
    }

    private Bitmap loadCachedBitmap(String path){
        // A hit returns the stored bitmap; a miss decodes the full file, rotates it by the degree
        // read from the file and caches the rotated result, so later callers never rotate again.
        Bitmap bitmap = bitmapCache.getBitmap(path);
        if(bitmap == null) {
            bitmap = ImageUtils.decodeFull(path);
            int degree = BitmapUtils.readRotationDegree(path);
            if(degree != 0) bitmap = BitmapUtils.rotateBitmap(bitmap, degree);
            bitmapCache.putBitmap(path, bitmap);
        }
        return bitmap;
    }
}
