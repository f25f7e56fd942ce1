/*
 * Each test stitches two noise images, builds ResultActivity from the stitch intent, and follows
 * its doodle action into the doodle activity. It then draws with touch events, saves, and compares
 * the saved file pixel by pixel with the stitch before doodling. Background AsyncTask work is
 * queued and run by hand once the screen is laid out. The result is shown at twice its size, so a
 * drag in view coordinates lands at half those coordinates in the image.
 */
package bos.consoar.imagestitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.ShadowCanvasSurfaceView;
import bos.consoar.imagestitch.TestImages;

/**
 * Doodling on the result, from the result screen. The 320 px wide display shows a 160 px wide
 * vertical result at twice its size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class DoodleTest {
    /**
     * The saved colour expected for the palette's fifth entry.
     */
    private static final int RED = 0xFFF44336;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Background work waits here, so that it runs only after the screen is laid out, as on a device.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Kept so that saveDoodle can pause and resume the result screen after the doodle finishes.
     */
    private ActivityController<ResultActivity> result;
    /**
     * The stitched image before any doodling, used as the reference for unchanged pixels.
     */
    private Bitmap original;
    private View surface;

    @Before
    public void holdBackgroundWork() {
        // AsyncTask work is added to the background list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void releaseBackgroundWork() {
        // Restores the default executor so later tests run their AsyncTasks normally.
        ShadowPausedAsyncTask.reset();
    }

    private void runBackgroundWork() {
        while (!background.isEmpty()) {
            // Tasks run one at a time, with the main looper idled after each. That lets each
            // task's results post before the next one, which may have been queued by them, is
            // taken.
            background.remove(0).run();
            TestImages.idle();
        }
    }

    /**
     * Stitches two noise images and opens the doodle screen from the result.
     */
    private <T extends android.app.Activity> T openDoodle(int stitchMenuId, Class<T> doodleClass, int width, int height) throws Exception {
        File a = TestImages.png(folder.getRoot(), "a.png", width, height, (x, y) -> TestImages.noise(y, x));
        // b continues a's noise from row height on, so no row of b repeats a row of a.
        File b = TestImages.png(folder.getRoot(), "b.png", width, height, (x, y) -> TestImages.noise(y + height, x));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The output folder is inside the temporary folder, so saveDoodle can expect it to hold
        // only this test's saved file.
        main.getSharedPreferences("bos.consoar.imagestitch_preferences", 0).edit()
                .putString("other_output_directory", new File(folder.getRoot(), "out").getPath()).commit();
        TestImages.pick(main, a, b);
        result = Robolectric.buildActivity(ResultActivity.class, TestImages.stitch(main, stitchMenuId)).setup();
        // Read right after stitching, before the doodle screen can change the image.
        original = TestImages.stitched();
        shadowOf(result.get()).clickMenuItem(R.id.action_doodle);
        Intent intent = shadowOf(result.get()).getNextStartedActivity();
        assertEquals(doodleClass.getName(), intent.getComponent().getClassName());

        // Only created here, so that surfaceCreated can be delivered by hand with the shadow's
        // holder before start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(doodleClass, intent).create();
        surface = controller.get().findViewById(stitchMenuId == R.id.action_stitch_horizontal
                ? R.id.doodle_surfaceview_horizontal : R.id.doodle_surfaceview_vertical);
        ((SurfaceHolder.Callback) surface).surfaceCreated(((android.view.SurfaceView) surface).getHolder());
        controller.start().postCreate(null).resume().visible();
        TestImages.idle();
        runBackgroundWork();
        // The loading dialog must have closed once the background work has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return controller.get();
    }

    private static void chooseFromList(android.app.Activity doodle, int buttonId, int position) {
        doodle.findViewById(buttonId).performClick();
        TestImages.idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clicking the item view at the position chooses that entry of the list.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        TestImages.idle();
    }

    /**
     * A finger drag through the points (x, y pairs) in the doodle view's coordinates, sent through
     * its window as a device does.
     */
    private void drag(float... points) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        View window = ((android.app.Activity) surface.getContext()).getWindow().getDecorView();
        // Points are offset by the view's place in the window, because the events enter through
        // the decor view.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + points[0], at[1] + points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, at[0] + points[i], at[1] + points[i + 1], 0));
        }
        // The UP event repeats the last pair, which the MOVE loop has already sent.
        int last = points.length - 2;
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + points[last], at[1] + points[last + 1], 0));
    }

    /**
     * Saves the doodle, returns to the result screen and saves it there too; returns the saved image.
     */
    private Bitmap saveDoodle(android.app.Activity doodle) throws Exception {
        shadowOf(doodle).clickMenuItem(R.id.action_save);
        runBackgroundWork();
        assertTrue(doodle.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(doodle).getResultCode());
        // Pausing and resuming lets the result screen show the bitmap the doodle left in
        // AppApplication, which the next line checks.
        result.pause().resume();
        ImageView shown = (ImageView) result.get().findViewById(R.id.result_image);
        assertSame(AppApplication.getInstance().getBitmap(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        shadowOf(result.get()).clickMenuItem(R.id.action_save);
        // Taking the first listed file relies on the output folder holding only this save.
        return BitmapFactory.decodeFile(new File(folder.getRoot(), "out").listFiles()[0].getPath());
    }

    private int changedOutside(Bitmap out, int left, int top, int right, int bottom) {
        int changed = 0;
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                // The rect is half-open: left and top are included, right and bottom are not.
                boolean inside = x >= left && x < right && y >= top && y < bottom;
                if (!inside && out.getPixel(x, y) != original.getPixel(x, y)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Edit mode, the palette's red (its fifth colour) and the shape at the position in the list.
     */
    private void editInRed(android.app.Activity doodle, int shape) {
        doodle.findViewById(R.id.edit_mode_switch).performClick();
        doodle.findViewById(R.id.color_picker).performClick();
        TestImages.idle();
        GridView palette = (GridView) ((DialogFragment) doodle.getFragmentManager().findFragmentByTag("colorpick"))
                .getDialog().findViewById(R.id.color_grid);
        // Position 4 is the palette's fifth colour; the view argument is null because the grid is
        // driven by position alone.
        palette.performItemClick(null, 4, 0);
        chooseFromList(doodle, R.id.shape_picker, shape);
    }

    @Test
    public void filledRectangleInAPickedColourIsSavedAtHalfScale() throws Exception {
        DoodleImageVerticalActivity doodle = openDoodle(R.id.action_stitch_vertical, DoodleImageVerticalActivity.class, 160, 100);
        editInRed(doodle, 4);

        // Worked: view (40, 20) to (80, 60) halves to image (20, 10) to (40, 30).
        drag(40, 20, 80, 60);
        Bitmap out = saveDoodle(doodle);

        assertEquals(160, out.getWidth());
        assertEquals(RED, out.getPixel(20, 10));
        assertEquals(RED, out.getPixel(39, 29));
        // The rectangle covers exactly columns 20-39 and rows 10-29, and nothing else changes.
        assertEquals(0, changedOutside(out, 20, 10, 40, 30));
    }

    @Test
    public void heldStillFreehandLineStaysPutThroughAPanAndASecondSave() throws Exception {
        DoodleImageVerticalActivity doodle = openDoodle(R.id.action_stitch_vertical, DoodleImageVerticalActivity.class, 160, 100);
        editInRed(doodle, 0);

        // The finger rests at the start, then draws down; the last move only ends the curve.
        drag(40, 40, 40, 40, 40, 40, 40, 100, 40, 160, 40, 200);
        // With edit mode switched off, the next drag pans the view, and the line must keep its
        // image coordinates.
        doodle.findViewById(R.id.edit_mode_switch).performClick();
        drag(200, 100, 200, 140);
        // Save is tapped twice before the first save has finished.
        shadowOf(doodle).clickMenuItem(R.id.action_save);
        Bitmap out = saveDoodle(doodle);

        assertEquals(RED, out.getPixel(20, 30));
        assertEquals(RED, out.getPixel(20, 75));
        assertEquals(0, changedOutside(out, 17, 17, 24, 84));
    }

    @Test
    public void mosaicAndBlurChangeOnlyTheirRectangles() throws Exception {
        DoodleImageVerticalActivity doodle = openDoodle(R.id.action_stitch_vertical, DoodleImageVerticalActivity.class, 160, 100);
        doodle.findViewById(R.id.edit_mode_switch).performClick();
        // List positions 6 and 7 give the shapes that the checks below expect to change only their
        // own rectangles.
        chooseFromList(doodle, R.id.shape_picker, 6);
        // View (20, 20) to (100, 100) halves to image columns and rows 10-49, a 40x40 block.
        drag(20, 20, 100, 100);
        chooseFromList(doodle, R.id.shape_picker, 7);
        // View (140, 200) to (300, 280) halves to image columns 70-149 and rows 100-139. Every
        // other column of that area is sampled below.
        drag(140, 200, 300, 280);
        Bitmap out = saveDoodle(doodle);

        int mosaicChanged = 0, blurChanged = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                mosaicChanged += out.getPixel(10 + x, 10 + y) != original.getPixel(10 + x, 10 + y) ? 1 : 0;
                blurChanged += out.getPixel(70 + 2 * x, 100 + y) != original.getPixel(70 + 2 * x, 100 + y) ? 1 : 0;
            }
        }
        // Of 1600 sampled pixels each, more than 1200 must change, allowing for some that keep
        // their colour.
        assertTrue("mosaic " + mosaicChanged, mosaicChanged > 1200);
        assertTrue("blur " + blurChanged, blurChanged > 1200);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                boolean inMosaic = x >= 10 && x < 50 && y >= 10 && y < 50;
                boolean inBlur = x >= 70 && x < 150 && y >= 100 && y < 140;
                if (!inMosaic && !inBlur) {
                    assertEquals(x + "," + y, original.getPixel(x, y), out.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void undoButtonAndBackTakeTheLastStrokeBack() throws Exception {
        DoodleImageVerticalActivity doodle = openDoodle(R.id.action_stitch_vertical, DoodleImageVerticalActivity.class, 160, 100);
        editInRed(doodle, 4);

        drag(40, 20, 80, 60);
        drag(200, 100, 240, 140);
        // Undo removes the second rectangle, and back removes the third without leaving the
        // screen.
        doodle.findViewById(R.id.undo).performClick();
        drag(200, 200, 240, 240);
        doodle.onBackPressed();
        assertFalse(doodle.isFinishing());
        Bitmap out = saveDoodle(doodle);

        // Only the first rectangle, at image (20, 10) to (40, 30), remains.
        assertEquals(RED, out.getPixel(30, 20));
        assertEquals(0, changedOutside(out, 20, 10, 40, 30));
    }

    @Test
    public void horizontalResultIsDoodledAtTheViewHeightsScale() throws Exception {
        DoodleImageHorizontalActivity doodle = openDoodle(R.id.action_stitch_horizontal, DoodleImageHorizontalActivity.class, 100, 80);
        editInRed(doodle, 4);
        // The horizontal result is fitted to the view's height, so the scale is view height over
        // the 80 px image height.
        float scale = surface.getHeight() / 80f;

        drag(20 * scale, 10 * scale, 60 * scale, 50 * scale);
        Bitmap out = saveDoodle(doodle);

        // Two 100 px wide images side by side make the saved image 200 wide.
        assertEquals(200, out.getWidth());
        assertEquals(RED, out.getPixel(21, 11));
        assertEquals(RED, out.getPixel(58, 48));
        // The drag maps to image (20, 10) to (60, 50); the 1 px margin allows for rounding of the
        // non-integer scale.
        assertEquals(0, changedOutside(out, 19, 9, 61, 51));
    }
}
