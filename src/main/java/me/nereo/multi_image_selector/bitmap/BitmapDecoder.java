/*
 * Decodes an image file at a given path into a full-size bitmap with 32-bit ARGB pixels.
 */
package me.nereo.multi_image_selector.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    private static final String TAG = BitmapDecoder.class.getSimpleName();

    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Returns null if the file can't be decoded.
        return BitmapFactory.decodeFile(path, options);
    }
}
