/*
 * Tests ResultActivity after a real vertical stitch driven from MainActivity. A 40x30 red image
 * stacked on a 40x20 blue one gives a 40x50 result. stitch() points the app's output-directory
 * preference at a temporary folder, so saved files can be listed. stitchAndShowResult() builds
 * MainActivity, picks both images, stitches and opens the result screen from the intent
 * MainActivity started. Saving is checked both as PNG and as JPEG with deletion of the originals,
 * which goes through the fake media-store provider MediaStoreRows.
 */
package bos.consoar.imagestitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.TestImages;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.support.view.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File output;
    private File a;
    private File b;
    private ActivityController<MainActivity> main;

    @Before
    public void stitch() throws Exception {
        // The folder is not created here; the save step must write into it for listFiles to find
        // anything.
        output = new File(folder.getRoot(), "out");
        a = TestImages.png(folder.getRoot(), "a.png", 40, 30, (x, y) -> 0xFFFF0000);
        b = TestImages.png(folder.getRoot(), "b.png", 40, 20, (x, y) -> 0xFF0000FF);
        // The preference is committed synchronously before any activity is built, so the stitch
        // and save read it on first use.
        RuntimeEnvironment.getApplication().getSharedPreferences("bos.consoar.imagestitch_preferences", Context.MODE_PRIVATE)
                .edit().putString("other_output_directory", output.getPath()).commit();
    }

    /**
     * The MainActivity controller is kept in main, so a test can later pause and resume the same
     * instance.
     */
    private ResultActivity stitchAndShowResult() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestImages.pick(main.get(), a, b);
        // TestImages.stitch returns the intent that MainActivity started, and it is reused as the
        // result screen's launch intent.
        Intent intent = TestImages.stitch(main.get(), R.id.action_stitch_vertical);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    @Test
    public void resultShowsThePreviewAndOpensTheFullImageZoomable() throws Exception {
        ResultActivity result = stitchAndShowResult();
        ImageView image = (ImageView) result.findViewById(R.id.result_image);
        // assertSame requires the very Bitmap instance held by AppApplication, not an equal copy.
        assertSame(AppApplication.getInstance().getBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());

        image.performClick();
        Intent preview = shadowOf(result).getNextStartedActivity();
        assertEquals(TouchImageViewActivity.class.getName(), preview.getComponent().getClassName());
        // The zoom screen receives the temp image path as its uri extra.
        assertEquals(ImageUtils.getTempImagePath(result), preview.getStringExtra("uri"));
        TouchImageViewActivity touch = Robolectric.buildActivity(TouchImageViewActivity.class, preview).setup().get();
        Bitmap shown = ((BitmapDrawable) ((TouchImageView) touch.findViewById(R.id.touchimageview)).getDrawable()).getBitmap();
        // Width 40 and height 30 + 20 = 50 show that the zoom screen holds the full stitched
        // image.
        assertEquals(40, shown.getWidth());
        assertEquals(50, shown.getHeight());
    }

    @Test
    public void saveCopiesTheResultAsPngIntoTheOutputFolder() throws Exception {
        ResultActivity result = stitchAndShowResult();
        shadowOf(result).clickMenuItem(R.id.action_save);

        File[] saved = output.listFiles();
        assertEquals(1, saved.length);
        // The name is "result-" followed by digits and dashes, with the PNG extension under
        // default settings.
        assertTrue(saved[0].getName().matches("result-[0-9-]+\\.png"));
        assertEquals(activityText(result, saved[0]), ShadowToast.getTextOfLatestToast());
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // Row 29 is the last row of the 30-tall red image and row 30 is the first blue row, so a
        // sits on top with no gap or overlap.
        assertEquals(0xFFFF0000, png.getPixel(0, 29));
        assertEquals(0xFF0000FF, png.getPixel(0, 30));
        // Without the delete preference a plain save leaves the source file in place.
        assertTrue(a.exists());
    }

    @Test
    public void saveAsJpgDeletesTheOriginalsWhenSet() throws Exception {
        // With quality "1" the save is expected to produce a .jpg, and the delete flag must remove
        // both source images.
        RuntimeEnvironment.getApplication().getSharedPreferences("bos.consoar.imagestitch_preferences", Context.MODE_PRIVATE)
                .edit().putString("other_output_image_quality", "1")
                .putBoolean("other_delete_original_image_enabled", true).commit();
        // Registering under authority "media" routes the app's media-store deletes into this
        // provider, where they are recorded.
        MediaStoreRows mediaStore = Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        ResultActivity result = stitchAndShowResult();
        shadowOf(result).clickMenuItem(R.id.action_save);

        File[] saved = output.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("result-[0-9-]+\\.jpg"));
        // There is one delete per original, in pick order, with the file path as the selection
        // argument.
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), mediaStore.deleted);
        // JPEG is lossy, so only the header is checked: the MIME type and the stitched height of
        // 30 + 20.
        BitmapFactory.Options bounds = ImageUtils.readBounds(saved[0].getPath());
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(50, bounds.outHeight);
        assertFalse(a.exists());
        assertFalse(b.exists());
        // Deleting the originals also empties the shared image list.
        assertEquals(0, AppApplication.getInstance().getImages().size());

        // Leaving the result screen and cycling MainActivity through pause and resume is the path
        // a user takes back. After it, the grid must show the emptied list.
        result.finish();
        main.pause().resume();
        assertEquals(0, ((RecyclerView) main.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /**
     * The device's media store: records the file paths whose rows the app removes.
     */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Holds the paths in the order the deletes arrive; it is package-private so the test can
         * read it.
         */
        final List<String> deleted = new ArrayList<>();

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Takes the path from the first selection argument and reports one row deleted for
            // each call.
            deleted.add(selectionArgs[0]);
            return 1;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so Robolectric can serve calls to it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The toast text is expected to be the saved_to string formatted with the full path of the
     * saved file.
     */
    private static String activityText(ResultActivity result, File saved) {
        return result.getString(R.string.saved_to, saved.getPath());
    }
}
