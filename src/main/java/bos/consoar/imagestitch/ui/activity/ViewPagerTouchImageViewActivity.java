/*
 * Swipeable full-screen gallery over the image list held by AppApplication, opening at the entry
 * whose path equals the "uri" extra. loadImageItems finds that entry's index. initPager then
 * installs ImagePagerAdapter, jumps to the index and keeps the toolbar title showing the 1-based
 * page number. The adapter inflates one zoomable page per position, loads the file with Picasso,
 * and closes the activity on a single tap.
 */
package bos.consoar.imagestitch.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import bos.consoar.fi.R;
import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.view.ExtendedViewPager;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ViewPagerTouchImageViewActivity extends BaseActivity {

    private String imageUri;

    private Toolbar toolbar;
    /**
     * Taken from AppApplication; the adapter is given this same list for its page count and
     * per-page paths.
     */
    private List<ImageBox> imageItems;

    /**
     * Stays 0 when no item's path matches the extra, so the pager then opens at the first image.
     */
    private int currentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.toolbar = getToolbar();

        this.imageUri = this.getIntent().getStringExtra("uri");
        if (this.imageUri == null) {
            finish();
        }

        loadImageItems();

        initPager();
    }

    private void loadImageItems() {
        imageItems = AppApplication.getInstance().getImages();
        for (int i = 0; i < imageItems.size(); i++) {
            // The first match wins, so duplicate paths always open at the earliest one.
            if (imageItems.get(i).getPath().equals(imageUri)) {
                currentIndex = i;
                break;
            }
        }
    }

    private void initPager() {
        ExtendedViewPager viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);

        viewPager.setAdapter(new ImagePagerAdapter(this, imageItems));

        viewPager.setCurrentItem(currentIndex);

        // The title counts from 1: index 2 shows "第3张图".
        toolbar.setTitle("第" + (currentIndex + 1) + "张图");

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                toolbar.setTitle("第" + (position + 1) + "张图");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_touchimages;
    }

    @Override
    protected int getTitleResource() {
        // Returns 0 because the title is set from the page position in initPager instead.
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handleResult = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handleResult = super.onOptionsItemSelected(item);
                break;
        }
        return handleResult;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private Context context;
        private List<ImageBox> items;
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // createPage already adds the view to the container; the view itself is returned as
            // the page key that isViewFromObject compares.
            View imageLayout = createPage(container, position);
            return imageLayout;
        }

        public ImagePagerAdapter(Context context, List<ImageBox> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public View createPage(ViewGroup container, int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, because createPage adds the view to the pager itself a
            // few lines later.
            View imageLayout = inflater.inflate(R.layout.viewpager_image_item, container,
                    false);
            TouchImageView imageView = (TouchImageView) imageLayout
                    .findViewById(R.id.image);

            // A single tap closes the viewer
            imageView.setOnDoubleTapListener(new OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A confirmed single tap (not a double tap) closes the whole viewer, not just
                    // the page.
                    finish();
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            // Each page loads the file at its own position's path.
            File file = new File(items.get(position).getPath());

            // The same drawable serves as both placeholder and error image; centerInside with fit
            // scales the picture to the view's measured size while keeping its ratio.
            Picasso
                    .with(context)
                    .load(file)
                    .placeholder(R.drawable.default_error)
                    .error(R.drawable.default_error)
                    .centerInside().fit().into(imageView);

            ((ViewPager) container).addView(imageLayout);

            // The same view that was added to the container is returned, so it can be found again
            // in destroyItem.
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so an identity check is enough; both this cast and the one
            // in destroyItem require the page layout's root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

    }
}
