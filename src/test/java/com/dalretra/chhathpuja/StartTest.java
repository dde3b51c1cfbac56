/*
 * Starts MainActivity through a full Robolectric setup with the content server running and Paper
 * emptied, then checks that the bottom bar and the pager agree on four pages and that the activity
 * stored the display width under "screenwidth". The single test waits for the first list and for
 * the empty messages of the favourites and downloads tabs, then writes new favourites and
 * downloads to Paper. It then clicks each bar item in turn: texts() collects the visible text of
 * that tab's fragment view, and save() renders the whole window to a PNG under target.
 */
package com.dalretra.chhathpuja;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as a user opens it: the main screen over the content server stand-in, each of
 * the four tabs selected in turn; prints what each shows and saves target/start-<tab>.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // startServer reuses a server that is already running, while resetPaper empties the store
        // so keys written by another test are not seen here.
        TestSupport.startServer();
        TestSupport.resetPaper();
    }

    @Test
    public void startShowsFourTabsAndEachTabItsPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        ViewGroup bar = activity.findViewById(R.id.bottom_navigation);
        assertTrue(bar instanceof AHBottomNavigation);
        assertEquals(4, bar.getChildCount());
        assertEquals(4, pager.getAdapter().getCount());
        // The default of 0 makes this check fail if the activity wrote nothing under
        // "screenwidth".
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, (int) Paper.book().read("screenwidth", 0));
        await(() -> activity.findViewById(R.id.list).getVisibility() == View.VISIBLE);

        // Both tabs must first settle on their empty messages, so the titles awaited at the end
        // can only come from the writes below and not from the first load.
        await(() -> texts(activity, 2).contains("No favorites found.") && texts(activity, 3).contains("No downloads found."));
        // favourites and downloads saved while their tabs were hidden show once the tab is selected
        Paper.book().write("favList", TestSupport.tracks("m4"));
        Paper.book().write("downList", TestSupport.tracks("m5"));

        String[] names = {"music", "video", "favourites", "downloads"};
        for (int tab = 0; tab < 4; tab++) {
            bar.getChildAt(tab).performClick();
            // The lambda needs an effectively final copy of the loop counter.
            final int shown = tab;
            await(() -> !texts(activity, shown).isEmpty());
            assertEquals(tab, pager.getCurrentItem());
            // Ties the bar click to the fragment the adapter reports as current, not only to the
            // pager index.
            assertEquals(((MainPagerAdapter) pager.getAdapter()).getItem(tab), ((MainPagerAdapter) pager.getAdapter()).getCurrentFragment());
            System.out.println("Tab " + names[tab] + ": " + texts(activity, tab));
            save(activity.getWindow().getDecorView(), new File("target/start-" + names[tab] + ".png"));
        }
        // tracks() titles each track "Song " plus its id, so these texts prove the two Paper
        // writes reached their tabs.
        await(() -> texts(activity, 2).contains("Song m4") && texts(activity, 3).contains("Song m5"));
    }

    /**
     * Reads the fragment from the adapter by index rather than the pager's shown child, so a tab
     * that is not on screen can be inspected too.
     */
    private static List<String> texts(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        List<String> texts = new ArrayList<>();
        TestSupport.visibleTexts(((MainPagerAdapter) pager.getAdapter()).getItem(tab).getView(), texts);
        return texts;
    }

    private static void save(View root, File file) throws Exception {
        // Every screenshot has this fixed size; the view tree is measured EXACTLY and laid out at
        // that size before drawing, so the bitmap holds the layout at those bounds.
        int w = 1233, h = 2193;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target if it is missing, since FileOutputStream fails when the folder does not
        // exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
