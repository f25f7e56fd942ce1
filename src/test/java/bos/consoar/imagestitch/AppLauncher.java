/*
 * Runs as a JUnit method only so that Robolectric supplies the Android runtime; picking goes
 * through the same TestImages helpers the tests use, so the screenshot shows the grid after its
 * thumbnails have loaded.
 */
package bos.consoar.imagestitch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.ui.activity.MainActivity;

/**
 * The README's start command: Robolectric, as the device, creates AppApplication and the launcher
 * MainActivity, hands back the files in -Dimages=a.png,b.png as the picker's result, and writes
 * the screen to target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String images = System.getProperty("images", "");
        // A missing or empty -Dimages property skips picking, and the screenshot shows the empty
        // start screen.
        if (!images.isEmpty()) {
            String[] paths = images.split(",");
            File[] files = new File[paths.length];
            for (int i = 0; i < paths.length; i++) {
                // Relative command-line paths are resolved against the working directory here, so
                // the file URIs in the picker result are absolute.
                files[i] = new File(paths[i]).getAbsoluteFile();
            }
            TestImages.pick(activity, files);
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
            // Only the cells the RecyclerView has laid out are waited on; each wait ends when
            // Picasso has set its drawable, or fails with idleUntil's timeout.
            for (int i = 0; i < grid.getChildCount(); i++) {
                TestImages.picassoImage((ImageView) grid.getChildAt(i));
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }
}
