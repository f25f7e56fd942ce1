/*
 * Exercises ImageUtils' temp image, result saving, file deletion and scaled decoding, and
 * MosaicUtils' pixelation, against the Robolectric application and a temporary folder.
 */
package bos.consoar.imagestitch.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import bos.consoar.imagestitch.TestImages;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The quality is stored as a String, in the same preferences file SettingsActivity writes.
     */
    private void setQuality(String quality) {
        context.getSharedPreferences("bos.consoar.imagestitch_preferences", Context.MODE_PRIVATE).edit()
                .putString("other_output_image_quality", quality).commit();
    }

    @Test
    public void theTempImageFollowsTheQualitySetting() {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // With no quality set, the temp image is written as PNG under the name temp.png.
        assertTrue(ImageUtils.saveTempImage(context, bitmap).endsWith("temp.png"));
        assertEquals("image/png", ImageUtils.readBounds(ImageUtils.getTempImagePath(context)).outMimeType);

        setQuality("1");
        // With quality "1" the same temp path now holds JPEG data, so the path does not change
        // with the format.
        String jpeg = ImageUtils.saveTempImage(context, bitmap);
        assertEquals(ImageUtils.getTempImagePath(context), jpeg);
        assertEquals("image/jpeg", ImageUtils.readBounds(jpeg).outMimeType);
        assertTrue(ImageUtils.deleteTempImage(context));
        assertFalse(new File(jpeg).exists());
        // The file is already gone, so a second delete reports false.
        assertFalse(ImageUtils.deleteTempImage(context));
    }

    @Test
    public void savingWithNoTempImageFailsAndWritesNothing() {
        File out = new File(folder.getRoot(), "out");
        // Clears any temp image that earlier work in this application may have left.
        ImageUtils.deleteTempImage(context);

        assertNull(ImageUtils.saveResultImage(context, out.getPath()));
        assertEquals(0, out.listFiles().length);
    }

    @Test
    public void deletingAMissingImageReportsFalse() {
        assertFalse(ImageUtils.deleteImage(context, new File(folder.getRoot(), "gone.png").getPath()));
        // Deleting a directory path also reports false.
        assertFalse(ImageUtils.deleteImage(context, folder.getRoot().getPath()));
    }

    @Test
    public void previewsAreNeverScaledUp() throws Exception {
        File small = TestImages.png(folder.getRoot(), "small.png", 100, 400, (x, y) -> 0xFF00FF00);

        // The image's sides, 100 and 400, are already within both limits, so it must come back at
        // its own size.
        Bitmap preview = ImageUtils.decodeScaledWithin(small.getPath(), 240, 4096);

        assertEquals(100, preview.getWidth());
        assertEquals(400, preview.getHeight());
    }

    @Test
    public void decodingAMissingFileGivesNull() {
        String missing = new File(folder.getRoot(), "missing.png").getPath();

        // Both decoders give null for a missing file rather than throwing.
        assertNull(ImageUtils.decodeScaledWithin(missing, 240, 4096));
        assertNull(ImageUtils.decodeScaledToHeight(missing, 7680));
    }

    @Test
    public void mosaicBlocksTakeTheirCentreColourInsideTheRectOnly() throws Exception {
        Bitmap origin = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                origin.setPixel(x, y, TestImages.noise(y, x));
            }
        }

        // Worked: a 16x16 rect with 8 px blocks makes four blocks, and each takes its centre
        // pixel. Block 0-7 takes (4, 4) and block 8-15 takes (12, 12), while (30, 30) lies outside
        // the rect and stays as it was.
        Bitmap mosaic = MosaicUtils.addMosaic(origin, new Rect(0, 0, 16, 16), 8);

        assertEquals(origin.getPixel(4, 4), mosaic.getPixel(0, 0));
        assertEquals(origin.getPixel(4, 4), mosaic.getPixel(7, 7));
        assertEquals(origin.getPixel(12, 12), mosaic.getPixel(9, 9));
        assertEquals(origin.getPixel(30, 30), mosaic.getPixel(30, 30));
        origin.recycle();
        try {
            // A recycled bitmap is rejected before the null rect matters.
            MosaicUtils.addMosaic(origin, null, 8);
            throw new AssertionError("a recycled bitmap was accepted");
        } catch (RuntimeException expected) {
            assertEquals("bad bitmap to add mosaic", expected.getMessage());
        }
    }
}
