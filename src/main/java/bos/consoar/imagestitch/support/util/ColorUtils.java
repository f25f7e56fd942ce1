package bos.consoar.imagestitch.support.util;

import android.graphics.Color;

/**
 * Distances between two colours, alpha ignored.
 */
public class ColorUtils {

    /**
     * |dR| + |dG| + |dB|, from 0 to 765.
     */
    public static int colorDiffInt(int color1, int color2) {
        return Math.abs(Color.red(color1) - Color.red(color2))
                + Math.abs(Color.green(color1) - Color.green(color2))
                + Math.abs(Color.blue(color1) - Color.blue(color2));
    }

    /**
     * colorDiffInt scaled to 0..1.
     */
    public static double colorDifference(int color1, int color2) {
        return colorDiffInt(color1, color2) / 765.0;
    }
}
