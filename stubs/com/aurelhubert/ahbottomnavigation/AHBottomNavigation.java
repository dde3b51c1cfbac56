// Stand-in for the AHBottomNavigation library (only support-library builds of it are served, and they cannot take an androidx pager): a small working bottom bar.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs, each its icon over its title. A tap selects the tab, colours it with the accent
 * colour and the others with the inactive colour, and tells the listener.
 */
public class AHBottomNavigation extends LinearLayout {

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<TextView> tabs = new ArrayList<>();
    private int currentItem = 0;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;
    private OnTabSelectedListener listener;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        final int position = tabs.size();
        TextView tab = new TextView(getContext());
        tab.setText(item.titleRes);
        tab.setGravity(Gravity.CENTER);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, item.drawableRes, 0, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean wasSelected = position == currentItem;
                // The tab is selected and coloured before the listener runs, and its return value
                // is ignored; the library asks the listener first and keeps the old tab when it
                // returns false.
                currentItem = position;
                updateColors();
                if (listener != null) {
                    listener.onTabSelected(position, wasSelected);
                }
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabs.add(tab);
        updateColors();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateColors();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        updateColors();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void updateColors() {
        for (int i = 0; i < tabs.size(); i++) {
            int color = i == currentItem ? accentColor : inactiveColor;
            tabs.get(i).setTextColor(color);
            Drawable icon = tabs.get(i).getCompoundDrawables()[1];
            if (icon != null) {
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
