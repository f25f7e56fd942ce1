package bos.consoar.imagestitch.support.util;

import android.os.Build;

public class ApiLevel {

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
