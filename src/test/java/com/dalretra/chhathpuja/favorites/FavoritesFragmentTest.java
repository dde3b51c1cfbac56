/*
 * Tests the favourites tab, page 2 of MainActivity's pager, which shows the tracks stored under
 * "favList" in Paper. A tap opens MusicActivity for audio, and VideoPlayer for video with the URL
 * taken from the track's audioName. A swipe goes through onItemSwiped, an empty list shows the
 * empty view with its message, and the Snackbar's undo returns the last removed track to both the
 * list and Paper. As in the downloads test, a reload whose background work runs on its own thread
 * must not change the adapter before the main looper runs, and a tap after a removal uses the
 * row's updated position.
 */
package com.dalretra.chhathpuja.favorites;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.MainPagerAdapter;
import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.VideoPlayer;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
    }

    @Test
    public void theTabOpensAudioInThePlayerAndVideoInTheVideoPlayerAndSwipeRemovesWithUndo() throws Exception {
        // The sectionIds 1, 0 and -1 go with the row order the taps rely on: m4 at 0, v3 at 1, v4
        // at 2.
        ArrayList<Track> favourites = TestSupport.tracks("m4");
        Track video = TestSupport.track("v3", "Aarti Video", true);
        video.setSectionId("0");
        favourites.add(video);
        // a favourite without a type plays as a video
        Track untyped = TestSupport.track("v4", "Untyped Video", true);
        untyped.setSectionId("-1");
        untyped.setType(null);
        favourites.add(untyped);
        Paper.book().write("favList", favourites);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoritesFragment fragment = (FavoritesFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(2);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 3);
        list.getChildAt(2).performClick();
        // The url extra is the full media URL that track() put in the video's audioName.
        assertEquals(TestSupport.serverUrl() + "media/v4.wav", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // Removing v4 first leaves the two rows tapped below at positions 0 and 1.
        fragment.onItemSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT, 2);
        await(() -> list.getChildCount() == 2);

        list.getChildAt(0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), player.getComponent().getClassName());
        // Audio opens at its index within the shown list.
        assertEquals(0, player.getIntExtra("position", -1));
        list.getChildAt(1).performClick();
        Intent videoPlayer = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), videoPlayer.getComponent().getClassName());
        assertEquals(TestSupport.serverUrl() + "media/v3.wav", videoPlayer.getStringExtra("url"));

        // Index 1 is removed before index 0, so each holder is still at the position passed with
        // it.
        fragment.onItemSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        fragment.onItemSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        await(() -> fragment.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("No favorites found.", fragment.emptyText.getText().toString());
        // A single undo restores only m4, the last track removed, so one row comes back and Paper
        // holds m4 again.
        fragment.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        await(() -> list.getChildCount() == 1);
        assertEquals("m4", Paper.book().read("favList", new ArrayList<Track>()).get(0).getId());
    }

    @Test
    public void aReloadChangesTheListOnlyOnTheMainThread() throws Exception {
        Paper.book().write("favList", TestSupport.tracks("m4"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoritesFragment fragment = (FavoritesFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(2);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 1);

        Paper.book().write("favList", TestSupport.tracks("m4", "m5"));
        // The override is installed after the first load, so only the reload's task runs through
        // the joining executor.
        TestSupport.backgroundWorkOnItsOwnThread();
        fragment.reloadFavorites();
        // the storage is read, but the list the adapter shows is not touched off the main thread
        assertEquals(1, list.getAdapter().getItemCount());
        await(() -> list.getChildCount() == 2);
    }

    @Test
    public void aTapAfterASwipeRemoveOpensThePlayerAtTheRowsCurrentPosition() throws Exception {
        Paper.book().write("favList", TestSupport.tracks("m4", "m5"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FavoritesFragment fragment = (FavoritesFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(2);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 2);

        // After m4 is removed, m5 must be sent at position 0, with the data list starting at m5.
        fragment.onItemSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("position", -1));
        assertEquals("m5", ((Track) player.getParcelableArrayListExtra("data").get(0)).getId());
    }
}
