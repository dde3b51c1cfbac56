/*
 * Shows one horizontal list of video cards and records what the user does with them in Paper
 * storage. Items whose section is "header" get a wide header card sized from the parent height;
 * the rest get a standard card with a title and a More button. The More button opens a popup that
 * adds the video to, or removes it from, the favorites list stored under "favList", numbering new
 * entries with the "primarykey" counter. Tapping either card kind saves the video in the recently
 * played list under "recentlyPlayedVideo", capped at 20 entries. It then calls the
 * OnItemClickListener with the card's position and media name.
 */
package com.dalretra.chhathpuja.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<VideoItem> items;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Favorite state for the popup opened last. These fields are shared by every holder of this
     * adapter and are read again from storage each time a More button is clicked.
     */
    ArrayList<Track> favorites;
    int favoriteCounter;
    int favoriteIndex;
    boolean addToFavorites;

    /**
     * Called after a card tap has updated the recently played list, with the adapter position and
     * the item's media name.
     */
    public interface OnItemClickListener{
        void onItemClick(int pos, String fr);
    }

    public VideoAdapter(Context mContext, ArrayList<VideoItem> items, OnItemClickListener listener) {
        this.items = items;
        this.context = mContext;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null item list gives an empty adapter rather than an exception.
        return (null != items ? items.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only a section of "header", in any letter case, gives the header card type 1; every
        // other section gives the standard card type 0.
        if(!items.get(position).getSection().equalsIgnoreCase("header")){
            return 0;
        }
        if(items.get(position).getSection().equalsIgnoreCase("header")){
            return 1;
        }

        throw new RuntimeException("ItemViewType unknown");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            // Inflating with a null root drops the layout params of the layout's root element, so
            // the layout manager's default wrap_content params apply to the standard card.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_card, null);
            return new VideoViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_card_header, null);
            // header cards take the full parent height with a fixed aspect ratio
            int height=parent.getMeasuredHeight();
            // Width is the height divided by 0.454054. For example, a parent 168 px high gives 168
            // / 0.454054 ≈ 370.0, so the card is 370 x 168.
            double width=(height/0.454054);
            view.setLayoutParams(new RecyclerView.LayoutParams((int)width, height));
            return new HeaderViewHolder(view);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoItem item = items.get(position);
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder itemHolder = (VideoViewHolder) holder;
            itemHolder.titleView.setText(item.getLabel());

            itemHolder.titleView.setText(items.get(position).getTitle());

            // The image URL is the host and the file name joined with no separator; the
            // placeholder shows until Glide finishes loading.
            Glide.with(context)
                    .load(items.get(position).getImageHost() + items.get(position).getImageName())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                    .into(((VideoViewHolder) holder).imageView);

        }
        else {
            final HeaderViewHolder itemHolder = (HeaderViewHolder) holder;
            itemHolder.titleView.setText(item.getLabel());
            // The header card shows only its image: the label is set, but the title view is
            // hidden.
            itemHolder.titleView.setVisibility(View.GONE);

            Glide.with(context)
                    .load(items.get(position).getImageHost() + items.get(position).getImageName())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                    .into(((HeaderViewHolder) holder).imageView);

        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView moreButton;
        protected ImageView imageView;

        public VideoViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            imageView = (ImageView) itemView.findViewById(R.id.itemImage);
            moreButton = (ImageView) itemView.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu menu=new PopupMenu(context,moreButton);
                    // The counter and the favorites are read again from Paper on every click. A
                    // missing key yields 0 or the empty default list.
                    favoriteCounter =  Paper.book().read("primarykey", 0);
                    favorites = new ArrayList<Track>();
                    favorites = Paper.book().read("favList",favorites);
                    addToFavorites = true;
                    // offer removal instead of adding when the item is already a favorite
                    for(int i=0; i<favorites.size(); i++){
                        // Ids are compared ignoring case. favoriteIndex records where the match
                        // sits, so a later removal needs no second search.
                        if(favorites.get(i).getId().equalsIgnoreCase(items.get(getAdapterPosition()).getId())){
                            addToFavorites = false;
                            favoriteIndex = i;
                            menu.getMenuInflater().inflate(R.menu.moremenuremovefav, menu.getMenu());
                            break;
                        }
                    }
                    if(addToFavorites){
                        menu.getMenuInflater().inflate(R.menu.moremenu,menu.getMenu());
                    }
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The choice made when the menu opened decides the action, whichever
                            // menu entry is clicked.
                            if(addToFavorites){
                                VideoItem video = items.get(getAdapterPosition());
                                // The video is copied into a Track, with its media host and name
                                // stored as the audio host and name.
                                Track t = new Track();
                                t.setId(video.getId());
                                t.setTitle(video.getTitle());
                                t.setSection(video.getSection());
                                t.setImageHost(video.getImageHost());
                                t.setImageName(video.getImageName());
                                t.setAudioHost(video.getMediaHost());
                                t.setAudioName(video.getMediaName());
                                t.setAlbum(video.getAlbum());
                                t.setType(video.getType());
                                t.setLyrics(video.getLyrics());
                                // The new entry's sectionId is the stored counter plus one, and
                                // the counter is written back as that value. For example, a
                                // counter of 4 gives sectionId "5" and stores 5.
                                t.setSectionId(""+(favoriteCounter+1));
                                favorites.add(t);
                                // Collections.reverseOrder uses Track's natural ordering, so the
                                // list is saved in the reverse of its compareTo order.
                                Collections.sort(favorites, Collections.reverseOrder());
                                Paper.book().write("favList",favorites);
                                Paper.book().write("primarykey",favoriteCounter+1);
                            }else {
                                // Removal leaves the counter unchanged, so sectionId values are
                                // not handed out again.
                                favorites.remove(favoriteIndex);
                                Collections.sort(favorites, Collections.reverseOrder());
                                Paper.book().write("favList",favorites);
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<VideoItem> recent = new ArrayList<>();
                    ArrayList<ArrayList<VideoItem>> recentItems = new ArrayList<>();
                    // A missing counter starts at 0 and goes up by one per tap, so later taps get
                    // larger sort keys.
                    int primaryKey =  Paper.book().read("pkeyRecentlyv", 0);
                    try {
                        // The stored value is a list holding one list. When nothing is stored, the
                        // default is empty and get(0) throws; the exception is caught, so recent
                        // stays a new empty list.
                        recent = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoItem>>()).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    VideoItem currentItem = items.get(getAdapterPosition());
                    for(int i=0; i<recent.size(); i++){
                        // An earlier entry with the same id, ignoring case, is dropped so the
                        // video appears only once.
                        if(recent.get(i).getId().equalsIgnoreCase(currentItem.getId())){
                            recent.remove(i);
                            break;
                        }
                    }
                    // The sort key is set on the same object that sits in this adapter's items, so
                    // the shown item carries it too.
                    currentItem.setSortKey(""+primaryKey);
                    recent.add(currentItem);
                    // At most one entry is added per click, so removing the last (oldest) entry of
                    // the sorted list once keeps it at the 20 newest entries or fewer.
                    Collections.sort(recent, Collections.reverseOrder());
                    if(recent.size() > 20){
                        recent.remove(recent.size() - 1);
                    }
                    // The list is wrapped in an outer list before saving, matching the one-list
                    // shape read back above with get(0).
                    recentItems.add(recent);
                    Paper.book().write("pkeyRecentlyv", primaryKey + 1);
                    Paper.book().write("recentlyPlayedVideo", recentItems);
                    // The listener is called only after both values have been written to storage.
                    listener.onItemClick(getAdapterPosition(),items.get(getAdapterPosition()).getMediaName());
                }
            });
        }
    }

    /**
     * Header cards have no More button, so only the tap handler is set.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView imageView;
        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            imageView = (ImageView) itemView.findViewById(R.id.itemImage);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same recently played update as the standard card's tap: drop any entry with
                    // this id, add the item with the next sort key, sort, keep at most 20, save,
                    // then call the listener.
                    ArrayList<VideoItem> recent = new ArrayList<>();
                    ArrayList<ArrayList<VideoItem>> recentItems = new ArrayList<>();
                    int primaryKey =  Paper.book().read("pkeyRecentlyv", 0);
                    try {
                        recent = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoItem>>()).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    VideoItem currentItem = items.get(getAdapterPosition());
                    for(int i=0; i<recent.size(); i++){
                        if(recent.get(i).getId().equalsIgnoreCase(currentItem.getId())){
                            recent.remove(i);
                            break;
                        }
                    }
                    currentItem.setSortKey(""+primaryKey);
                    recent.add(currentItem);
                    Collections.sort(recent, Collections.reverseOrder());
                    if(recent.size() > 20){
                        recent.remove(recent.size() - 1);
                    }
                    recentItems.add(recent);
                    Paper.book().write("pkeyRecentlyv", primaryKey + 1);
                    Paper.book().write("recentlyPlayedVideo", recentItems);
                    listener.onItemClick(getAdapterPosition(),items.get(getAdapterPosition()).getMediaName());
                }
            });
        }
    }
}
