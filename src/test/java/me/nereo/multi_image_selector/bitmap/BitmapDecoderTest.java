/*
 * Checks BitmapDecoder.loadBitmap under Robolectric. A generated PNG must decode at full size as
 * ARGB_8888 with exact pixels. A non-image file or a missing path must give null.
 */
package me.nereo.multi_image_selector.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import bos.consoar.imagestitch.TestImages;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesTheWholeImageAtFullSize() throws Exception {
        // Opaque alpha with x in the green byte and y in the blue byte makes each pixel distinct,
        // e.g. (29, 19) gives 0xFF001D13.
        File png = TestImages.png(folder.getRoot(), "a.png", 30, 20, (x, y) -> 0xFF000000 | (x << 8) | y);

        Bitmap bitmap = BitmapDecoder.loadBitmap(png.getPath());

        assertEquals(30, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        // Reading the bottom-right pixel catches any scaling, cropping or offset during decoding.
        assertEquals(0xFF000000 | (29 << 8) | 19, bitmap.getPixel(29, 19));
    }

    @Test
    public void aFileThatIsNoImageGivesNull() throws Exception {
        File text = folder.newFile("a.png");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not an image");
        }

        assertNull(BitmapDecoder.loadBitmap(text.getPath()));
        // A path that was never created must also yield null rather than throw.
        assertNull(BitmapDecoder.loadBitmap(new File(folder.getRoot(), "missing.png").getPath()));
    }
}
