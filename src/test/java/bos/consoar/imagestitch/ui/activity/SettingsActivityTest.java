/*
 * Ticks three bar-cutting preferences by clicking their rows on the settings screen. It then
 * stitches two synthetic 50x200 screenshots vertically and checks that the status and navigation
 * bars are cut from both. The settings are read by the later stitch, which shows the settings
 * screen and the stitch share them.
 */
package bos.consoar.imagestitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.TestImages;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void barCutsTickedOnTheSettingsScreenApplyToTheNextVerticalStitch() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        for (String key : new String[]{"other_cutstatusbar_enabled", "other_cutnavigationbar_enabled",
                "other_simplestitch_cutstatusbarandnavigationbar_enabled"}) {
            // This scans adapter positions until it finds the preference with this key, so the
            // test does not depend on layout order.
            int position = 0;
            while (!key.equals(((android.preference.Preference) list.getItemAtPosition(position)).getKey())) {
                position++;
            }
            // The item click goes through the list's own click handling, the way a tap would, and
            // toggles the preference.
            shadowOf(list).performItemClick(position);
        }

        // Status bar 24 rows, content, navigation bar 48 rows.
        TestImages.Painter screen = (x, y) -> y < 24 ? 0xFF000000 : y >= 152 ? 0xFFFFFFFF : 0xFF000000 | y;
        // Rows 0–23 are black and rows 152–199 white (48 rows). Each content row 24–151 stores its
        // row number in the blue channel, so every output row reveals its source row.
        File a = TestImages.png(folder.getRoot(), "a.png", 50, 200, screen);
        File b = TestImages.png(folder.getRoot(), "b.png", 50, 200, screen);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestImages.pick(main, a, b);
        TestImages.stitch(main, R.id.action_stitch_vertical);

        Bitmap out = TestImages.stitched();
        // Each image keeps 200 − 24 − 48 = 128 rows, so two images give 256.
        assertEquals(2 * 128, out.getHeight());
        for (int y = 0; y < out.getHeight(); y++) {
            // Output row y must come from source row 24 + y % 128. For example, y = 130 is row 26
            // of b, which shows that both bars are cut from each image, including at the seam.
            assertEquals("row " + y, 0xFF000000 | (24 + y % 128), out.getPixel(10, y));
        }
    }
}
