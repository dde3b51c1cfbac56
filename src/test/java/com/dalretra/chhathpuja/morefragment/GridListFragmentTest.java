/*
 * Tests GridListFragment, started as an activity with a "type" and a "section" extra: 0 with a
 * music section, and 1 for the video list and for the failing fetch. open() builds the screen and
 * waits until either the grid has rows or the error view shows, so both success and failure
 * return. The tests check that a tap on a server section opens MusicActivity and puts the track at
 * the front of the 20-item recently played list, and that the card menu adds a favourite. They
 * also check that recently played videos read from Paper open VideoPlayer and move to the front,
 * and that retry refetches after a failure.
 */
package com.dalretra.chhathpuja.morefragment;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.VideoPlayer;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The "More" screen: one section from the content server, or a recently played list.
 */
@RunWith(RobolectricTestRunner.class)
public class GridListFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
        // The screen is started on its own here, so the value MainActivity stores at start is
        // written directly.
        Paper.book().write("screenwidth", 1233);
    }

    private GridListFragment open(int type, String section) throws Exception {
        Intent intent = new Intent(TestSupport.app(), GridListFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("section", section);
        GridListFragment screen = Robolectric.buildActivity(GridListFragment.class, intent).setup().get();
        // Returns on whichever comes first, rows or the error view, so a failed fetch does not
        // wait out the 10 s timeout.
        await(() -> screen.recyclerView.getChildCount() > 0 || screen.errorView.getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void aSectionComesFromTheServerAndATapRecordsAndPlaysIt() throws Exception {
        // 20 played tracks, x20 the newest: the tap keeps 20 and drops the oldest, x1
        ArrayList<ArrayList<Track>> played = new ArrayList<>();
        played.add(TestSupport.tracks(TestSupport.recentIds()));
        Paper.book().write("recentlyPlayedMusic", played);
        // The counter is one past the 20 stored tracks; MusicListTest sees it reach 3 after three
        // taps.
        Paper.book().write("pkeyRecently", 21);
        GridListFragment screen = open(0, "Mantra");
        assertEquals(2, screen.recyclerView.getChildCount());
        screen.recyclerView.getChildAt(1).performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), player.getComponent().getClassName());
        // The position is the tapped cell's index, here 1 of the two rows from the Mantra section.
        assertEquals(1, player.getIntExtra("position", -1));
        ArrayList<Track> recent = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<Track>>()).get(0);
        assertEquals(20, recent.size());
        // The tapped m11 goes first and the earlier items shift down; x1, last in recentIds, falls
        // off, which leaves x2 at index 19.
        assertEquals("m11", recent.get(0).getId());
        assertEquals("x20", recent.get(1).getId());
        assertEquals("x2", recent.get(19).getId());

        screen.recyclerView.getChildAt(0).findViewById(R.id.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly on the first menu item of the first cell, which adds m10
        // to favourites.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals("m10", Paper.book().read("favList", new ArrayList<Track>()).get(0).getId());
    }

    @Test
    public void recentlyPlayedVideosComeFromPaperAndATapPlaysTheVideo() throws Exception {
        ArrayList<ArrayList<Track>> played = new ArrayList<>();
        played.add(new ArrayList<>());
        for (int i = 1; i <= 2; i++) {
            Track video = TestSupport.track("v" + i, "Video " + i, true);
            video.setSectionId("" + (2 - i));
            played.get(0).add(video);
        }
        // A round trip through Gson turns the tracks into VideoItem lists, the element type the
        // test reads back later. v1 gets sectionId 1 and v2 gets 0.
        ArrayList<ArrayList<VideoItem>> stored = new Gson().fromJson(new Gson().toJson(played), new TypeToken<ArrayList<ArrayList<VideoItem>>>() {
        }.getType());
        Paper.book().write("recentlyPlayedVideo", stored);
        // The counter is one past the two stored videos.
        Paper.book().write("pkeyRecentlyv", 2);

        GridListFragment screen = open(1, "Recently played video");
        assertEquals(2, screen.recyclerView.getChildCount());
        screen.recyclerView.getChildAt(1).performClick();
        assertEquals(VideoPlayer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ArrayList<VideoItem> recent = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoItem>>()).get(0);
        // Tapping v2, second in the list, moves it to the front; its media name keeps the full URL
        // that track() gave the video.
        assertEquals("v2", recent.get(0).getId());
        assertEquals(TestSupport.serverUrl() + "media/v2.wav", recent.get(0).getMediaName());
        assertEquals("v1", recent.get(1).getId());
    }

    @Test
    public void aFailedFetchShowsTheErrorAndRetryFetchesAgain() throws Exception {
        // Stopped before open so that the first fetch fails; open still returns because it also
        // waits for the error view.
        TestSupport.stopServer();
        GridListFragment screen = open(1, "Katha");
        assertEquals(View.VISIBLE, screen.errorView.getVisibility());
        // Restarted on the same port before retry, so the second fetch succeeds and the grid
        // becomes visible with two rows.
        TestSupport.startServer();
        screen.findViewById(R.id.buttonRetry).performClick();
        await(() -> screen.recyclerView.getChildCount() == 2);
        assertEquals(View.VISIBLE, screen.recyclerView.getVisibility());
    }
}
