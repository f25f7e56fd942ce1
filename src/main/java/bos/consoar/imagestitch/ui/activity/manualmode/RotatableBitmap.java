/*
 * Holds a bitmap and a rotation in degrees, and gives the size and matrix for showing it turned.
 * `buildMatrix` moves the bitmap centre to the origin, rotates it, then shifts it by half the
 * rotated size. The turned image therefore starts at (0,0). For a 400×200 bitmap at 90 degrees,
 * `getDisplayWidth` is 200 and `getDisplayHeight` is 400.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import bos.consoar.imagestitch.support.util.Logger;

public class RotatableBitmap {


    private static final String TAG = Logger.makeTag(RotatableBitmap.class);
    private Bitmap bitmap;
    private int rotation; // rotation of zero is upright

    public RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public void setRotation(int degrees) {
        rotation = degrees;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Matrix buildMatrix() {
        Matrix m = new Matrix();
        if (rotation != 0) {
            m.preTranslate(-(bitmap.getWidth() / 2),
                    -(bitmap.getHeight() / 2));
            m.postRotate(rotation);
            m.postTranslate(getDisplayWidth() / 2,
                    getDisplayHeight() / 2);
        }
        return m;
    }

    /**
     * Integer division drops the remainder, so 90, 270 and −90 give true, while 180 and 45 give
     * false, and 135 gives true.
     */
    public boolean isQuarterTurn() {
        return (((rotation / 90) % 2) != 0);
    }

    public int getDisplayHeight() {
        return (isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight());
    }

    public int getDisplayWidth() {
        return (isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth());
    }
}
