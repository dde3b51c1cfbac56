/*
 * Shows one section of songs or videos as a grid. The items come either from recently played
 * history stored with Paper or from a network fetch. onCreate reads the "type" and "section"
 * extras, picks the data source and builds a MoreAdapter over the items list. Fetched results
 * arrive later on the main thread through EventBus, as onMessageEventAudio or OnError, and are
 * appended to that same list. The activity is registered with EventBus only between onStart and
 * onStop. Video taps come back through onUrlSelected and may show an interstitial ad first;
 * playback then starts when the ad is dismissed.
 */
package com.dalretra.chhathpuja.morefragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.networking.MusicFetcher;
import com.dalretra.chhathpuja.video.VideoPlayer;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.paperdb.Paper;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GridListFragment extends AppCompatActivity implements MoreAdapter.UrlCallback {
    RecyclerView recyclerView;

    MoreAdapter adapter;

    ProgressBar progressBar;

    LinearLayout errorView;

    TextView errorMessage;

    private ClickListener listener;

    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Starts at 3 only so onCreate takes the grid branch; it is then replaced by the stored screen
     * width divided by 360.
     */
    private int spanCount = 3;
    /**
     * 0 puts the adapter in music mode and 1 in video mode; any other value leaves the list
     * without an adapter.
     */
    int type = 0;
    String section = "More";
    /**
     * The outer list holds sections, and the adapter shows only the inner list at index 0. The
     * adapter keeps a reference to this list, so appends show up after notifyDataSetChanged.
     */
    ArrayList<ArrayList<Track>> items = new ArrayList<>();
    /**
     * Kept so the interstitial dismissal listener can start the player with the last selected url.
     */
    private String videoUrl = "";


    /**
     * Shows a loaded, still valid interstitial and leaves playback to onInterstitialDismissed.
     * With no ad loaded, or an invalidated one, the player starts at once with the url extra.
     */
    private void playVideo(String videoUrl) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (interstitialAd.isAdInvalidated()) {
                Intent intent = new Intent(this, VideoPlayer.class);
                intent.putExtra("url", videoUrl);
                startActivity(intent);
                return;
            }
            interstitialAd.show();
        } else {
            Intent intent = new Intent(this, VideoPlayer.class);
            intent.putExtra("url", videoUrl);
            startActivity(intent);
        }
    }

    /**
     * Receives any String posted on the default EventBus while registered, and swaps the progress
     * bar and list for the error panel showing that text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnError(String msg) {

        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorMessage.setText(msg);
    }


    /**
     * Called by MoreAdapter in video mode with the track's audio name, which is used as the video
     * url.
     */
    @Override
    public void onUrlSelected(String videoUrl) {
        this.videoUrl = videoUrl;

        playVideo(videoUrl);
    }


    /**
     * Declares no methods; the listener field passed to the adapter is not set in this class.
     */
    public interface ClickListener {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gridlist_list);

        // Paper must be initialised before any of the Paper.book() reads below.
        Paper.init(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView titleView = findViewById(R.id.title);

        bannerAd = new AdView(GridListFragment.this, getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        // Add the ad view to your activity layout
        adContainer.addView(bannerAd);
        AdSettings.addTestDevice("TEST_DEVICE_ID_1");
        AdSettings.addTestDevice("TEST_DEVICE_ID_2");
        // Request an ad
        bannerAd.loadAd();

        // Created here but loaded in onResume, which runs after onCreate.
        interstitialAd = new InterstitialAd(GridListFragment.this, getString(R.string.intelactualadid));


        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                // Interstitial ad failed to load

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            // Starts playback after the ad closes, using the url stored by onUrlSelected.
            @Override
            public void onInterstitialDismissed(Ad ad) {

                Intent intent = new Intent(GridListFragment.this, VideoPlayer.class);
                intent.putExtra("url", videoUrl);
                startActivity(intent);

            }
        };
        interstitialAd.setAdListener(interstitialAdListener);


        recyclerView = (RecyclerView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.moreloader);
        errorView = (LinearLayout) findViewById(R.id.errorview);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        // Retry hides the error panel and fetches the same section and type again; the result
        // returns through EventBus.
        findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                MusicFetcher fetcher = new MusicFetcher();
                fetcher.fetchMoreSongs(GridListFragment.this, section, type);

            }
        });

        // spanCount is still 3 here, so the grid branch runs. Columns are the stored width divided
        // by 360 with integer division, e.g. 1080/360 = 3 and 720/360 = 2.
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            spanCount = Paper.book().read("screenwidth", 0) / 360;
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        }

        Intent mainIntent = getIntent();

        // The extras replace the field defaults; a missing section extra leaves section null.
        if (mainIntent != null) {
            type = mainIntent.getIntExtra("type", 0);
            section = mainIntent.getStringExtra("section");

        }

        titleView.setText(section);

        // The two history sections are read from Paper without a fetch; any other section is
        // requested from the network.
        if (section.equalsIgnoreCase("Recently played music")) {

            // History is stored as a list of lists whose tracks sit at index 0, the shape the
            // adapter expects.
            this.items = Paper.book().read("recentlyPlayedMusic", new ArrayList<>());
            items.addAll(items);
            // The list is made visible only when history is not empty; otherwise the views keep
            // their layout visibility.
            if (items.size() > 0) {
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else if (section.equalsIgnoreCase("Recently played video")) {

            ArrayList<ArrayList<Track>> tempVideoList;

            ArrayList<ArrayList<VideoItem>> storedVideos = Paper.book().read("recentlyPlayedVideo", new ArrayList<>());

            // stored video entries are converted to tracks through JSON
            String json = new Gson().toJson(storedVideos);
            Type type1 = new TypeToken<ArrayList<ArrayList<Track>>>() {
            }.getType();
            // Gson fills only the Track fields whose JSON names also appear in the stored
            // VideoItem data.
            tempVideoList = new Gson().fromJson(json, type1);
            this.items = tempVideoList;
            items.addAll(items);
            if (items.size() > 0) {
                progressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            MusicFetcher fetcher = new MusicFetcher();
            fetcher.fetchMoreSongs(GridListFragment.this, section, type);
        }

        // The default case returns before the layout animation and sets no adapter.
        switch (type) {
            case 0:
                adapter = new MoreAdapter(this, items, listener, 0, this);
                recyclerView.setAdapter(adapter);
                break;
            case 1:
                adapter = new MoreAdapter(this, items, listener, 1, this);
                recyclerView.setAdapter(adapter);
                break;
            default:
                return;
        }


        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Fetched sections are appended to the items list the adapter already holds. The panel switch
     * happens only for a non-empty result, while the refresh runs every time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventAudio(final ArrayList<ArrayList<Track>> event) {

        items.addAll(event);
        if (event.size() > 0) {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads a new interstitial on each resume when none is loaded. Exceptions are printed, so
        // an ad failure does not stop the activity.
        try {
            AdSettings.addTestDevice("TEST_DEVICE_ID_1");
            AdSettings.addTestDevice("TEST_DEVICE_ID_2");
            if (!interstitialAd.isAdLoaded()) {
                interstitialAd.loadAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here lets the @Subscribe methods above receive posted events until onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
