/*
 * Displays the saved favorite tracks as swipeable rows and routes taps to playback. The list it
 * shows is the same instance the owning fragment fills and edits, so insertItem and removeItem
 * change that shared list, save the whole list under the "favList" key and only then notify the
 * view of the change. Rows of type "0" start MusicActivity with the full list and a position.
 * Every other row sends a URL through VideoSelectionListener, and the host decides how to play it.
 */
package com.dalretra.chhathpuja.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.NativeAd;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference rather than copied, so changes made by the caller are seen on
     * the next bind once the caller notifies the adapter.
     */
    private ArrayList<Track> items;
    private List<NativeAd> nativeAds;
    private Context context;
    /**
     * getItemViewType returns this value for every row, so all rows share one view type and one
     * layout.
     */
    private int viewType = 1;
    VideoSelectionListener listener;

    /**
     * Called for rows whose type is not "0", with the track's audio name as the URL.
     */
    public interface VideoSelectionListener {
        void onVideoSelected(String url);
    }

    /**
     * Holds the views of one cart_list_item row. SwipeCallback moves only foregroundView, so
     * backgroundView stays in place under it while the row slides.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public TextView nameView;
        public TextView typeView;
        public TextView descriptionView;
        public TextView priceView;
        public ImageView thumbnailView;
        public RelativeLayout backgroundView;
        public RelativeLayout foregroundView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            nameView = (TextView) itemView.findViewById(R.id.name);
            typeView = (TextView) itemView.findViewById(R.id.type);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            priceView = (TextView) itemView.findViewById(R.id.price);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            backgroundView = (RelativeLayout) itemView.findViewById(R.id.view_background);
            foregroundView = (RelativeLayout) itemView.findViewById(R.id.view_foreground);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected EmptyViewHolder() {
            super(null);
        }
    }

    /**
     * The list passed in becomes the adapter's data source without being copied, and the listener
     * must not be null if a video row can be tapped.
     */
    public FavoritesAdapter(Context context, ArrayList<Track> items, VideoSelectionListener listener) {
        this.context = context;
        this.items = items;
        nativeAds = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated against the parent with attachToRoot false, so the RecyclerView
        // can attach and recycle the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cart_list_item, parent, false);
        return new FavoriteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The track is read before the holder type is checked, so position must be within the
        // list's size.
        final Track track = items.get(position);

        if (holder instanceof FavoriteViewHolder) {
            final FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) holder;
            favoriteViewHolder.nameView.setText(track.getTitle());
            favoriteViewHolder.descriptionView.setText(track.getAlbum());
            favoriteViewHolder.priceView.setText(track.getSection());
            try {
                // Type "0" means audio and any other value, null included, means video, as on a
                // tap.
                favoriteViewHolder.typeView.setText("0".equalsIgnoreCase(track.getType()) ? "Audio" : "Video");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The image URL is the host and the name joined with nothing between them. For
            // example, "img/" plus "a.png" loads "img/a.png".
            Glide.with(context).load(track.getImageHost()+track.getImageName()).into(favoriteViewHolder.thumbnailView);

            favoriteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Audio rows open MusicActivity with the whole list plus the row's index at
                    // the time of the tap.
                    // Other rows pass getAudioName() to the listener as the video URL.
                    if ("0".equalsIgnoreCase(track.getType())) {
                        Intent musicIntent = new Intent(context, MusicActivity.class);
                        // The position is read when the tap happens, so a row bound before an
                        // insert or removal still sends its current index.
                        musicIntent.putExtra("position", favoriteViewHolder.getAdapterPosition());
                        Bundle extras = new Bundle();
                        // This extra can only hold a list of Parcelable values, so Track must be
                        // Parcelable for this call to compile.
                        extras.putParcelableArrayList("data", items);
                        musicIntent.putExtras(extras);
                        context.startActivity(musicIntent);
                    } else {
                        listener.onVideoSelected(track.getAudioName());
                    }
                }
            });
        } else if (holder instanceof EmptyViewHolder) {
        }
    }

    /**
     * pos may be anything from 0 to size. Equal to size appends, and anything outside that range
     * makes add throw before anything is saved or notified.
     */
    public void insertItem(Track track, int pos) {
        items.add(pos, track);
        Paper.book().write("favList", items);
        notifyItemInserted(pos);
    }

    /**
     * Removes the row, saves what is left under the same key the loader reads, then animates the
     * removal at the same index.
     */
    public void removeItem(int pos) {
        items.remove(pos);
        Paper.book().write("favList", items);
        notifyItemRemoved(pos);
    }
}
