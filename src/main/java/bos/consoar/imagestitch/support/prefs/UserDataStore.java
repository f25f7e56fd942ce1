/*
 * Persists the user's working choices and first-run markers in the user-data file, reading them
 * through SafePreferences with fixed defaults. Each getter and setter pair shares one key string,
 * so renaming the key in only one of them makes the getter fall back to its default. Setters write
 * with apply, so a value can be read right after it is set.
 */
package bos.consoar.imagestitch.support.prefs;

import android.content.Context;

public class UserDataStore {
    private SafePreferences preferences;
    private SafePreferences userData;

    public UserDataStore(Context context) {
        preferences = SafePreferences.open(context, "bos.consoar.imagestitch_preferences", Context.MODE_PRIVATE);
        userData = SafePreferences.open(context, "bos.consoar.imagestitch_user_data", Context.MODE_PRIVATE);
    }


    public boolean isFirstRunApp() {
        // Defaults to true, so it reads true until setFirstRunApp(false) is stored.
        return userData.readBoolean("userdata_first_run_app", true);
    }

    public void setFirstRunApp(boolean firstRunApp) {
        userData.openEditor().putBoolean("userdata_first_run_app", firstRunApp).apply();
    }

    public boolean isFirstRunManualMode() {
        return userData.readBoolean("userdata_first_run_manual_mode", true);
    }

    public void setFirstRunManualMode(boolean firstRunManualMode) {
        userData.openEditor().putBoolean("userdata_first_run_manual_mode", firstRunManualMode).apply();
    }

    /**
     * 功能:得到合图的阈值
     *
     * @return OutputFileTolerance
     */
    public float getToleranceSlow() {
        // Reads a float; if the key was stored as another type, for example an int, the key is
        // deleted and 0.05f returned.
        return userData.readFloat("userdata_toleranceslow", 0.05f);
    }

    public void setToleranceSlow(float value) {
        userData.openEditor().putFloat("userdata_toleranceslow", value).apply();
    }

    public float getToleranceFast() {
        // Same pattern as the slow tolerance but with a default of 4000f; the two values are
        // stored under separate keys.
        return userData.readFloat("userdata_tolerancefast", 4000f);
    }

    public void setToleranceFast(float value) {
        userData.openEditor().putFloat("userdata_tolerancefast", value).apply();
    }


    /**
     * 功能:得到合图阴影的高度
     *
     * @return OutputFileShadowHeight
     */
    public int getShadowHeight() {
        // Defaults to 6 when unset or stored with a mismatched type.
        return userData.readInt("userdata_shadowheight", 6);
    }


    public void setShadowHeight(int value) {
        userData.openEditor().putInt("userdata_shadowheight", value).apply();
    }

    public int getMovieArea() {
        return userData.readInt("userdata_moviearea", 3);
    }

    public void setMovieArea(int value) {
        userData.openEditor().putInt("userdata_moviearea", value).apply();
    }

    // 合图模式
    public int getStitchMode() {
        // Defaults to 0 when unset, unlike the status-bar and link modes, which default to 1.
        return userData.readInt("userdata_stitchmode", 0);
    }

    public void setStitchMode(int value) {
        userData.openEditor().putInt("userdata_stitchmode", value).apply();
    }

    public int getStatusBarMode() {
        return userData.readInt("userdata_statusbarmode", 1);
    }

    public void setStatusBarMode(int value) {
        userData.openEditor().putInt("userdata_statusbarmode", value).apply();
    }

    public int getImageLinkMode() {
        return userData.readInt("userdata_imagelinkmode", 1);
    }

    public void setImageLinkMode(int value) {
        userData.openEditor().putInt("userdata_imagelinkmode", value).apply();
    }
}
