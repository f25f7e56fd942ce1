/*
 * Drives manual mode end to end: open it from MainActivity's menu, dismiss the first-run hint,
 * crop single images on the crop screen, reorder or swipe rows, preview, and save. Each page is an
 * 80x200 slice of one long strip whose row r is TestImages.noise(r, x), so the row continuity of
 * the output can be checked. Crop handles are found by rendering the crop view and searching for
 * their colours, then MotionEvents are dispatched at them. Results are passed between activities
 * by hand through main and manualIntent, and the saved image is read back with
 * TestImages.stitched.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.TestImages;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.activity.MainActivity;
import bos.consoar.imagestitch.ui.activity.ResultActivity;

/**
 * Manual mode from MainActivity's menu. Images are 80 px wide, shown at half the 320 px display,
 * so one image row is two rows of the crop screen's bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualModeTest {
    /**
     * The blue handle is the drag (grow) handle. Orange is the down arrow in top pixel mode and
     * green the up arrow in bottom pixel mode.
     */
    private static final int BLUE_HANDLE = 0xFF2196F3;
    private static final int ORANGE_HANDLE = 0xFFFF9800;
    private static final int GREEN_HANDLE = 0xFF4CAF50;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so that save() can deliver manual mode's result back to the same MainActivity.
     */
    private MainActivity main;
    /**
     * Kept because receiveResult must be given the intent that started manual mode.
     */
    private Intent manualIntent;

    /**
     * Rows first to first + 199 of one long page.
     */
    private File page(String name, int first) throws Exception {
        // Row y of the file holds strip row first + y, so page("b.png", 198) starts with the same
        // two rows that end page("a.png", 0).
        return TestImages.png(folder.getRoot(), name, 80, 200, (x, y) -> TestImages.noise(first + y, x));
    }

    private ManualModeActivity openManualMode(File... files) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestImages.pick(main, files);
        shadowOf(main).clickMenuItem(R.id.action_stitch_manual);
        manualIntent = shadowOf(main).getNextStartedActivity();
        ManualModeActivity manual = Robolectric.buildActivity(ManualModeActivity.class, manualIntent).setup().get();
        // Lets posted work run before the list and hint are inspected.
        TestImages.idle();
        RecyclerView list = (RecyclerView) manual.findViewById(R.id.recyclerView);

        // The first-run hint hides the list until it is dismissed.
        assertEquals(View.INVISIBLE, list.getVisibility());
        // The hint is the second child of the content frame, added above the activity's layout.
        ShowcaseView hint = (ShowcaseView) ((android.view.ViewGroup) manual.findViewById(android.R.id.content))
                .getChildAt(1);
        assertTrue(hint.isShowing());
        hint.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        // The list becomes visible only after later posted work, so the main looper is run until
        // it is.
        TestImages.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        return manual;
    }

    private RecyclerView.ViewHolder row(ManualModeActivity manual, int position) {
        return ((RecyclerView) manual.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Saves and follows the result back to MainActivity; returns the full stitched image.
     */
    private Bitmap save(ManualModeActivity manual) throws Exception {
        // In manual mode, menu item 3 saves; the activity finishes only after queued work runs.
        shadowOf(manual).clickMenuItem(3);
        TestImages.idleUntil(manual::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        // Robolectric does not deliver results between activities itself, so the result is handed
        // to MainActivity, which must then open ResultActivity.
        shadowOf(main).receiveResult(manualIntent, Activity.RESULT_OK, null);
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return TestImages.stitched();
    }

    /**
     * Draws the crop screen as the device would and returns the centre of the topmost blob of
     * the handle colour.
     */
    private static int[] findHandle(View view, int color) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        // left starts at Integer.MAX_VALUE so the first match sets it through Math.min.
        int top = -1, bottom = -1, left = Integer.MAX_VALUE, right = -1;
        // The scan continues while nothing is found yet or the previous row matched. It therefore
        // stops at the first row after the topmost run of matching rows, and lower blobs of the
        // same colour are ignored.
        for (int y = 0; y < frame.getHeight() && (bottom < 0 || y == bottom + 1); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) == color) {
                    top = top < 0 ? y : top;
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // Integer centre of the blob's box; rows 10–13 and columns 4–9 give (6, 11).
        return new int[]{(left + right) / 2, (top + bottom) / 2};
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event uses the same time for down and event time, and metaState 0, which is enough
        // for the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private CropImageActivity openCrop(ManualModeActivity manual, int position) {
        row(manual, position).itemView.performClick();
        // The crop screen is started for a result, so its intent is read from the for-result
        // queue.
        Intent crop = shadowOf(manual).getNextStartedActivityForResult().intent;
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        TestImages.idle();
        return activity;
    }

    private Rect returnCrop(ManualModeActivity manual, CropImageActivity crop) {
        // On the crop screen, menu item 3 sets the result carrying the crop rectangle.
        shadowOf(crop).clickMenuItem(3);
        Intent result = shadowOf(crop).getResultIntent();
        // The result is delivered against manual mode's started intent so that it reaches the
        // matching request.
        shadowOf(manual).receiveResult(shadowOf(manual).getNextStartedActivity(), Activity.RESULT_OK, result);
        TestImages.idle();
        // The rectangle is in the image's own pixels, not in the scaled screen pixels.
        return result.getParcelableExtra("cropRect");
    }

    @Test
    public void croppedImagesSaveAsTallAsTheirCrops() throws Exception {
        File a = page("a.png", 0);
        File b = page("b.png", 198);
        ManualModeActivity manual = openManualMode(a, b);

        // Top pixel mode on the second image: each tap on the down arrow takes one more row off.
        CropImageActivity crop = openCrop(manual, 1);
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        // Menu item 4 enters top pixel mode; idling lets the arrows be drawn before they are
        // searched for.
        shadowOf(crop).clickMenuItem(4);
        TestImages.idle();
        int[] down = findHandle(view, ORANGE_HANDLE);
        touch(view, MotionEvent.ACTION_DOWN, down[0], down[1]);
        touch(view, MotionEvent.ACTION_UP, down[0], down[1]);
        // One tap moves the crop top down by exactly one image row.
        assertEquals(1, view.getOriginalCropRect().top);
        // After one tap, row 0, which repeats a's row 198, is still above the edge, so no seam is
        // marked yet.
        assertFalse(seamMarked(view));
        // The arrow is located again after the redraw instead of reusing the old point.
        down = findHandle(view, ORANGE_HANDLE);
        touch(view, MotionEvent.ACTION_DOWN, down[0], down[1]);
        touch(view, MotionEvent.ACTION_UP, down[0], down[1]);
        assertEquals(2, view.getOriginalCropRect().top);
        // Image b's row 1 repeats image a's last row: the new top edge is the seam.
        assertTrue(seamMarked(view));
        Rect cropRect = returnCrop(manual, crop);
        assertEquals(new Rect(0, 2, 80, 200), cropRect);
        assertEquals(cropRect, AppApplication.getInstance().getImages().get(1).getCropRect());
        // A row shows 198 image rows at half scale, so its height is 99.
        assertEquals(198 / 2, ((View) row(manual, 1).itemView.findViewById(R.id.image)).getLayoutParams().height);

        Bitmap out = save(manual);
        assertEquals(80, out.getWidth());
        // Image a is whole at 200 rows, and b keeps 198 rows after losing its two overlapping
        // rows.
        assertEquals(200 + 198, out.getHeight());
        for (int y = 0; y < out.getHeight(); y++) {
            // Every output row y equals strip row y, so the seam has no repeated or missing row.
            assertEquals("row " + y, TestImages.noise(y, 3), out.getPixel(3, y));
        }
    }

    /**
     * Whether the crop's top line is marked as a matching seam (drawn in the highlight colour).
     */
    private static boolean seamMarked(CropImageView view) {
        return ReflectionHelpers.<java.util.List<CropOverlay>>getField(view, "cropBoxes").get(0).isSelected();
    }

    @Test
    public void growHandleDragMovesTheCropTop() throws Exception {
        // b starts at strip row 500, so the two pages share no rows and the seam is easy to
        // locate.
        ManualModeActivity manual = openManualMode(page("a.png", 0), page("b.png", 500));

        CropImageActivity crop = openCrop(manual, 0);
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        int[] handle = findHandle(view, BLUE_HANDLE);
        // The topmost blue blob is the top handle; drag it down by 60 screen pixels.
        touch(view, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        touch(view, MotionEvent.ACTION_MOVE, handle[0], handle[1] + 60);
        touch(view, MotionEvent.ACTION_UP, handle[0], handle[1] + 60);
        Rect cropRect = returnCrop(manual, crop);
        // The exact top depends on the view's drag scaling, so the check only requires the top to
        // pass row 10 while the bottom stays at 200.
        assertTrue(cropRect.toString(), cropRect.top > 10 && cropRect.bottom == 200);

        Bitmap out = save(manual);
        // a keeps 200 − top rows and b adds its full 200.
        assertEquals(400 - cropRect.top, out.getHeight());
        assertEquals(TestImages.noise(cropRect.top, 3), out.getPixel(3, 0));
        // b's first row, strip row 500, sits directly below a's cropped rows.
        assertEquals(TestImages.noise(500, 3), out.getPixel(3, 200 - cropRect.top));
    }

    @Test
    public void rotatedWiderPhotoIsCroppedAndSavedTurned() throws Exception {
        // Shown 100x60, wider than the 80 px page before it.
        ManualModeActivity manual = openManualMode(page("a.png", 0), TestImages.turnedPhoto(folder.getRoot(), 60, 100));

        CropImageActivity crop = openCrop(manual, 1);
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The displayed bitmap is the 100x60 photo scaled by 1.6 to 160 px, the half-display
        // width.
        assertEquals(160, shown.getWidth());
        assertEquals(96, shown.getHeight());
        // Bottom pixel mode: a tap on the up arrow takes the last row off.
        shadowOf(crop).clickMenuItem(5);
        TestImages.idle();
        int[] up = findHandle(view, GREEN_HANDLE);
        touch(view, MotionEvent.ACTION_DOWN, up[0], up[1]);
        touch(view, MotionEvent.ACTION_UP, up[0], up[1]);
        // Bottom pixel mode lowers the bottom from 60 to 59 in the turned photo's coordinates.
        assertEquals(new Rect(0, 0, 100, 59), returnCrop(manual, crop));

        Bitmap out = save(manual);
        // The wider photo sets the output width; a is narrower at 80.
        assertEquals(100, out.getWidth());
        assertEquals(200 + 59, out.getHeight());
        // At x = 90, a's rows lie past its 80 px width and stay fully transparent.
        assertEquals(0, out.getPixel(90, 100));
        // Red on the right and blue on the left at photo row 30 show that the photo was saved
        // turned as displayed. The bounds are loose to allow for colour changes from scaling.
        assertTrue(android.graphics.Color.red(out.getPixel(90, 230)) > 200 && android.graphics.Color.blue(out.getPixel(90, 230)) < 60);
        assertTrue(android.graphics.Color.blue(out.getPixel(10, 230)) > 200 && android.graphics.Color.red(out.getPixel(10, 230)) < 60);
    }

    @Test
    public void topAndBottomPixelModesExcludeEachOther() throws Exception {
        ManualModeActivity manual = openManualMode(page("a.png", 0), page("b.png", 500));
        CropImageActivity crop = openCrop(manual, 1);
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        // The grow handle is located before pixel mode hides it.
        int[] grow = findHandle(view, BLUE_HANDLE);

        shadowOf(crop).clickMenuItem(4);
        TestImages.idle();
        // The grow handle is not drawn in a pixel mode, so dragging from where it was moves nothing.
        touch(view, MotionEvent.ACTION_DOWN, grow[0], grow[1]);
        touch(view, MotionEvent.ACTION_MOVE, grow[0], grow[1] + 60);
        touch(view, MotionEvent.ACTION_UP, grow[0], grow[1] + 60);
        assertEquals(0, view.getOriginalCropRect().top);
        // While top pixel mode is on, item 4's title offers to exit it.
        assertEquals(crop.getString(R.string.top_pixel_mode_exit), shadowOf(crop).getOptionsMenu().findItem(4).getTitle());
        shadowOf(crop).clickMenuItem(5);
        // Bottom pixel mode is refused with a toast while top pixel mode is on, and item 5's title
        // stays unchanged.
        assertEquals(crop.getString(R.string.please_exit_top_pixel_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(crop.getString(R.string.bottom_pixel_mode), shadowOf(crop).getOptionsMenu().findItem(5).getTitle());

        // After top pixel mode is left, bottom pixel mode can be entered.
        shadowOf(crop).clickMenuItem(4);
        TestImages.idle();
        shadowOf(crop).clickMenuItem(5);
        TestImages.idle();
        assertEquals(crop.getString(R.string.bottom_pixel_mode_exit), shadowOf(crop).getOptionsMenu().findItem(5).getTitle());
    }

    @Test
    public void reorderAndSwipeChangeWhatIsSaved() throws Exception {
        ManualModeActivity manual = openManualMode(page("a.png", 0), page("b.png", 1000), page("c.png", 2000));
        RecyclerView list = (RecyclerView) manual.findViewById(R.id.recyclerView);
        // The ItemTouchHelper callback is reached by reflection so that moves and swipes can be
        // called directly, without gestures.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manual, "itemTouchHelper"), "mCallback");

        // Moving row 2 to the top gives the order c, a, b.
        assertTrue(callback.onMove(list, row(manual, 2), row(manual, 0)));
        TestImages.idle();
        // Swiping position 1 removes a, leaving c then b.
        callback.onSwiped(row(manual, 1), ItemTouchHelper.LEFT);
        TestImages.idle();
        assertEquals(2, list.getAdapter().getItemCount());

        Bitmap out = save(manual);
        assertEquals(400, out.getHeight());
        // The output begins with c (strip row 2000), and b starts at output row 200.
        assertEquals(TestImages.noise(2000, 3), out.getPixel(3, 0));
        assertEquals(TestImages.noise(1000, 3), out.getPixel(3, 200));
    }

    @Test
    public void withEveryImageSwipedAwayNothingIsSaved() throws Exception {
        ManualModeActivity manual = openManualMode(page("a.png", 0), page("b.png", 1000));
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manual, "itemTouchHelper"), "mCallback");
        // The higher position is swiped first, so position 0 still refers to a live row.
        callback.onSwiped(row(manual, 1), ItemTouchHelper.LEFT);
        callback.onSwiped(row(manual, 0), ItemTouchHelper.LEFT);
        TestImages.idle();

        shadowOf(manual).clickMenuItem(3);
        TestImages.idle();
        // With no images left, the save shows a toast and manual mode stays open.
        assertEquals(manual.getString(R.string.cant_found_image), ShadowToast.getTextOfLatestToast());
        assertFalse(manual.isFinishing());
    }

    @Test
    public void previewShowsTheStitchAndExitReturnsToTheList() throws Exception {
        ManualModeActivity manual = openManualMode(page("a.png", 0), page("b.png", 1000));
        RecyclerView list = (RecyclerView) manual.findViewById(R.id.recyclerView);
        TouchImageView preview = (TouchImageView) manual.findViewById(R.id.preview_image);

        // Menu item 2 toggles the preview; the stitch is built before the preview view becomes
        // visible.
        shadowOf(manual).clickMenuItem(2);
        TestImages.idleUntil(() -> preview.getVisibility() == View.VISIBLE);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Two uncropped 200-row pages give 400 rows, with b's first strip row at row 200.
        assertEquals(400, shown.getHeight());
        assertEquals(TestImages.noise(1000, 3), shown.getPixel(3, 200));
        assertEquals(View.GONE, list.getVisibility());

        // A second click on item 2 leaves the preview and shows the list again, without finishing
        // the activity.
        shadowOf(manual).clickMenuItem(2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(manual.isFinishing());
    }
}
