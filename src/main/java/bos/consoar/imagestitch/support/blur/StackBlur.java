package bos.consoar.imagestitch.support.blur;

import android.graphics.Bitmap;

/**
 * Stack blur: each channel is averaged over 2 * radius + 1 neighbours with triangular weights
 * (radius + 1 at the centre, 1 at the ends), first along rows, then along columns. Edge pixels
 * are repeated past the border.
 */
public class StackBlur {

    /**
     * Blurs into the given bitmap when canReuseInBitmap is true and it is mutable, otherwise into
     * a mutable copy. A radius below 1 returns the bitmap unchanged.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        pass(pixels, temp, w, h, 1, w, radius);
        pass(temp, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs lines of length len. Neighbours along a line are step apart, and consecutive lines
     * start lineStep apart.
     */
    private static void pass(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        int divisor = (radius + 1) * (radius + 1);
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int p = in[base + Math.min(len - 1, Math.max(0, i + k)) * step];
                    int weight = radius + 1 - Math.abs(k);
                    a += (p >>> 24) * weight;
                    r += ((p >> 16) & 0xff) * weight;
                    g += ((p >> 8) & 0xff) * weight;
                    b += (p & 0xff) * weight;
                }
                out[base + i * step] = (a / divisor) << 24 | (r / divisor) << 16 | (g / divisor) << 8 | (b / divisor);
            }
        }
    }
}
