/*
 * Robolectric tests of VideoListFragment, the second page of MainActivity's ViewPager, which loads
 * video sections from the TestSupport server into videoGroups and a RecyclerView of section rows
 * with nested card lists. Each test opens MainActivity, takes the fragment from the pager adapter
 * and waits for the list to render. The first test uses a card's menu to save a favourite, then
 * taps a card to record it among recent videos and open VideoPlayer. The others check that a newly
 * made banner holder bound at an earlier row gets its banner, and that a music page posted on
 * EventBus leaves videoGroups unchanged.
 */
package com.dalretra.chhathpuja.video;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.MainPagerAdapter;
import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.model.Track;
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
import org.robolectric.shadows.ShadowVideoView;

/**
 * The Video tab fed by the content server stand-in, and the video player it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
    }

    @Test
    public void theTabShowsVideoSectionsAndATapRecordsAndPlaysTheVideo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 1 of the pager adapter is the video tab.
        VideoListFragment fragment = (VideoListFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(1);
        // Loading finishes asynchronously; more than one child means the header row and at least
        // one section are bound.
        await(() -> fragment.recyclerView.getVisibility() == View.VISIBLE && fragment.recyclerView.getChildCount() > 1);
        // Group 0 is a header row marked "header", and the server's sections follow it.
        assertEquals("header", fragment.videoGroups.get(0).get(0).getSection());
        assertEquals("Aarti Videos", fragment.videoGroups.get(1).get(0).getSection());
        // Cards sit in a nested RecyclerView inside the row at adapter position 1.
        RecyclerView cards = fragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_view_list);

        cards.getChildAt(1).findViewById(R.id.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first menu item saves the video to favList as a Track of type "1", with the full
        // media URL as its audio name.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Track favourite = Paper.book().read("favList", new ArrayList<Track>()).get(0);
        assertEquals("1", favourite.getType());
        assertEquals(TestSupport.serverUrl() + "media/v4.wav", favourite.getAudioName());

        // 20 played videos, x20 the newest: the tap keeps 20 and drops the oldest, x1
        ArrayList<ArrayList<Track>> played = new ArrayList<>();
        // recentIds gives 20 ids, stored as one group under recentlyPlayedVideo and converted
        // through JSON to the VideoItem lists the fragment reads, with the pkeyRecentlyv counter
        // at 21.
        played.add(TestSupport.tracks(TestSupport.recentIds()));
        Paper.book().write("recentlyPlayedVideo", new Gson().fromJson(new Gson().toJson(played), new TypeToken<ArrayList<ArrayList<VideoItem>>>() {
        }.getType()));
        Paper.book().write("pkeyRecentlyv", 21);
        // Tapping the first card opens VideoPlayer with its URL and puts v3 at the front; the list
        // would hold 21, so x1 is dropped and x2 ends last.
        cards.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), open.getComponent().getClassName());
        String url = TestSupport.serverUrl() + "media/v3.wav";
        assertEquals(url, open.getStringExtra("url"));
        ArrayList<VideoItem> recent = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoItem>>()).get(0);
        assertEquals(20, recent.size());
        assertEquals("v3", recent.get(0).getId());
        assertEquals("x20", recent.get(1).getId());
        assertEquals("x2", recent.get(19).getId());

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, open).setup().get();
        // The player's content view holds its VideoView as the first child, which must carry the
        // URL and be started.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aNewBannerHolderAtARowShownBeforeGetsItsBanner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoListFragment fragment = (VideoListFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(1);
        await(() -> fragment.recyclerView.getChildCount() > 2);
        // A holder made for view type 4 outside the RecyclerView and bound at position 2, a row
        // already shown, must still receive exactly one banner view.
        RecyclerView.ViewHolder fresh = fragment.sectionAdapter.onCreateViewHolder(new FrameLayout(activity), 4);
        fragment.sectionAdapter.onBindViewHolder(fresh, 2);
        assertEquals(1, ((ViewGroup) fresh.itemView.findViewById(R.id.banner_container)).getChildCount());
    }

    @Test
    public void aMusicPageNeverReachesTheVideoList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoListFragment fragment = (VideoListFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(1);
        await(() -> fragment.recyclerView.getVisibility() == View.VISIBLE);
        int groups = fragment.videoGroups.size();
        ArrayList<ArrayList<Track>> musicPage = new ArrayList<>();
        musicPage.add(TestSupport.tracks("m4"));
        // A list of Track lists, the shape of a music page, posted on the default EventBus must
        // not change videoGroups.
        org.greenrobot.eventbus.EventBus.getDefault().post(musicPage);
        assertEquals(groups, fragment.videoGroups.size());
    }
}
