/*
 * Shows pages of track groups in a list, where each inner list of tracks is one adapter row. Pages
 * are requested through MusicFetcher and arrive as EventBus events, which reach this fragment only
 * between onStart and onStop. onCreateView asks for page 0. Scrolling near the end appends a "skp"
 * placeholder group and asks for the next page. onMessageEvent either replaces the placeholder
 * with the new groups or, when a page's first track has no section, removes it and stops paging.
 * On the first page a "recentlyplayed" marker row is inserted when the saved recently played list
 * is long enough. onError swaps the list for an error view whose Retry repeats the last page.
 */
package com.dalretra.chhathpuja.music;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretra.chhathpuja.music.adapter.SectionAdapter;
import com.dalretra.chhathpuja.music.model.Label;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.networking.MusicFetcher;
import com.devotional.bhaktisongs.R;
import com.facebook.shimmer.ShimmerFrameLayout;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicListFragment extends Fragment {
    RecyclerView recyclerView;
    LinearLayout errorView;
    private MusicListListener listener;
    TextView errorMessageText;
    SectionAdapter songAdapter;
    /**
     * The same list object the adapter shows, so changes here appear once the adapter is notified.
     */
    ArrayList<ArrayList<Track>> songGroups;
    ShimmerFrameLayout shimmerLayout;
    /**
     * Cleared when a page with no section arrives; after that, scrolling requests nothing.
     */
    private boolean canLoadMore;
    /**
     * Lets the recently played row be inserted once; onDestroyView sets it back so a rebuilt view
     * adds it again.
     */
    boolean isFirstLoad = true;
    /**
     * The index of the page asked for last, which Retry asks for again.
     */
    int lastPage;

    /**
     * Read from Paper under "recentlyPlayedMusic"; the row is shown only when its first inner list
     * holds more than 4 tracks.
     */
    ArrayList<ArrayList<Track>> recentlyPlayed;

    public static MusicListFragment newInstance() {
        MusicListFragment fragment = new MusicListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // The last group is a "skp" placeholder while the next page is loading
    private boolean isPlaceholderAtEnd() {
        // Needs a non-empty songGroups whose last group has a first track; the scroll listener
        // calls it only while paging is on.
        return songGroups.get(songGroups.size() - 1).get(0).getSection().equalsIgnoreCase("skp");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFirstLoad = true;
        // Detaching the adapter stops its carousel timer and destroys its banner.
        recyclerView.setAdapter(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        songGroups = new ArrayList<>();

        recentlyPlayed = Paper.book().read("recentlyPlayedMusic", new ArrayList());
        // The page is requested before the views exist; its result is delivered on the main thread
        // after onStart registers with EventBus.
        loadPage(0);
        canLoadMore = true;
        errorView = view.findViewById(R.id.errorview);
        errorMessageText = view.findViewById(R.id.errorMessage);
        // Retry asks again for the page that failed. A later page's placeholder is still at the
        // end, so the list comes back with its loading footer; the first page shows the shimmer.
        view.findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shimmerLayout.setVisibility(songGroups.isEmpty() ? View.VISIBLE : View.GONE);

                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(songGroups.isEmpty() ? View.GONE : View.VISIBLE);
                loadPage(lastPage);
            }
        });
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        songAdapter = new SectionAdapter(getActivity(), songGroups, recentlyPlayed);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(songAdapter);
        shimmerLayout = view.findViewById(R.id.shimmerLayout);
        shimmerLayout.startShimmer();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (canLoadMore) {
                    if (isPlaceholderAtEnd()) {
                        return;
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Fires only when the last visible row is exactly the third from the end, e.g.
                    // row 7 of 10.
                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 3) {
                        // Append a loading placeholder and request the next page
                        ArrayList<Track> tracks = new ArrayList<>();
                        Track emptySong = new Track();
                        emptySong.setSection("skp");
                        tracks.add(emptySong);
                        songGroups.add(tracks);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the main thread's queue, so the insert is reported
                                // after the current scroll callback returns.
                                recyclerView.getAdapter().notifyItemInserted(songGroups.size() - 1);

                            }
                        });
                        // The page index counts the real groups: with 5 groups plus the
                        // placeholder the size is 6, so page 5 is requested. When the recently
                        // played row is present it adds one group, so 2 is subtracted instead.
                        if (recentlyPlayed.size() > 0 && recentlyPlayed.get(0).size() > 4)
                            loadPage(songGroups.size() - 2);
                        else
                            loadPage(songGroups.size() - 1);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    public void loadPage(int index) {
        // Recorded before the request, so Retry repeats the same page even if it failed.
        lastPage = index;
        MusicFetcher fetcher = new MusicFetcher();
        fetcher.fetchBhaktiSongs(getActivity(), index);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(Label error) {
        // The list and shimmer are hidden, and the Label's value is shown as the message.
        shimmerLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorMessageText.setText(error.getValue());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArrayList<ArrayList<Track>> event) {
        try {
            int currentCount = songGroups.size();
            if (event.get(0).get(0).getSection() != null) {
                songGroups.addAll(event);


                if (isFirstLoad && recentlyPlayed.size() > 0 && recentlyPlayed.get(0).size() > 4) {
                    isFirstLoad = false;
                    ArrayList<Track> tracks = new ArrayList<>();
                    Track recentlyPlayedMusic = new Track();
                    recentlyPlayedMusic.setSection("recentlyplayed");
                    tracks.add(recentlyPlayedMusic);
                    // The marker row goes at index 1, right after the first group.
                    songGroups.add(1, tracks);
                }
                // A non-zero count means the placeholder sits at index currentCount - 1: with 6
                // groups before a 1-group page, the size becomes 7, removal leaves 6, and one
                // insert is reported at 5.
                if (currentCount != 0) {
                    // Replace the loading placeholder with the new page
                    songGroups.remove(currentCount - 1);
                    recyclerView.getAdapter().notifyItemRangeInserted(currentCount - 1, songGroups.size() - currentCount);
                } else {
                    // On the first page the adapter is set again so every row binds, and the
                    // shimmer gives way to the list.
                    recyclerView.setAdapter(songAdapter);

                    recyclerView.setVisibility(View.VISIBLE);
                    shimmerLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }

            } else {
                // No more pages: drop the placeholder and stop loading
                songGroups.remove(currentCount - 1);
                recyclerView.getAdapter().notifyDataSetChanged();
                canLoadMore = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface MusicListListener {

    }

}
