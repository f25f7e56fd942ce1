package bos.consoar.imagestitch.support.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Display unit conversions and the system bar heights.
 */
public class DisplayUtils {

    public static int dpToPixels(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    /**
     * A dimension of the platform's own resources in pixels, 0 when the platform has none.
     */
    private static int systemDimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
