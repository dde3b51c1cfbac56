/*
 * Tests the downloads tab, page 3 of MainActivity's pager, which lists the tracks stored under
 * "downList" in Paper. Each test writes tracks to Paper before building the activity, takes
 * DownloadFragment from the adapter and waits for its RecyclerView to show the rows. The tests
 * cover a tap that starts MusicActivityOffline with the list and the position, swipes that empty
 * both the list and Paper, and an undo that brings one row back. They also cover a refresh whose
 * background read leaves the shown list alone until the main looper runs, and a tap after a
 * removal.
 */
package com.dalretra.chhathpuja.download;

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
import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
    }

    @Test
    public void theTabListsDownloadsOpensTheOfflinePlayerAndSwipeRemovesWithUndo() throws Exception {
        // Written before the activity is built, so the first load already finds two rows, m4 then
        // m5.
        Paper.book().write("downList", TestSupport.tracks("m4", "m5"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadFragment fragment = (DownloadFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(3);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 2);

        list.getChildAt(1).performClick();
        // getNextStartedActivity returns the intent the click started and removes it from the
        // queue.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicActivityOffline.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals("m5", ((Track) player.getParcelableArrayListExtra("data").get(1)).getId());

        // Both swipes take the holder at position 0, because the first removal moves m5 up to the
        // top row.
        fragment.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        fragment.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        await(() -> fragment.noRecordView.getVisibility() == View.VISIBLE);
        assertEquals("No downloads found.", fragment.noRecordText.getText().toString());
        // The removal reaches Paper and not only the adapter: the stored list is empty.
        assertEquals(0, Paper.book().read("downList", new ArrayList<Track>()).size());

        // The Snackbar's action view is found under the fragment's view. One undo brings back only
        // m5, the last removed track, so a single row returns and the empty view hides again.
        View undo = fragment.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        await(() -> list.getChildCount() == 1);
        assertEquals("m5", Paper.book().read("downList", new ArrayList<Track>()).get(0).getId());
        assertEquals(View.GONE, fragment.noRecordView.getVisibility());
    }

    @Test
    public void aRefreshChangesTheListOnlyOnTheMainThread() throws Exception {
        Paper.book().write("downList", TestSupport.tracks("m4"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadFragment fragment = (DownloadFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(3);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 1);

        Paper.book().write("downList", TestSupport.tracks("m4", "m5"));
        TestSupport.backgroundWorkOnItsOwnThread();
        // With the joining executor, the background read has finished when refresh returns, yet
        // downloads still holds one track until the main looper runs.
        fragment.refresh();
        // the storage is read, but the list the adapter shows is not touched off the main thread
        assertEquals(1, fragment.downloads.size());
        // await idles the main looper, which applies the two-track list that was read.
        await(() -> list.getChildCount() == 2);
    }

    @Test
    public void aTapAfterASwipeRemoveOpensThePlayerAtTheRowsCurrentPosition() throws Exception {
        Paper.book().write("downList", TestSupport.tracks("m4", "m5"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadFragment fragment = (DownloadFragment) ((MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(3);
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 2);

        // Removing m4 leaves m5 at position 0, so the intent must carry position 0 and m5 first in
        // the data. This shows the row's current position is used, not the one it was first bound
        // at.
        fragment.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, player.getIntExtra("position", -1));
        assertEquals("m5", ((Track) player.getParcelableArrayListExtra("data").get(0)).getId());
    }
}
