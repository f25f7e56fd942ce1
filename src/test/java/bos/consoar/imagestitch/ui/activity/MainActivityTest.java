/*
 * Tests MainActivity under Robolectric with two solid-colour PNGs, a red and b blue, so any pixel
 * shows which image a view holds. start() writes both into a fresh temporary folder and builds a
 * resumed activity for each test. Each test then picks a and b through TestImages.pick. The tests
 * check the shared image list and the grid order, and that a tap opens the pager on the tapped
 * image.
 */
package bos.consoar.imagestitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.TestImages;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File a;
    private File b;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // 0xFFFF0000 is opaque red in ARGB and 0xFF0000FF is opaque blue; both images are 40x30.
        a = TestImages.png(folder.getRoot(), "a.png", 40, 30, (x, y) -> 0xFFFF0000);
        b = TestImages.png(folder.getRoot(), "b.png", 40, 30, (x, y) -> 0xFF0000FF);
        // setup() runs create, start and resume, so the grid exists before anything is picked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pickedImagesFillTheGridInOrder() throws Exception {
        TestImages.pick(activity, a, b);

        // Picked images land in the application-wide list in pick order, not only in the grid's
        // adapter.
        assertEquals(2, AppApplication.getInstance().getImages().size());
        assertEquals(a.getPath(), AppApplication.getInstance().getImages().get(0).getPath());
        assertEquals(b.getPath(), AppApplication.getInstance().getImages().get(1).getPath());
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Counting laid-out children, not adapter items, shows that both cells were actually
        // bound.
        assertEquals(2, grid.getChildCount());
        // Pixel (5,5) of the second cell is blue, so Picasso loaded b into position 1, after a.
        assertEquals(0xFF0000FF, TestImages.picassoImage((ImageView) grid.getChildAt(1)).getPixel(5, 5));
    }

    @Test
    public void tappingAnImageOpensThePagerOnIt() throws Exception {
        TestImages.pick(activity, a, b);

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
        grid.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerTouchImageViewActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the plain file path of the tapped image.
        assertEquals(b.getPath(), started.getStringExtra("uri"));

        // The captured intent is fed to a new pager activity, so the pager reads the same extras
        // the grid sent.
        ViewPagerTouchImageViewActivity pager = Robolectric.buildActivity(ViewPagerTouchImageViewActivity.class, started).setup().get();
        // The title carries the 1-based number of the shown image, so position 1 gives 2.
        assertEquals("第2张图", String.valueOf(pager.getToolbar().getTitle()));
        android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager) pager.findViewById(R.id.view_pager);
        assertEquals(1, viewPager.getCurrentItem());
        // The ViewPager can keep neighbouring pages attached off screen. Only the page whose left
        // edge equals the scroll offset is on screen, and every other page must show red a.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            Bitmap shown = TestImages.picassoImage((ImageView) page.findViewById(R.id.image));
            // The page on screen shows the tapped image.
            assertEquals(page.getLeft() == viewPager.getScrollX() ? 0xFF0000FF : 0xFFFF0000, shown.getPixel(5, 5));
        }

        // The title must follow the page change without any extra idling.
        viewPager.setCurrentItem(0);
        assertEquals("第1张图", String.valueOf(pager.getToolbar().getTitle()));
    }
}
