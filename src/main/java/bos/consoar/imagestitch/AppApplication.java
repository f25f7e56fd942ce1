/*
 * Holds the process-wide state shared by the app's screens: the image list, a MediaProjection, one
 * current Bitmap, capture and preview flags, and display metrics measured once at startup.
 * onCreate installs the crash handler, publishes the static instance and application context, then
 * reads the display size, so getInstance and getAppContext return null until onCreate has run. The
 * stored Bitmap is owned here: setBitmap recycles the old one before keeping the new one.
 */
package bos.consoar.imagestitch;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.CrashHandler;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.List;

public final class AppApplication extends Application
{
    private static final String TAG = Logger.makeTag(AppApplication.class);

    /**
     * Static so classes without a Context, such as the adapters, can reach the shared state
     * through getInstance.
     */
    private static AppApplication instance = null;

    private List<ImageBox> images;
    private MediaProjection mediaProjection;
    private Bitmap bitmap;
    private static Context appContext;
    private int displayWidth;
    private int displayHeight;
    private int displayDensityDpi;
    private float displayDensity;
    private boolean initialized = false;
    private boolean capturing;
    private boolean previewing;

    public MediaProjection getMediaProjection()
    {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection)
    {
        this.mediaProjection = mediaProjection;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    /**
     * Any bitmap held before is recycled, so callers must stop using it after handing in a new one
     * and must not pass the bitmap already stored, which would be recycled and then kept.
     */
    public void setBitmap(Bitmap bitmap)
    {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bitmap;
    }

    public static AppApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Installed first so it is in place before the rest of startup runs.
        CrashHandler.getInstance().init(this);
        instance = this;
        appContext = getApplicationContext();
        initDisplayMetrics();
    }


    /**
     * Always the shorter screen side in pixels; ManualAdapter halves it to size thumbnails.
     */
    public int getDisplayWidth()
    {
        return displayWidth;
    }

    /**
     * For example, a landscape reading of 1920x1080 is stored as width 1080 and height 1920;
     * density and dpi come from a second metrics read of the same default display.
     */
    private void initDisplayMetrics()
    {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;

        // Always store the portrait orientation: width is the shorter side
        if (displayWidth > displayHeight) {
            displayWidth = metrics.heightPixels;
            displayHeight = metrics.widthPixels;
        }
        DisplayMetrics dm = new DisplayMetrics();
        defaultDisplay.getMetrics(dm);

        displayDensity = dm.density;
        displayDensityDpi = dm.densityDpi;
        Logger.log(TAG, "Display Width: " + displayWidth);
        Logger.log(TAG, "Display Height: " + displayHeight);
        Logger.log(TAG, "Display Density: " + displayDensityDpi);
    }

    public List<ImageBox> getImages()
    {
        return images;
    }

    public void setImages(List<ImageBox> images)
    {
        this.images = images;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public boolean isCapturing()
    {
        return capturing;
    }

    public void setCapturing(boolean capturing)
    {
        this.capturing = capturing;
    }

    public boolean isPreviewing()
    {
        return previewing;
    }

    public void setPreviewing(boolean previewing)
    {
        this.previewing = previewing;
    }

}
