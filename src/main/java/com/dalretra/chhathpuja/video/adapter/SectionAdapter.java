/*
 * Builds the vertically stacked home list of video rows: each entry of the outer list becomes one
 * row, and the row's kind comes from its position and from the section name of its first item.
 * getItemViewType maps each row to a numeric type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it in. Content rows get a horizontal VideoAdapter that shares
 * this adapter's click listener. Row 0 is a carousel that a Timer scrolls on its own; that timer
 * and the carousel position are adapter fields kept across binds and cleared in
 * onDetachedFromRecyclerView. Ad rows get a banner view, and the recently played row reads only
 * the first list of recentItems.
 */
package com.dalretra.chhathpuja.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.dalretra.chhathpuja.morefragment.GridListFragment;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * One inner list per row. Rows after the first need at least one item, since their type and
     * title both come from the item at index 0.
     */
    private ArrayList<ArrayList<VideoItem>> sections;
    private Context context;
    private VideoAdapter.OnItemClickListener listener;
    /**
     * Next carousel item to scroll to. It starts at 1, the carousel runnable advances it, and as a
     * field it keeps its value across binds.
     */
    int carouselPosition = 1;
    /**
     * Only the list at index 0 is shown, in the recently played row.
     */
    ArrayList<ArrayList<VideoItem>> recentItems;
    /**
     * Timer delays in milliseconds: the first carousel scroll comes 500 ms after the timer starts,
     * then one follows every 3000 ms.
     */
    final long initialDelay = 500;
    final long period = 3000;
    /**
     * Null until the carousel is first bound, and null again after detach. The touch listener and
     * onDetachedFromRecyclerView both cancel it.
     */
    Timer carouselTimer;
    /**
     * Holds the banner created most recently; each ad holder keeps its own banner as a child view.
     */
    private AdView adView;


    /**
     * Holder for a titled horizontal row with a More button, used for view type 0.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected RecyclerView itemsView;
        protected TextView moreButton;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.itemTitle);
            itemsView = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            moreButton = (TextView) itemView.findViewById(R.id.btnMore);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        protected NativeAdLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = (NativeAdLayout) itemView.findViewById(R.id.banner_container);
        }
    }

    public class CarouselViewHolder extends RecyclerView.ViewHolder {
        protected RecyclerView recyclerView;

        public CarouselViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view_list_header);
        }
    }

    /**
     * Holder for view type 1 (section "skp"). onBindViewHolder binds nothing to it, so it only
     * shows the progress_footer layout.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        public FooterViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.footer);
        }
    }

    /**
     * Inflated from the same list_item layout as SectionViewHolder, but bound to recentItems with
     * a fixed title.
     */
    public class RecentViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected RecyclerView itemsView;
        protected TextView moreButton;

        public RecentViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.itemTitle);
            itemsView = (RecyclerView) itemView.findViewById(R.id.recycler_view_list);
            moreButton = (TextView) itemView.findViewById(R.id.btnMore);
        }
    }

    public SectionAdapter(Context mContext, ArrayList<ArrayList<VideoItem>> sections, VideoAdapter.OnItemClickListener listener, ArrayList<ArrayList<VideoItem>> recentItems) {
        this.sections = sections;
        this.context = mContext;
        this.listener = listener;
        this.recentItems = recentItems;
    }

    @Override
    public int getItemCount() {
        // A null sections list gives an empty adapter rather than an exception.
        return (null != sections ? sections.size() : 0 );
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is treated as the carousel whatever its section name, so its first item is not
        // inspected here.
        if(position == 0)
            return 2;

        // Section names are compared ignoring case, so "Adds" gives the ad type 4 and
        // "RecentlyPlayed" gives type 3. Any other name except "skp" gives a plain row (0), and
        // "skp" gives 1, which onCreateViewHolder turns into the footer.
        if(sections.get(position).get(0).getSection().equalsIgnoreCase("adds")){
            return 4;
        }

        if(sections.get(position).get(0).getSection().equalsIgnoreCase("recentlyplayed")){
            return 3;
        }
        if(!sections.get(position).get(0).getSection().equalsIgnoreCase("skp")){
            return 0;
        }
        if(sections.get(position).get(0).getSection().equalsIgnoreCase("skp")){
            return 1;
        }

        throw new RuntimeException("ItemViewType unknown");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Layout per type: 4 is the banner, 2 the carousel header, 0 and 3 the shared row layout,
        // and anything else (type 1) the progress footer.
        if (viewType == 4) {
            // Inflating with the parent and attachToRoot false gives the row layout params from
            // the parent, while RecyclerView does the attaching itself.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_banner_ads, parent, false);
            return new AdViewHolder(view);
        }
        else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_header, parent, false);
            return new CarouselViewHolder(view);
        }
        else if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            return new SectionViewHolder(view);
        }
        else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            return new RecentViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof AdViewHolder)
        {
            // load a banner only the first time this holder is bound: a recycled holder keeps its
            // banner at any ad position, and a new one gets its own
            if(((AdViewHolder) holder).adContainer.getChildCount() == 0){
                adView = new AdView(context, context.getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
                ((AdViewHolder) holder).adContainer.addView(adView);
                AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_1");
                AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_2");
                adView.loadAd();
            }
            return;
        }

        // Each bind builds a new VideoAdapter and layout manager, so a recycled holder shows the
        // new row's items and not the old ones.
        if(holder instanceof  SectionViewHolder){
            SectionViewHolder itemHolder = (SectionViewHolder) holder;
            String section = sections.get(position).get(0).getSection();
            ArrayList<VideoItem> items= sections.get(position);
            // The section name serves both as the row title and as the "section" extra of the More
            // screen.
            itemHolder.titleView.setText(section);
            VideoAdapter videoAdapter = new VideoAdapter(context, items, listener);
            itemHolder.itemsView.setHasFixedSize(true);
            itemHolder.itemsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            itemHolder.itemsView.setAdapter(videoAdapter);
            itemHolder.itemsView.setNestedScrollingEnabled(false);
            itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The More button starts GridListFragment with type 1 and this row's section
                    // name as extras.
                    Intent i=new Intent(context, GridListFragment.class);
                    i.putExtra("type", 1);
                    i.putExtra("section", section);
                    context.startActivity(i);
                }
            });
        }else if(holder instanceof CarouselViewHolder){
            CarouselViewHolder itemHolder = (CarouselViewHolder) holder;
            final ArrayList<VideoItem> items = sections.get(position);

            VideoAdapter videoAdapter = new VideoAdapter(context, items, listener);
            itemHolder.recyclerView.setHasFixedSize(true);
            // SnapHelper.attachToRecyclerView throws IllegalStateException when the list already
            // has a fling listener, as it does when a recycled carousel holder is bound again. The
            // catch keeps the first snap helper in place.
            if(position == 0){
                try {
                    LinearSnapHelper snapHelper= new LinearSnapHelper();
                    snapHelper.attachToRecyclerView(itemHolder.recyclerView);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            itemHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            itemHolder.recyclerView.setAdapter(videoAdapter);
            itemHolder.recyclerView.setNestedScrollingEnabled(false);

            // auto-advance the carousel, wrapping back to the second item
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                public void run() {
                    // With 5 items the values used are 1, 2, 3, 1, 2, 3 and so on; with 1 or 2
                    // items the value stays 1.
                    if(carouselPosition >= items.size()-1){
                        carouselPosition = 1;
                    }
                    // The value is used before it is incremented, so the wrap test at the top of
                    // the next run sees the advanced value.
                    itemHolder.recyclerView.smoothScrollToPosition(carouselPosition++);
                }
            };

            // There is one Timer per adapter, posting only the runnable from the first bind. After
            // a cancel the field stays non-null, so later binds do not restart it until the
            // adapter is detached.
            if(carouselTimer == null){
                carouselTimer = new Timer();
                carouselTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so it only posts the
                        // runnable to the Handler. That Handler was created on the main thread
                        // during bind, so the scroll itself runs on the UI thread.
                        handler.post(runnable);
                    }
                }, initialDelay,  period);
            }
            // any touch stops the auto-scroll for good
            itemHolder.recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // ACTION_DOWN asks the parent not to intercept, so a horizontal drag stays
                    // with the carousel, and ACTION_UP hands interception back. Both of them stop
                    // the timer.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            carouselTimer.cancel();
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            carouselTimer.cancel();
                            break;
                    }
                    // Returning true consumes the event, so the RecyclerView's own onTouchEvent is
                    // called by hand to keep drag scrolling working.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }
        else if(holder instanceof RecentViewHolder){
            RecentViewHolder itemHolder = (RecentViewHolder) holder;
            // The title, the More extra and the items come from fixed values and
            // recentItems.get(0), not from this row's entry in sections, so recentItems must hold
            // at least one list.
            itemHolder.titleView.setText("Recently played video");
            VideoAdapter videoAdapter = new VideoAdapter(context, recentItems.get(0), listener);
            itemHolder.itemsView.setHasFixedSize(true);
            itemHolder.itemsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            itemHolder.itemsView.setAdapter(videoAdapter);
            itemHolder.itemsView.setNestedScrollingEnabled(false);
            itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(context, GridListFragment.class);
                    i.putExtra("type", 1);
                    i.putExtra("section", "Recently played video");
                    context.startActivity(i);
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The carousel's timer stops with the list; a carousel bound again starts a new one.
        if (carouselTimer != null) {
            // Setting the field to null after cancel lets the next carousel bind create a new
            // Timer, since a cancelled Timer cannot schedule new tasks.
            carouselTimer.cancel();
            carouselTimer = null;
        }
    }
}
