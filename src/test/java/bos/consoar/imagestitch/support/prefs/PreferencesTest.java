/*
 * Checks that UserDataStore and AppSettings return their defaults when nothing usable is stored,
 * and that values set through them read back. The first test stores values under the wrong types
 * directly in the user data file, then reads them through the store.
 */
package bos.consoar.imagestitch.support.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aValueStoredUnderAnotherTypeReadsAsTheDefaultAndIsRemoved() {
        SharedPreferences userData = context.getSharedPreferences("bos.consoar.imagestitch_user_data", Context.MODE_PRIVATE);
        // Shadow height is stored as a String and the slow tolerance as an int, both types the
        // store does not read them as.
        userData.edit().putString("userdata_shadowheight", "12").putInt("userdata_toleranceslow", 1).commit();
        UserDataStore store = new UserDataStore(context);

        assertEquals(6, store.getShadowHeight());
        assertEquals(0.05f, store.getToleranceSlow(), 0f);
        // Reading a mistyped entry also removes it from the file, not only falling back to the
        // default.
        assertFalse(userData.contains("userdata_shadowheight"));
        assertFalse(userData.contains("userdata_toleranceslow"));

        // Once the mistyped entry is gone, a correctly typed write reads back normally.
        store.setShadowHeight(12);
        assertEquals(12, store.getShadowHeight());
    }

    @Test
    public void theOutputFolderDefaultsToImageStitchOnExternalStorage() {
        AppSettings settings = new AppSettings(context);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ImageStitch").toString(),
                settings.getOtherOutputDirectory());

        settings.setOtherOutputDirectory("/sdcard/Pictures");
        assertEquals("/sdcard/Pictures", settings.getOtherOutputDirectory());
        // With no quality stored, the setting reads as 0.
        assertEquals(0f, settings.getOtherOutputImageQuality(), 0f);
    }
}
