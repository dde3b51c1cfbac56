/*
 * Builds a vertical home-screen list where each row is one group of tracks, and the section string
 * of the row's first track picks how the row is shown. Position 0 becomes an auto-scrolling header
 * carousel. Later rows become a banner ad, a recently played row, a progress footer or a titled
 * horizontal row. Each track row gets its own SongAdapter, and the recently played row shows the
 * first list of recentSections instead of its own group. A Timer posts to a Handler to drive the
 * carousel, with scrollPosition and autoScrollTimer shared by every header bind;
 * onDetachedFromRecyclerView destroys the last banner and stops and clears the timer.
 */
package com.dalretra.chhathpuja.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.dalretra.chhathpuja.morefragment.GridListFragment;
import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One list of tracks per row; getItemViewType reads element 0 of every row after position 0,
     * so those rows must hold at least one track.
     */
    private ArrayList<ArrayList<Track>> sections;
    private Context context;
    /**
     * Created by the first header bind and reused by later ones; null means no carousel timer has
     * been scheduled since construction or the last detach.
     */
    Timer autoScrollTimer;
    /**
     * Holds only the most recently created banner, so detach destroys that one alone.
     */
    private AdView bannerAd;
    /**
     * Only element 0 is read, as the content of the recently played row.
     */
    ArrayList<ArrayList<Track>> recentSections;
    public SectionAdapter(Context context, ArrayList<ArrayList<Track>> sections,ArrayList<ArrayList<Track>> recentSections) {
        this.sections = sections;
        this.context = context;
        this.recentSections=recentSections;
    }
    @Override
    public int getItemCount() {
        // A null sections list shows as an empty list instead of failing.
        return (null != sections ? sections.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position==0)
            return 2;
        else  if (sections.get(position).get(0).getSection().equalsIgnoreCase("adds"))
            return 4;
        else  if (sections.get(position).get(0).getSection().equalsIgnoreCase("recentlyplayed"))
            return 3;
        else if (sections.get(position).get(0).getSection().equalsIgnoreCase("skp"))
            return 1;
        else {
            return 0;
        }

    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 4, 2, 0 or 3 falls through to the footer layout, which is how type 1
        // is handled.
        if (viewType == 4) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_banner_ads, parent, false);
            return new BannerHolder(itemView);
        }else
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
            return new HeaderHolder(itemView);
        }
        else if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new SectionHolder(itemView);
        }

        else if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new RecentHolder(itemView);
        }

        else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_footer, parent, false);
            return new FooterHolder(itemView);
        }
    }
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof BannerHolder){
            BannerHolder sh = (BannerHolder) holder;
            // load each banner holder only once: a recycled holder keeps its banner at any banner
            // position, and a new one gets its own
            if (sh.adContainer.getChildCount() == 0) {
                // The ad unit id comes from the banneradidbottom string resource, and each new
                // banner replaces the one held in bannerAd.
                bannerAd = new AdView(context,context.getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
                sh.adContainer.addView(bannerAd);
                AdSettings.addTestDevice("TEST_DEVICE_HASH_1");
                AdSettings.addTestDevice("TEST_DEVICE_HASH_2");
                bannerAd.loadAd();
            }
        }
        else
        if (holder instanceof SectionHolder) {
            SectionHolder sh = (SectionHolder) holder;
            // The row title is the section string itself, and the More button sends that same
            // string as the "section" extra with "type" 0.
            final String section = sections.get(position).get(0).getSection();
            final ArrayList<Track> tracks = sections.get(position);
            sh.titleView.setText(section);
            // A new SongAdapter and LinearLayoutManager are set on every bind, so a recycled
            // holder shows the new row's tracks rather than the old ones.
            SongAdapter itemAdapter = new SongAdapter(context, tracks);
            sh.recyclerView.setHasFixedSize(true);
            sh.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            sh.recyclerView.setAdapter(itemAdapter);
            // Nested scrolling is turned off so the horizontal child list does not take part in
            // the outer list's vertical scrolling.
            sh.recyclerView.setNestedScrollingEnabled(false);
            sh.moreButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(context, GridListFragment.class);
                    i.putExtra("type",0);
                    i.putExtra("section",section);
                    context.startActivity(i);
                }
            });
        }
        else
            if (holder instanceof HeaderHolder){
                final HeaderHolder sh = (HeaderHolder) holder;
                final ArrayList<Track> tracks = sections.get(position);
                SongAdapter itemAdapter = new SongAdapter(context, tracks);
                sh.recyclerView.setHasFixedSize(true);
                // Header holders only come from position 0, so this check always holds. A recycled
                // holder already has a fling listener from an earlier snap helper, so
                // attachToRecyclerView then throws IllegalStateException; the catch logs it and
                // the first helper keeps snapping.
                if (position==0){
                    try {
                        LinearSnapHelper snapHelper = new LinearSnapHelper();
                        snapHelper.attachToRecyclerView(sh.recyclerView);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
                sh.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                sh.recyclerView.setAdapter(itemAdapter);
                sh.recyclerView.setNestedScrollingEnabled(false);
                // auto-scroll the header carousel, wrapping back to the second item
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The value passed cycles from 1 up to size-2 and then back to 1. For
                        // example, with 5 tracks it goes 1, 2, 3, 1, 2, 3, and with 2 it stays 1.
                        // Index 0 and the last index are never passed.
                        if (scrollPosition >= tracks.size() - 1) {
                            scrollPosition = 1;
                        }
                        sh.recyclerView.smoothScrollToPosition(scrollPosition++);
                    }
                };
                // The first task runs 500 ms after scheduling and then every 3000 ms. It runs on
                // the Timer's own thread, so it only posts the scroll to the handler, which does
                // the view work on the thread that bound the holder.
                if (autoScrollTimer == null) {
                    autoScrollTimer = new Timer();
                    autoScrollTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(runnable);
                        }
                    }, 500, 3000);
                }
                // While a finger is down the parent is told not to intercept, so horizontal drags
                // stay in the carousel. A cancelled Timer cannot be rescheduled and this field
                // stays non-null, so auto-scroll does not start again until the adapter is
                // detached.
                sh.recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only DOWN and UP are handled here; moves and cancels go straight to the
                        // view below.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                autoScrollTimer.cancel();
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                autoScrollTimer.cancel();
                                break;
                        }
                        // The event is passed to the view's own onTouchEvent and true is returned,
                        // so the list still drags and flings under the finger while this listener
                        // consumes the event.
                        v.onTouchEvent(event);
                        return true;
                    }
                });
            }

            else if (holder instanceof RecentHolder) {
                RecentHolder sh = (RecentHolder) holder;
                // Both the title and the More button's "section" extra are the fixed text
                // "Recently played music", not a section string from the data.
                sh.titleView.setText("Recently played music");
                // recentSections must hold at least one list when this row is bound.
                SongAdapter itemAdapter = new SongAdapter(context, recentSections.get(0));
                sh.recyclerView.setHasFixedSize(true);
                sh.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                sh.recyclerView.setAdapter(itemAdapter);
                sh.recyclerView.setNestedScrollingEnabled(false);
                sh.moreButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent i=new Intent(context, GridListFragment.class);
                        i.putExtra("type",0);
                        i.putExtra("section","Recently played music");
                        context.startActivity(i);
                    }
                });
            }

    }
    /**
     * Ordinary section row: title, horizontal track list and More button, all from list_item.
     */
    public class SectionHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected RecyclerView recyclerView;
        protected TextView moreButton;
        public SectionHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.itemTitle);
            this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.moreButton = (TextView)view.findViewById(R.id.btnMore);
        }
    }
    /**
     * Uses the same layout and views as SectionHolder; it is a separate class so onBindViewHolder
     * can tell the recently played row apart with instanceof.
     */
    public class RecentHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected RecyclerView recyclerView;
        protected TextView moreButton;
        public RecentHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.itemTitle);
            this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.moreButton = (TextView)view.findViewById(R.id.btnMore);
        }
    }


    /**
     * Header row holding only the carousel list from list_item_header.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        protected RecyclerView recyclerView;
        public HeaderHolder(View view) {
            super(view);
            this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list_header);
        }
    }
    /**
     * A banner is added into this container, and its child count shows whether this holder already
     * has one.
     */
    public class BannerHolder extends RecyclerView.ViewHolder {
        protected NativeAdLayout adContainer;
        public BannerHolder(View view) {
            super(view);
            this.adContainer = (NativeAdLayout) view.findViewById(R.id.banner_container);
        }
    }
    /**
     * Next carousel index, shared by every header bind. Detach does not reset it, so a new timer
     * resumes from where the old one stopped.
     */
    int scrollPosition = 1;
    final long DELAY_MS = 500;//delay in milliseconds before task is to be executed
    final long PERIOD_MS = 3000;
    /**
     * Holds only the progress bar from progress_footer; onBindViewHolder has no branch for it, so
     * it is never bound.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        public FooterHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.footer);
        }
    }
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        //Destroying adview to save resources
        if (bannerAd != null)
            bannerAd.destroy();
        // The carousel's timer stops with the list; a header bound again starts a new one.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
    }
}
