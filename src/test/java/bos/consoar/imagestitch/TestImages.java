package bos.consoar.imagestitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.support.util.ImageUtils;
import bos.consoar.imagestitch.ui.activity.MainActivity;

/**
 * Writes test PNGs and drives the app the way a user and the system would.
 */
public final class TestImages {

    public interface Painter {
        int color(int x, int y);
    }

    public static File png(File dir, String name, int width, int height, Painter painter) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, painter.color(x, y));
            }
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A photo of the width and height with a red top half and a blue bottom half, saved as JPEG with
     * a tag that turns it 90 degrees clockwise: shown, the red half is on the right.
     */
    public static File turnedPhoto(File dir, int width, int height) throws IOException {
        File photo = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            BitmapFactory.decodeFile(png(dir, "photo.png", width, height, (x, y) -> y < height / 2 ? 0xFFFF0000 : 0xFF0000FF).getPath())
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return photo;
    }

    /**
     * Taps the pick action and answers the system picker with the files, in order.
     */
    public static void pick(MainActivity activity, File... files) {
        shadowOf(activity).clickMenuItem(R.id.action_pick);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        ClipData clip = ClipData.newRawUri("images", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        idle();
    }

    /**
     * Taps a stitch mode and waits until the stitch has opened the result screen or said why not.
     * Returns the result screen's Intent, or null.
     */
    public static Intent stitch(MainActivity activity, int menuId) throws Exception {
        shadowOf(activity).clickMenuItem(menuId);
        idleUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The full stitched image, as the stitchers left it for the result screen.
     */
    public static Bitmap stitched() {
        return BitmapFactory.decodeFile(ImageUtils.getTempImagePath(RuntimeEnvironment.getApplication()));
    }

    /**
     * A pseudo-random opaque colour per (row, column): rows of a "page" that differ from each other.
     */
    public static int noise(int row, int x) {
        int h = row * 73856093 ^ x * 19349663;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return 0xFF000000 | (h & 0xFFFFFF);
    }

    /**
     * Waits until Picasso has put the decoded image into the view, and returns that image.
     */
    public static Bitmap picassoImage(ImageView view) throws Exception {
        idleUntil(() -> view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with real time passing for background threads, until done is true.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private TestImages() {
    }
}
