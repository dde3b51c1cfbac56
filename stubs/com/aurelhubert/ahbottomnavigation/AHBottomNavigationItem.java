// Stand-in for the AHBottomNavigation library (only support-library builds of it are served, and they cannot take an androidx pager): a small working bottom bar.
package com.aurelhubert.ahbottomnavigation;

/**
 * One tab: its title and icon resources (the colour resource is taken and not used).
 */
public class AHBottomNavigationItem {
    final int titleRes;
    final int drawableRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
    }
}
