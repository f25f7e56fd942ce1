package bos.consoar.imagestitch.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap file and pixel helpers. Crop and scale always return a new mutable bitmap, so callers may
 * recycle either one.
 */
public class BitmapUtils {
    private static final String TAG = Logger.makeTag(BitmapUtils.class);

    public static boolean saveAsPng(File file, Bitmap bitmap) {
        return save(file, bitmap, Bitmap.CompressFormat.PNG);
    }

    public static boolean saveAsJpeg(File file, Bitmap bitmap) {
        return save(file, bitmap, Bitmap.CompressFormat.JPEG);
    }

    private static boolean save(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Logger.log(TAG, "save failed " + e);
            return false;
        }
    }

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for; 0 when there is
     * none or it cannot be read.
     */
    public static int readRotationDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The file's bounds as the image is shown: a 90 or 270 degree rotation tag swaps the sides.
     */
    public static BitmapFactory.Options readTurnedBounds(String path) {
        BitmapFactory.Options bounds = ImageUtils.readBounds(path);
        int degree = readRotationDegree(path);
        if (degree == 90 || degree == 270) {
            int width = bounds.outWidth;
            bounds.outWidth = bounds.outHeight;
            bounds.outHeight = width;
        }
        return bounds;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Bitmap result = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, rect, new Rect(0, 0, rect.width(), rect.height()), null);
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Both sides times ratio, rounded, and at least one pixel.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float ratio) {
        return scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)));
    }
}
