/*
 * Each test picks generated images through MainActivity's menu, runs one stitch mode through
 * TestImages.stitch, and checks the temp result image pixel by pixel against what the inputs
 * imply. Screenshots share a fixed header and footer around rows of noise, so each page row is
 * recognisable by its noise and a scroll of n shifts the page by n rows.
 */
package bos.consoar.imagestitch.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.TestImages;
import bos.consoar.imagestitch.support.prefs.UserDataStore;
import bos.consoar.imagestitch.ui.activity.MainActivity;
import bos.consoar.imagestitch.ui.activity.ResultActivity;

/**
 * The four automatic stitch modes, each started from MainActivity's menu. Status bar 24 px and
 * navigation bar 48 px under Robolectric's default display.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchModesTest {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 200;
    /**
     * Rows 0-29 of every screenshot are header, rows 180-199 footer, leaving 150 page rows
     * between.
     */
    private static final int HEADER = 30;
    private static final int FOOTER = 20;
    private static final int HEADER_COLOR = 0xFF3F51B5;
    private static final int FOOTER_COLOR = 0xFF888888;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void start() {
        // A fresh activity for each test; setup() takes it through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A phone screenshot of a long page scrolled down by scroll rows: header, page, footer.
     */
    private File screenshot(String name, final int scroll) throws Exception {
        // Row y of a shot scrolled by s shows page row s + y - HEADER, so shots at 0, 60 and 120
        // each overlap the next by 90 page rows.
        return TestImages.png(folder.getRoot(), name, WIDTH, HEIGHT, (x, y) ->
                y < HEADER ? HEADER_COLOR : y >= HEIGHT - FOOTER ? FOOTER_COLOR : TestImages.noise(scroll + y - HEADER, x));
    }

    private void autoStitchGivesHeaderPageOnceAndFooter() throws Exception {
        TestImages.pick(activity, screenshot("s0.png", 0), screenshot("s1.png", 60), screenshot("s2.png", 120));

        Intent result = TestImages.stitch(activity, R.id.action_stitch_auto);

        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        Bitmap out = TestImages.stitched();
        // The last shot ends at page row 120 + 150 - 1 = 269, so the page has 270 rows and the
        // output is 30 + 270 + 20 = 320 tall.
        int page = 120 + HEIGHT - HEADER - FOOTER;
        assertEquals(WIDTH, out.getWidth());
        assertEquals(HEADER + page + FOOTER, out.getHeight());
        for (int y = 0; y < out.getHeight(); y++) {
            // Every seventh column is sampled to keep the check short while still covering the
            // full width.
            for (int x = 0; x < WIDTH; x += 7) {
                int expected = y < HEADER ? HEADER_COLOR : y >= HEADER + page ? FOOTER_COLOR : TestImages.noise(y - HEADER, x);
                assertEquals("row " + y + " col " + x, expected, out.getPixel(x, y));
            }
        }
    }

    @Test
    public void autoStitch() throws Exception {
        autoStitchGivesHeaderPageOnceAndFooter();
    }

    @Test
    public void autoStitchMultithreaded() throws Exception {
        // Written to the same preferences file SettingsActivity uses; commit() writes
        // synchronously, so the value is there before the stitch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("bos.consoar.imagestitch_preferences", 0)
                .edit().putBoolean("other_multithread_enabled", true).commit();
        autoStitchGivesHeaderPageOnceAndFooter();
    }

    @Test
    public void autoStitchTrimmingTheEarlierImageGivesTheSamePage() throws Exception {
        // With stitch mode 1 stored, the output must match the default mode's header, page and
        // footer exactly.
        new UserDataStore(RuntimeEnvironment.getApplication()).setStitchMode(1);
        autoStitchGivesHeaderPageOnceAndFooter();
    }

    @Test
    public void autoStitchCutsTheFirstStatusBarAndTheLastNavigationBar() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("bos.consoar.imagestitch_preferences", 0).edit()
                .putBoolean("other_cutstatusbar_enabled", true).putBoolean("other_cutnavigationbar_enabled", true).commit();
        TestImages.pick(activity, screenshot("s0.png", 0), screenshot("s1.png", 60), screenshot("s2.png", 120));

        assertNotNull(TestImages.stitch(activity, R.id.action_stitch_auto));

        Bitmap out = TestImages.stitched();
        // The full 320 rows lose 24 status bar rows from the first shot's top and 48 navigation
        // bar rows from the last shot's bottom: 320 - 72 = 248.
        assertEquals(HEADER + 270 + FOOTER - 24 - 48, out.getHeight());
        // After the 24-row cut, the header occupies rows 0-5, so row 5 must still be header
        // colour.
        assertEquals(HEADER_COLOR, out.getPixel(0, HEADER - 24 - 1));
        // Page row 0 starts at output row 6, and noise is expected down to the last row. The
        // 48-row cut therefore removes the 20 footer rows and the last 28 page rows.
        for (int y = HEADER - 24; y < out.getHeight(); y++) {
            assertEquals("row " + y, TestImages.noise(y - (HEADER - 24), 9), out.getPixel(9, y));
        }
    }

    @Test
    public void autoStitchRefusesTheSameScreenTwice() throws Exception {
        // Two shots of one screen that differ in a single row leave nothing between header and footer.
        File a = screenshot("a.png", 0);
        // Same as a at scroll 0 except row 100, which is white.
        File b = TestImages.png(folder.getRoot(), "b.png", WIDTH, HEIGHT, (x, y) ->
                y == 100 ? 0xFFFFFFFF : y < HEADER ? HEADER_COLOR : y >= HEIGHT - FOOTER ? FOOTER_COLOR : TestImages.noise(y - HEADER, x));
        TestImages.pick(activity, a, b);

        // Null means no result screen was started; the toast gives the reason instead.
        assertNull(TestImages.stitch(activity, R.id.action_stitch_auto));
        assertEquals(activity.getString(R.string.cant_stitch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subtitleStitchOfPlainFramesStillGivesAResult() throws Exception {
        // Every row of a plain frame matches its mirror row, so the whole frame reads as border.
        TestImages.pick(activity, TestImages.png(folder.getRoot(), "a.png", 120, 120, (x, y) -> 0xFFFFFFFF),
                TestImages.png(folder.getRoot(), "b.png", 120, 120, (x, y) -> 0xFFFFFFFF));

        // For the plain frames, the test asks only that a result exists and that its first pixel
        // is white.
        assertNotNull(TestImages.stitch(activity, R.id.action_stitch_subtitle));
        assertEquals(0xFFFFFFFF, TestImages.stitched().getPixel(0, 0));
    }

    @Test
    public void stitchingOneImageStartsNothing() throws Exception {
        TestImages.pick(activity, screenshot("a.png", 0));

        // The vertical mode is used here, and even it refuses a single image.
        assertNull(TestImages.stitch(activity, R.id.action_stitch_vertical));
        assertEquals(activity.getString(R.string.need_two_images), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A red 100x80 image, then a green 60x90 one.
     */
    private void pickRedAndNarrowerTallerGreen() throws Exception {
        TestImages.pick(activity, TestImages.png(folder.getRoot(), "a.png", 100, 80, (x, y) -> 0xFFFF0000),
                TestImages.png(folder.getRoot(), "b.png", 60, 90, (x, y) -> 0xFF00FF00));
    }

    @Test
    public void verticalStitchStacksAtTheWidestWidth() throws Exception {
        pickRedAndNarrowerTallerGreen();

        assertNotNull(TestImages.stitch(activity, R.id.action_stitch_vertical));

        Bitmap out = TestImages.stitched();
        // Worked: width is the wider image's 100, and height is 80 + 90 = 170.
        assertEquals(100, out.getWidth());
        assertEquals(170, out.getHeight());
        assertEquals(0xFFFF0000, out.getPixel(99, 79));
        assertEquals(0xFF00FF00, out.getPixel(59, 80));
        // Column 60 lies past the green image's 60 px width, so nothing is drawn there and the
        // pixel stays transparent 0.
        assertEquals(0, out.getPixel(60, 80));
    }

    @Test
    public void verticalStitchTurnsAnImageItsExifSaysIsRotated() throws Exception {
        // The 40x60 photo, once turned, is 60 wide and 40 tall.
        File jpeg = TestImages.turnedPhoto(folder.getRoot(), 40, 60);
        TestImages.pick(activity, jpeg, TestImages.png(folder.getRoot(), "b.png", 60, 10, (x, y) -> 0xFF00FF00));

        assertNotNull(TestImages.stitch(activity, R.id.action_stitch_vertical));

        // Turned clockwise: the red top half is now on the right.
        Bitmap out = TestImages.stitched();
        // Both images are 60 wide, and the heights stack to 40 + 10.
        assertEquals(60, out.getWidth());
        assertEquals(40 + 10, out.getHeight());
        // JPEG compression shifts colours slightly, so only one channel is checked, with a
        // tolerance of 2. Column 10 is in the blue left half and column 50 in the red right half.
        assertEquals(0xFF, android.graphics.Color.blue(out.getPixel(10, 20)), 2f);
        assertEquals(0xFF, android.graphics.Color.red(out.getPixel(50, 20)), 2f);
    }

    @Test
    public void horizontalStitchPlacesSideBySide() throws Exception {
        pickRedAndNarrowerTallerGreen();

        assertNotNull(TestImages.stitch(activity, R.id.action_stitch_horizontal));

        Bitmap out = TestImages.stitched();
        // Worked: 100 + 60 = 160 wide and max(80, 90) = 90 tall.
        assertEquals(160, out.getWidth());
        assertEquals(90, out.getHeight());
        assertEquals(0xFFFF0000, out.getPixel(99, 79));
        // Below the red image's 80 rows at column 99 nothing is drawn.
        assertEquals(0, out.getPixel(99, 80));
        // The green image starts at x = 100, right after the red one's 100 columns.
        assertEquals(0xFF00FF00, out.getPixel(100, 89));
    }

    @Test
    public void subtitleStitchAddsTheBottomStripOfEachLaterFrame() throws Exception {
        // Letterboxed movie frames: 10 black rows above and below 100 rows of picture.
        File[] frames = new File[3];
        for (int i = 0; i < 3; i++) {
            final int frame = i;
            // Adding frame * 1000 to the row makes each frame's noise different from every other
            // frame's.
            frames[i] = TestImages.png(folder.getRoot(), "f" + i + ".png", 120, 120, (x, y) ->
                    y < 10 || y >= 110 ? 0xFF000000 : TestImages.noise(frame * 1000 + y, x));
        }
        TestImages.pick(activity, frames);

        assertNotNull(TestImages.stitch(activity, R.id.action_stitch_subtitle));

        // The default movie area is 3/30 of the picture: 10 rows from the bottom of each later frame.
        Bitmap out = TestImages.stitched();
        assertEquals(120, out.getWidth());
        // The first frame gives its 100 picture rows without the black bars, and each later frame
        // adds 10 rows.
        assertEquals(100 + 10 + 10, out.getHeight());
        for (int y = 0; y < out.getHeight(); y++) {
            int frame = y < 100 ? 0 : y < 110 ? 1 : 2;
            // Worked: y = 105 maps to frame 1 row 105 - 100 + 100 = 105, and y = 115 to frame 2
            // row 105, so each later strip is picture rows 100-109. For y < 100 the source row is
            // y + 10, skipping the top bar.
            int sourceRow = y < 100 ? y + 10 : y - (frame == 1 ? 100 : 110) + 100;
            assertEquals("row " + y, TestImages.noise(frame * 1000 + sourceRow, 5), out.getPixel(5, y));
        }
    }
}
