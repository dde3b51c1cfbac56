/*
 * Shows a list of Track rows in a RecyclerView and opens the offline player when a row is tapped.
 * The adapter keeps the same ArrayList the caller passed in, so changes the owner makes to that
 * list appear after a notify call. insertItem and removeItem both change that list and write the
 * whole list to Paper under "downList", which is the key the download screen reads back when it
 * loads. Each row's foreground layout is the part that SwipeCallback slides during a swipe.
 */
package com.dalretra.chhathpuja.download;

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
import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.util.ArrayList;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Not copied: the constructor keeps the caller's reference, so the caller and this adapter
     * edit one shared list.
     */
    private ArrayList<Track> items;
    private int viewType = 1;

    public DownloadAdapter(Context context, ArrayList<Track> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same type, so one holder class and one inflated layout serve all
        // positions.
        return viewType;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cart_list_item, parent, false);

        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        final Track item = items.get(position);

        if (h instanceof DownloadViewHolder) {
            DownloadViewHolder holder = (DownloadViewHolder) h;
            holder.nameText.setText(item.getTitle());
            holder.descriptionText.setText(item.getAlbum());
            // The view with id price shows the track's section.
            holder.priceText.setText(item.getSection());
            holder.typeText.setText("Audio");


            // The image address is the host and the name joined with nothing added between them,
            // so any separator has to be part of one of the two values.
            Glide.with(context)
                    .load( item.getImageHost()+item.getImageName())
                    .into(holder.thumbnailView);

            holder.rootView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The row's index at the time of the tap, after any inserts or removals.
                    Intent intent = new Intent(context, MusicActivityOffline.class);
                    intent.putExtra("position", h.getAdapterPosition());
                    Bundle bundle = new Bundle();
                    //Add your data to bundle
                    bundle.putParcelableArrayList("data",  items );
                    //Add the bundle to the intent
                    intent.putExtras(bundle);
                    //Fire that second activity
                    context.startActivity(intent);
                }
            });
        }
    }

    public void insertItem(Track item, int index) {
        items.add(index, item);
        // Writing after every change keeps the stored list equal to the shown one; the notify call
        // comes after the list change so the RecyclerView sees the new size.
        Paper.book().write("downList",items);
        notifyItemInserted(index);
    }

    /**
     * index must be in 0..size-1 or ArrayList throws; the fragment passes the holder's adapter
     * position taken before removal.
     */
    public void removeItem(int index) {
        items.remove(index);
        Paper.book().write("downList",this.items);
        notifyItemRemoved(index);
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, descriptionText, priceText, typeText;
        public ImageView thumbnailView;
        public RelativeLayout backgroundLayout;
        /**
         * SwipeCallback draws, moves and clears this layer during a swipe, while the rest of the
         * row stays in place.
         */
        public RelativeLayout foregroundLayout;
        /**
         * This is the whole row view; the click listener is set on it, so a tap anywhere in the
         * row opens the player.
         */
        View rootView;

        public DownloadViewHolder(View view) {
            super(view);
            rootView=view;
            nameText = view.findViewById(R.id.name);
            typeText = view.findViewById(R.id.type);
            descriptionText = view.findViewById(R.id.description);
            priceText = view.findViewById(R.id.price);
            thumbnailView = view.findViewById(R.id.thumbnail);
            backgroundLayout = view.findViewById(R.id.view_background);
            foregroundLayout = view.findViewById(R.id.view_foreground);
        }


    }
}
