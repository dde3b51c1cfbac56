// Stand-in for the AHBottomNavigation library (only support-library builds of it are served, and they cannot take an androidx pager): a small working bottom bar.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Swipes pages, unlike the library's pager, which blocks swiping.
 */
public class AHBottomNavigationViewPager extends ViewPager {
    public AHBottomNavigationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
