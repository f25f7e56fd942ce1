package bos.consoar.imagestitch.support.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager for TouchImageView pages. ViewPager asks each page's views canScrollHorizontally
 * before it turns the page, and TouchImageView answers true while a zoomed image can still pan.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
