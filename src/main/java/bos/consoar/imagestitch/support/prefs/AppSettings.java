/*
 * Reads and writes the app's option values, mostly from the preferences file. Each getter supplies
 * its own default when a key is absent. Every access goes through SafePreferences, so a key
 * holding the wrong type is dropped and the default is returned instead of an exception being
 * thrown. Numeric options are kept as strings and parsed with Float.valueOf on each read, while
 * switches are plain booleans. Setters write through apply, so later reads see the new value at
 * once.
 */
package bos.consoar.imagestitch.support.prefs;

import android.content.Context;

import bos.consoar.imagestitch.support.util.AppStorage;

public class AppSettings {
    Context context;
    private SafePreferences preferences;
    private SafePreferences userDataPreferences;

    public AppSettings(Context context) {
        this.context = context;
        // Both files are opened private to the app. The context must be non-null, since the
        // output-directory default also uses it.
        preferences=SafePreferences.open(context,"bos.consoar.imagestitch_preferences",Context.MODE_PRIVATE);
        userDataPreferences=SafePreferences.open(context, "bos.consoar.imagestitch_user_data",Context.MODE_PRIVATE);
    }

    public String getOtherOutputDirectory(){
        // The default path is built on every call, even when a stored directory exists.
        String defaultDir = AppStorage.getInstance().getExternalDir(context).toString();
        return preferences.readString("other_output_directory",defaultDir);
    }

    public void setOtherOutputDirectory(String dir) {
        preferences.openEditor().putString("other_output_directory", dir).apply();
    }

    /**
     * The value is a string, so "0.85" yields 0.85f; a non-numeric string makes Float.valueOf
     * throw NumberFormatException, which is not caught here.
     */
    public float getOtherOutputImageQuality() {
        // Default: 0f
        return Float.valueOf(preferences.readString("other_output_image_quality", "0"));
    }

    public boolean isMultithreadEnabled() {
        return preferences.readBoolean("other_multithread_enabled", false);
    }

    /**
     * 功能：是否开启剪切状态栏
     *
     * @return true：开启   false:关闭       默认：false
     */
    public boolean isCutStatusBarEnabled() {
        return preferences.readBoolean("other_cutstatusbar_enabled", false);
    }

    /**
     * 功能：是否开启剪切虚拟键盘
     *
     * @return true：开启   false:关闭       默认：false
     */
    public boolean isCutNavigationBarEnabled() {
        return preferences.readBoolean("other_cutnavigationbar_enabled", false);
    }

    /**
     * 功能：是否开启剪切状态栏和虚拟键盘
     *
     * @return true：开启   false:关闭       默认：false
     */
    public boolean isSimpleStitchCutStatusBarAndNavigationBarEnabled() {
        return preferences.readBoolean("other_simplestitch_cutstatusbarandnavigationbar_enabled", false);
    }

    /**
     * 功能：是否开启合图后删除原图
     *
     * @return true：开启   false:关闭       默认：false
     */
    public boolean isDeleteOriginalImageEnabled() {
        return preferences.readBoolean("other_delete_original_image_enabled", false);
    }

    public boolean isFloatWindowEnabled() {
        return preferences.readBoolean("other_floatwindow_enabled", false);
    }

    /**
     * Passing null unboxes inside putBoolean and throws NullPointerException.
     */
    public void setFloatWindowEnabled(Boolean value){
        preferences.openEditor().putBoolean("other_floatwindow_enabled", value).apply();
    }

    /**
     * 功能:得到滚动截图时的滚动高度
     *
     * @return ScrollHeight
     */
    public float getScrollshotScrollHeight() {
        // Default: 0.5f
        return Float.valueOf(preferences.readString("other_scrollshot_scroll_height", "0.5"));
    }

    /**
     * 功能:每一步滚动时间
     *
     * @return 每步等待的时间
     */
    public float getScrollshotScrollTime() {
        // Default: 2500f
        return Float.valueOf(preferences.readString("other_scrollshot_scroll_time", "2500"));
    }
}
