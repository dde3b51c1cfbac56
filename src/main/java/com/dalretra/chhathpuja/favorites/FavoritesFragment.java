/*
 * Shows the saved favorites in a list with a banner ad, swipe-to-delete with undo, and an
 * interstitial ad before video playback. onCreateView builds the ads, gives a new shared list to
 * FavoritesAdapter and starts LoadFavoritesTask. That task reads "favList" off the main thread and
 * copies the result into the same list. Swipes come in through SwipeCallback.SwipeListener, and
 * video taps through VideoSelectionListener. Both change or read that list. reloadFavorites loads
 * the list again and asks both ads to load. The banner and interstitial are destroyed in
 * onDestroy, and the banner is removed from its container in onDestroyView.
 */
package com.dalretra.chhathpuja.favorites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.VideoPlayer;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.snackbar.Snackbar;

import io.paperdb.Paper;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment implements FavoritesAdapter.VideoSelectionListener, SwipeCallback.SwipeListener, AdListener {


    public interface FavoritesHost {

    }

    public ArrayList<Track> favorites;
    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private FavoritesHost host;
    LinearLayout emptyView;
    TextView emptyText;
    RelativeLayout contentLayout;
    ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private AdView bannerAd;
    private LinearLayout bannerContainer;
    private InterstitialAd intelactualAd;
    /**
     * This holds the last URL chosen. The interstitial's dismiss callback plays this URL, because
     * the listener has no other way to get the URL that was tapped.
     */
    String currentUrl = "";
    private int viewMode = 1;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment;
        Bundle args;
        fragment = new FavoritesFragment();
        args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * If a loaded interstitial is still valid, it is shown, and the video starts only when the ad
     * is dismissed. Otherwise the player starts right away with the given url.
     */
    private void playVideo(String url) {


        if (intelactualAd != null && intelactualAd.isAdLoaded()) {
            if(intelactualAd.isAdInvalidated()) {
                Intent videoPlayer = new Intent(getActivity(), VideoPlayer.class);
                videoPlayer.putExtra("url", url);
                startActivity(videoPlayer);
            }else {
                // Playback waits for onInterstitialDismissed, which starts the player with
                // currentUrl.
                intelactualAd.show();
            }

        } else {
            Intent videoPlayer = new Intent(getActivity(), VideoPlayer.class);
            videoPlayer.putExtra("url", url);
            startActivity(videoPlayer);
        }
    }


    private void setupBannerAd() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        final float density = getResources().getDisplayMetrics().density;
        // The check is strictly greater than 3.0, so a density of 3.0 gets the 50-high banner and
        // a density of 3.5 gets the 90-high one.
        boolean largeBannerSize = density > 3.0D;
        AdSize sdkAdSize = largeBannerSize ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
        // The banner is only created and added to the container here. Loading happens later in
        // reloadFavorites, and the fragment receives its callbacks.
        bannerAd = new AdView(getActivity(), getString(R.string.banneradidbottom), sdkAdSize);
        bannerContainer.addView(bannerAd);
        bannerAd.setAdListener(this);

    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (intelactualAd != null) {
            intelactualAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favriote_main_list, container, false);

        // Paper must be set up before LoadFavoritesTask, or any adapter write, reaches the book.
        Paper.init(getActivity());

        contentLayout = (RelativeLayout) view.findViewById(R.id.favLayout);

        progressBar = (ProgressBar) view.findViewById(R.id.favProgress);

        // A recreated view replaces the interstitial, so the earlier one is destroyed first.
        if (intelactualAd != null) {
            intelactualAd.destroy();
        }
        intelactualAd = new InterstitialAd(getActivity(), getString(R.string.intelactualadid));
        intelactualAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // The URL comes from currentUrl, which onVideoSelected sets before the ad is
                // shown.
                Intent videoPlayer = new Intent(getActivity(), VideoPlayer.class);
                videoPlayer.putExtra("url", currentUrl);
                startActivity(videoPlayer);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });


        bannerContainer = (LinearLayout) view.findViewById(R.id.banner_containerfav);

        setupBannerAd();

        emptyView = (LinearLayout) view.findViewById(R.id.norecordview);
        emptyText = (TextView) view.findViewById(R.id.norecordtextView);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);


        // This single instance is shared with the adapter. The loader clears and refills it
        // instead of replacing it, because a new list object would not be seen by the adapter.
        favorites = new ArrayList<>();

        adapter = new FavoritesAdapter(getActivity(), favorites, this);




        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Drag directions are 0 and swipe is LEFT only, so rows can only be swiped left, and each
        // finished swipe calls onItemSwiped.
        SwipeCallback callback = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The first load begins as soon as the view is built, and the progress bar hides the
        // content until it finishes.
        new LoadFavoritesTask().execute();

        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,

                                    RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            }
        };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);



        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context does not implement FavoritesHost, host stays null.
        if (context instanceof FavoritesHost) {
            host = (FavoritesHost)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof FavoritesAdapter.FavoriteViewHolder) {

            try {
                // If the holder has no adapter position, this get throws before anything is
                // removed, and the catch below leaves the list as it was.
                String name = favorites.get(viewHolder.getAdapterPosition()).getTitle();


                // backup of removed item for undo purpose
                final Track resourceDetail = favorites.get(viewHolder.getAdapterPosition());
                final int deletedIndex = viewHolder.getAdapterPosition();

                // removeItem saves the shortened list right away, so the deletion persists even if
                // undo is never tapped.
                adapter.removeItem(deletedIndex);

                // When the last favorite is removed, the empty message replaces the list.
                if (favorites.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyText.setText("No favorites found.");
                }

                // showing snack bar with Undo option
                Snackbar snackbar = Snackbar
                        .make(coordinatorLayout, name + " removed!", 5000);

                // move the snack bar to the top of the screen
                View sbView = snackbar.getView();
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                params.gravity = Gravity.TOP;
                sbView.setLayoutParams(params);

                snackbar.show();
                snackbar.setAction("UNDO", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // undo is selected, restore the deleted item
                        adapter.insertItem(resourceDetail, deletedIndex);
                        // After undo the list has at least one item, so the list view is shown
                        // again and the empty view is hidden.
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            } catch (
                    Exception e) {
                e.printStackTrace();
            }


        }
    }

    class LoadFavoritesTask extends AsyncTask<String, Integer, ArrayList<Track>> {
        @Override
        protected void onPreExecute() {
            // The content stays hidden and the progress bar stays visible until onPostExecute
            // runs.
            contentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Track> doInBackground(String... params) {
            ArrayList<Track> tracks = new ArrayList<>();

            // Paper returns the given empty list when the key is missing, so a first run shows the
            // empty state instead of failing.
            tracks = Paper.book().read("favList", tracks);

            return tracks;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<Track> tracks) {
            // The shared list is refilled here, on the main thread the adapter reads it on.
            favorites.clear();

            favorites.addAll(tracks);
            // The visibility of the list and the empty view follows the loaded size, including
            // after a reload that returns nothing.
            if (favorites.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyText.setText("No favorites found.");
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // A full data change is reported because the whole list was replaced in place.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVideoSelected(String url) {

        // currentUrl must be set before playVideo, because the interstitial's dismiss callback
        // reads it.
        currentUrl = url;
        playVideo(url);
    }

    public void reloadFavorites() {
        // Each call starts a new background load, which refills the shared list when it finishes.
        new LoadFavoritesTask().execute();
        try {
            AdSettings.addTestDevice("TEST_DEVICE_HASH_1");
            AdSettings.addTestDevice("TEST_DEVICE_HASH_2");
            // The interstitial is loaded only if none is ready. Any exception here is caught on
            // its own, so the banner load below still runs.
            if (!intelactualAd.isAdLoaded()) {
                intelactualAd.loadAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The banner load has its own try, so a failure here does not affect the list reload or
        // the interstitial.
        try {
            AdSettings.addTestDevice("TEST_DEVICE_HASH_1");
            AdSettings.addTestDevice("TEST_DEVICE_HASH_2");
            bannerAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    @Override
    public void onDestroyView() {
        // The banner view is taken out of the container while it still exists. It is destroyed
        // later in onDestroy.
        bannerContainer.removeView(bannerAd);
        super.onDestroyView();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Banner errors and loads are received here but change nothing.
        if (bannerAd != null) {
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (bannerAd != null) {
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
