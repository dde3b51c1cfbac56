/*
 * Tests MusicListFragment, page 0 of MainActivity's pager, whose RecyclerView shows a header, an
 * optional recently played row, rows of track cards and banner rows, loaded page by page from the
 * server. start() builds the activity and waits for the list. sections() reads each group's first
 * section name, which gives the row order, including the marker groups "header", "recentlyplayed",
 * "adds" and the "skp" footer. The tests scroll and wait for each footer to go, stop and restart
 * the server to reach the error view and retry, bind banner holders by hand, check that destroy
 * clears both carousel timers, and tap cards and menus to check what Paper records.
 */
package com.dalretra.chhathpuja.music;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.MainPagerAdapter;
import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.VideoListFragment;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Music tab as MainActivity hosts it, fed by the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
    }

    private MusicListFragment start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        MusicListFragment fragment = (MusicListFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(0);
        // The list becomes visible once the first page is shown, so rows can be read from then on.
        await(() -> fragment.recyclerView.getVisibility() == View.VISIBLE);
        return fragment;
    }

    private static List<String> sections(MusicListFragment fragment) {
        List<String> sections = new ArrayList<>();
        for (ArrayList<Track> group : fragment.songGroups) {
            // Every group is taken to have at least one track; get(0) throws on an empty group.
            sections.add(group.get(0).getSection());
        }
        return sections;
    }

    @Test
    public void pagesLoadOnScrollBehindAFooterUntilTheEndMarker() throws Exception {
        // more than 4 played tracks give the "recently played" row, which the page index leaves out
        ArrayList<ArrayList<Track>> recent = new ArrayList<>();
        // Five played tracks; m1 has the highest sectionId.
        recent.add(TestSupport.tracks("m1", "m2", "m3", "m4", "m5"));
        Paper.book().write("recentlyPlayedMusic", recent);
        MusicListFragment fragment = start();
        RecyclerView list = fragment.recyclerView;
        // The adapter reports type 2 for the header, 3 for the recently played row, and 4 at
        // position 3, which sections() shows as the first "adds" group.
        assertEquals(2, list.getAdapter().getItemViewType(0));
        assertEquals(3, list.getAdapter().getItemViewType(1));
        assertEquals(4, list.getAdapter().getItemViewType(3));
        RecyclerView.ViewHolder recentRow = list.findViewHolderForAdapterPosition(1);
        assertEquals("Recently played music", ((TextView) recentRow.itemView.findViewById(R.id.itemTitle)).getText().toString());

        boolean footerShown = false;
        // A 300 px scroll may reach the end and add an "skp" footer group. footerShown records
        // whether a footer was ever last, and await waits for the footer to be replaced, so each
        // page has loaded before the next scroll.
        for (int i = 0; i < 30; i++) {
            list.scrollBy(0, 300);
            footerShown |= sections(fragment).get(fragment.songGroups.size() - 1).equals("skp");
            await(() -> !sections(fragment).contains("skp"));
        }
        assertTrue(footerShown);
        // Ten rows: the nine of the plain catalogue plus the recently played row in second place,
        // with no footer left.
        assertEquals(Arrays.asList("header", "recentlyplayed", "Aarti", "adds", "Chhath Geet", "Mantra", "Bhajan", "Kirtan", "adds", "Lok Geet"), sections(fragment));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void scrolledToItsEndTheTabShowsEverySectionOfTheCatalogueInOrder() throws Exception {
        MusicListFragment fragment = start();
        for (int i = 0; i < 30; i++) {
            fragment.recyclerView.scrollBy(0, 300);
            // Thirty scrolls are more than the catalogue needs; once no footer appears, await
            // returns after one idle round.
            await(() -> !sections(fragment).contains("skp"));
        }
        assertEquals(Arrays.asList("header", "Aarti", "adds", "Chhath Geet", "Mantra", "Bhajan", "Kirtan", "adds", "Lok Geet"), sections(fragment));
        assertEquals(9, fragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aFailedFetchShowsTheErrorAndRetryLoads() throws Exception {
        // Stopped before the activity is built, so the first fetch of both the music tab and the
        // video tab fails.
        TestSupport.stopServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MusicListFragment fragment = (MusicListFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(0);
        VideoListFragment videos = (VideoListFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(1);
        // Only the video tab's views are used, so its error view and list are looked up by id
        // under its view.
        await(() -> fragment.errorView.getVisibility() == View.VISIBLE && videos.getView().findViewById(R.id.errorview).getVisibility() == View.VISIBLE);
        // The text is checked as well, since an empty error message would still pass the
        // visibility check.
        assertNotEquals("", fragment.errorMessageText.getText().toString());

        TestSupport.startServer();
        // Both retries are clicked, because each tab fetches on its own and both had failed.
        fragment.getView().findViewById(R.id.buttonRetry).performClick();
        videos.getView().findViewById(R.id.buttonRetry).performClick();
        await(() -> fragment.recyclerView.getVisibility() == View.VISIBLE && videos.getView().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.errorView.getVisibility());
        assertEquals("header", sections(fragment).get(0));
    }

    @Test
    public void retryAfterALaterPageFailedAsksForThatPageUnderTheList() throws Exception {
        MusicListFragment fragment = start();
        // The first page is already in, so only the next page request fails.
        TestSupport.stopServer();
        // Scrolls only until a footer appears; the failed request then shows the error view.
        for (int i = 0; i < 30 && !sections(fragment).contains("skp"); i++) {
            fragment.recyclerView.scrollBy(0, 300);
        }
        await(() -> fragment.errorView.getVisibility() == View.VISIBLE);

        TestSupport.startServer();
        fragment.getView().findViewById(R.id.buttonRetry).performClick();
        // Checked right after the click, before the looper idles: the list stays visible and the
        // shimmer stays hidden while the failed page is requested again under the existing rows.
        assertEquals(View.VISIBLE, fragment.recyclerView.getVisibility());
        assertEquals(View.GONE, fragment.shimmerLayout.getVisibility());
        await(() -> !sections(fragment).contains("skp"));
        // The final order matches an unbroken load, so the failed page is neither lost nor loaded
        // twice.
        assertEquals(Arrays.asList("header", "Aarti", "adds", "Chhath Geet", "Mantra", "Bhajan", "Kirtan", "adds", "Lok Geet"), sections(fragment));
    }

    @Test
    public void bannerRowsHoldOneBannerWhateverHolderTheyGet() throws Exception {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = start().recyclerView.getAdapter();
        // a holder recycled from one banner row to the other, and a new holder at a row shown before
        RecyclerView.ViewHolder recycled = adapter.onCreateViewHolder(new FrameLayout(TestSupport.app()), 4);
        adapter.onBindViewHolder(recycled, 2);
        adapter.onBindViewHolder(recycled, 7);
        RecyclerView.ViewHolder fresh = adapter.onCreateViewHolder(new FrameLayout(TestSupport.app()), 4);
        adapter.onBindViewHolder(fresh, 2);
        // Each banner_container must hold exactly one child, so rebinding never stacks a second
        // banner in a holder.
        assertEquals(1, ((ViewGroup) recycled.itemView.findViewById(R.id.banner_container)).getChildCount());
        assertEquals(1, ((ViewGroup) fresh.itemView.findViewById(R.id.banner_container)).getChildCount());
    }

    @Test
    public void closingTheMainScreenStopsTheCarouselTimersOfBothLists() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainPagerAdapter pages = (MainPagerAdapter) ((ViewPager) controller.get().findViewById(R.id.view_pager)).getAdapter();
        View music = pages.getItem(0).getView().findViewById(R.id.list);
        View videos = pages.getItem(1).getView().findViewById(R.id.list);
        // Waits until both lists have bound more than one row before the timer fields are read.
        await(() -> ((RecyclerView) music).getChildCount() > 1 && ((RecyclerView) videos).getChildCount() > 1);
        RecyclerView.Adapter<?> musicAdapter = ((RecyclerView) music).getAdapter();
        RecyclerView.Adapter<?> videoAdapter = ((RecyclerView) videos).getAdapter();
        // The fields are read by name through reflection, so renaming autoScrollTimer or
        // carouselTimer in the adapters breaks this test.
        assertNotNull(ReflectionHelpers.getField(musicAdapter, "autoScrollTimer"));
        assertNotNull(ReflectionHelpers.getField(videoAdapter, "carouselTimer"));

        // Runs pause, stop and destroy; both fields must be null afterwards.
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(musicAdapter, "autoScrollTimer"));
        assertNull(ReflectionHelpers.getField(videoAdapter, "carouselTimer"));
    }

    private View card(MusicListFragment fragment, int row, int index) {
        // row is the adapter position in the outer list and index is a child of that row's inner
        // card list; with no recently played row, row 1 is the Aarti section.
        RecyclerView cards = fragment.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recycler_view_list);
        return cards.getChildAt(index);
    }

    @Test
    public void aCardTapRecordsTheTrackAndOpensThePlayerOnTheList() throws Exception {
        MusicListFragment fragment = start();
        // Card 1 of the Aarti row: the player gets position 1 and the row's tracks in card order.
        card(fragment, 1, 1).performClick();
        Intent player = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("position", -1));
        ArrayList<Track> list = player.getParcelableArrayListExtra("data");
        assertEquals(Arrays.asList("Chhathi Maiya Aarti", "Surya Dev Aarti", "Sandhya Aarti"), Arrays.asList(list.get(0).getTitle(), list.get(1).getTitle(), list.get(2).getTitle()));

        card(fragment, 1, 0).performClick();
        // Three taps in all (m5, m4, m5): the repeat of m5 moves it to the front instead of adding
        // a copy, so the list reads m5, m4, and the counter ends at 3.
        card(fragment, 1, 1).performClick();
        ArrayList<Track> recent = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<Track>>()).get(0);
        assertEquals(2, recent.size());
        assertEquals("m5", recent.get(0).getId());
        assertEquals("m4", recent.get(1).getId());
        assertEquals(3, (int) Paper.book().read("pkeyRecently", 0));

        // at most 20 are kept
        ArrayList<Track> full = new ArrayList<>();
        // Twenty tracks from x20 down to x1 with sectionIds 20 to 1, written over what the taps
        // stored, with the counter one past them.
        for (int i = 20; i > 0; i--) {
            full.add(TestSupport.track("x" + i, "Old " + i, false));
            full.get(full.size() - 1).setSectionId("" + i);
        }
        ArrayList<ArrayList<Track>> stored = new ArrayList<>();
        stored.add(full);
        Paper.book().write("recentlyPlayedMusic", stored);
        Paper.book().write("pkeyRecently", 21);
        // Card 2 is m6.
        card(fragment, 1, 2).performClick();
        recent = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<Track>>()).get(0);
        assertEquals(20, recent.size());
        assertEquals("m6", recent.get(0).getId());
        // the oldest is dropped, the previous newest stays
        assertEquals("x20", recent.get(1).getId());
        assertEquals("x2", recent.get(19).getId());
    }

    @Test
    public void theCardMenuAddsAFavouriteAndThenRemovesIt() throws Exception {
        MusicListFragment fragment = start();
        // The first menu item's title depends on whether m4 is already under favList, so the same
        // item switches from add to remove.
        card(fragment, 1, 0).findViewById(R.id.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Add to favourites", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ArrayList<Track> favourites = Paper.book().read("favList", new ArrayList<Track>());
        assertEquals("m4", favourites.get(0).getId());
        // primarykey is 1 after the first addition.
        assertEquals(1, (int) Paper.book().read("primarykey", 0));

        card(fragment, 1, 0).findViewById(R.id.moreButton).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Remove from favourites", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertTrue(Paper.book().read("favList", new ArrayList<Track>()).isEmpty());
    }
}
