/*
 * Drives a paged list of video sections held in videoGroups, the same list object handed to
 * SectionAdapter. onCreateView asks for page 0 and wires the list. Scrolling near the end appends
 * a footer group and asks for the next index. onPage runs only between onStart and onStop, while
 * the fragment is registered on the EventBus. It either shows the error view or replaces the
 * footer with the new sections. Groups made by group carry only a section name; the footer and the
 * recently played row are such groups.
 */
package com.dalretra.chhathpuja.video;

import android.content.Intent;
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

import com.dalretra.chhathpuja.networking.MusicFetcher;
import com.dalretra.chhathpuja.video.adapter.SectionAdapter;
import com.dalretra.chhathpuja.video.adapter.VideoAdapter;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;
import com.facebook.shimmer.ShimmerFrameLayout;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Video tab: pages of video sections fetched through MusicFetcher.fetchVideos, shown the way
 * MusicListFragment shows music, with a "skp" footer while the next page loads. A tap opens
 * VideoPlayer with the video's URL.
 */
public class VideoListFragment extends Fragment implements VideoAdapter.OnItemClickListener {
    RecyclerView recyclerView;
    LinearLayout errorView;
    TextView errorMessageText;
    ShimmerFrameLayout shimmerLayout;
    SectionAdapter sectionAdapter;
    ArrayList<ArrayList<VideoItem>> videoGroups;
    ArrayList<ArrayList<VideoItem>> recentlyPlayed;
    private boolean canLoadMore;
    /**
     * Stays true until the recently played row is inserted, so it also tells the page index
     * arithmetic whether that extra row is in videoGroups.
     */
    boolean isFirstLoad = true;
    /**
     * The index of the page asked for last, which Retry asks for again.
     */
    int lastPage;

    /**
     * The event of one video page, or of its failure when error is set.
     */
    public static class VideoPage {
        /**
         * MusicFetcher always sets exactly one of sections and error; onPage checks error first.
         */
        final ArrayList<ArrayList<VideoItem>> sections;
        final String error;

        public VideoPage(ArrayList<ArrayList<VideoItem>> sections, String error) {
            this.sections = sections;
            this.error = error;
        }
    }

    public static VideoListFragment newInstance() {
        return new VideoListFragment();
    }

    /**
     * Builds a one-item group whose item has only its section set, used as a marker row rather
     * than real content.
     */
    private ArrayList<VideoItem> group(String section) {
        ArrayList<VideoItem> items = new ArrayList<>();
        VideoItem item = new VideoItem();
        item.setSection(section);
        items.add(item);
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        videoGroups = new ArrayList<>();
        isFirstLoad = true;
        // Read before the first page arrives so onPage can decide whether to insert the recently
        // played row; an absent key yields the empty default.
        recentlyPlayed = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoItem>>());
        // Can be requested before the views below are found: the result is delivered on the main
        // thread, so it cannot arrive before this method returns.
        loadPage(0);
        canLoadMore = true;
        errorView = view.findViewById(R.id.errorview);
        errorMessageText = view.findViewById(R.id.errorMessage);
        // Retry asks again for the page that failed; after the first page the list comes back with
        // its loading footer.
        view.findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shimmerLayout.setVisibility(videoGroups.isEmpty() ? View.VISIBLE : View.GONE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(videoGroups.isEmpty() ? View.GONE : View.VISIBLE);
                loadPage(lastPage);
            }
        });
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        sectionAdapter = new SectionAdapter(getActivity(), videoGroups, this, recentlyPlayed);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(sectionAdapter);
        shimmerLayout = view.findViewById(R.id.shimmerLayout);
        shimmerLayout.startShimmer();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The footer test stops a second request while one is pending. The exact position
                // match fires as the row three from the end becomes the last visible one.
                if (canLoadMore && !videoGroups.isEmpty()
                        && !videoGroups.get(videoGroups.size() - 1).get(0).getSection().equalsIgnoreCase("skp")
                        && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 3) {
                    // The index below counts this footer. With five sections plus the recently
                    // played row, the footer makes seven groups and the index is 7 - 2 = 5.
                    // Without that row it is 6 - 1 = 5. Either way the index is the number of
                    // sections already held.
                    videoGroups.add(group("skp"));
                    // RecyclerView rejects adapter change notifications made inside a scroll
                    // callback, so the insert is announced on a later main-loop turn.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sectionAdapter.notifyItemInserted(videoGroups.size() - 1);
                        }
                    });
                    // the index counts the groups shown, less the footer and the recently played row
                    loadPage(videoGroups.size() - (isFirstLoad ? 1 : 2));
                }
            }
        });
        return view;
    }

    public void loadPage(int index) {
        lastPage = index;
        new MusicFetcher().fetchVideos(getActivity(), index);
    }

    @Override
    public void onItemClick(int pos, String url) {
        Intent videoPlayer = new Intent(getActivity(), VideoPlayer.class);
        videoPlayer.putExtra("url", url);
        startActivity(videoPlayer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter stops its carousel timer.
        recyclerView.setAdapter(null);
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
    public void onPage(VideoPage page) {
        if (page.error != null) {
            shimmerLayout.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            errorMessageText.setText(page.error);
            return;
        }
        int currentCount = videoGroups.size();
        // A first item without a section marks the end of the data.
        if (page.sections.get(0).get(0).getSection() == null) {
            // Any group present means a request after the first, which the scroll listener or
            // Retry made with the footer still last, so the last group is dropped.
            if (currentCount > 0) {
                videoGroups.remove(currentCount - 1);
            }
            sectionAdapter.notifyDataSetChanged();
            canLoadMore = false;
            return;
        }
        videoGroups.addAll(page.sections);
        if (isFirstLoad && recentlyPlayed.size() > 0 && recentlyPlayed.get(0).size() > 4) {
            isFirstLoad = false;
            // Index 1 places the row after the first section. This happens at most once, because
            // the flag is cleared here.
            videoGroups.add(1, group("recentlyplayed"));
        }
        if (currentCount != 0) {
            // The footer sat at currentCount - 1, before the appended sections. Example: 7 groups
            // with the footer plus 5 new ones gives 12, then 11 after removal, and 4 are reported
            // inserted from position 6.
            videoGroups.remove(currentCount - 1);
            sectionAdapter.notifyItemRangeInserted(currentCount - 1, videoGroups.size() - currentCount);
        } else {
            // First page: swap the shimmer for the list and redraw everything.
            recyclerView.setVisibility(View.VISIBLE);
            shimmerLayout.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            sectionAdapter.notifyDataSetChanged();
        }
    }
}
