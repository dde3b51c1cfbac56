/*
 * Shows one horizontal row of track cards and handles taps on them, using Paper as the local
 * store. A track whose section is "header" gets a wide image-only card sized from the parent's
 * height, and every other track gets a titled card with a menu button. The menu adds the track to,
 * or removes it from, the stored "favList", numbering additions from "primarykey". Tapping either
 * kind of card records the track in the stored "recentlyPlayedMusic" list, numbered from
 * "pkeyRecently", and then starts MusicActivity with the whole list and the tapped position. The
 * favorite fields are set when a menu opens and read again when one of its items is clicked.
 */
package com.dalretra.chhathpuja.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Track> songs;
    private Context context;
    /**
     * Favorites read from Paper each time a menu opens; the item click edits this same list and
     * writes it back.
     */
    ArrayList<Track> favorites;
    /**
     * Index in favorites of the tapped track, set only when the track is already a favorite;
     * removal uses it.
     */
    int favIndex;
    /**
     * True when the tapped track is absent from favorites, so the menu offers to add it.
     */
    boolean isFavorite;
    /**
     * Last stored favorite key; an addition uses this value plus one.
     */
    int nextFavKey;
    public SongAdapter(Context c, ArrayList<Track> theSongs) {
        // Paper is initialised with the context before any of the holders read or write.
        Paper.init(c);
        songs = theSongs;
        context=c;
    }
    @Override
    public int getItemCount() {
        return (null != songs ? songs.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A track whose section equals "header", ignoring case, gets type 1; every other track
        // gets type 0.
        if (songs.get(position).getSection().equalsIgnoreCase("header"))
            return 1;
        else return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cards are inflated without a parent, so the root layout params from the XML are dropped;
        // header cards get explicit params below.
        if (viewType==0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_card, null);
            return new SongMenuHolder(itemView);

        }
        else if (viewType==1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_card_header, null);
            // header card width follows the parent's height at a fixed aspect ratio
            int integerheight=parent.getMeasuredHeight();
            double dh = (integerheight);
            // Width is the height divided by 0.454054, about 2.2 times the height. For example, a
            // 300 px tall parent gives (int) 660.7 = 660 px. A parent not yet measured reports 0,
            // which gives a 0 by 0 card.
            int width= (int) (dh/0.454054);
            RecyclerView.LayoutParams lp=new RecyclerView.LayoutParams(width, integerheight);
            itemView.setLayoutParams(lp);
            return new SongHolder(itemView);

        }
        else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_card, null);
            return new SongMenuHolder(itemView);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Track currSong = songs.get(position);
        if (holder instanceof SongMenuHolder) {
            SongMenuHolder rowView = (SongMenuHolder) holder;
            rowView.titleView.setText(currSong.getName());
            // This replaces the name set on the line above, so the card shows getTitle().
            rowView.titleView.setText(songs.get(position).getTitle());

            // The image URL is the host and the file name joined as they are; the placeholder
            // shape shows until Glide finishes loading.
            Glide.with(context)
                    .load(songs.get(position).getImageHost()+songs.get(position).getImageName())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                    .into(rowView.imageView);
        }
        else if (holder instanceof SongHolder) {
            SongHolder rowView = (SongHolder) holder;
            rowView.titleView.setText(currSong.getName());
            // Header cards hide the title and show only the image.
            rowView.titleView.setVisibility(View.GONE);

            Glide.with(context)
                    .load(songs.get(position).getImageHost()+songs.get(position).getImageName())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                    .into(rowView.imageView);
        }

    }
    public class SongMenuHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView imageView;
        protected ImageView moreButton;
        public SongMenuHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.imageView = (ImageView) view.findViewById(R.id.itemImage);
            this.moreButton=(ImageView) view.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final PopupMenu menu=new PopupMenu(context,moreButton);
                    // Both values are read fresh on every open, so the menu reflects what other
                    // menus have already written.
                    nextFavKey=Paper.book().read("primarykey",0);
                    favorites=new ArrayList<>();
                    favorites= Paper.book().read("favList",favorites);
                    isFavorite=true;
                    // Matches ids ignoring case; the first match chooses the remove menu and
                    // records its index.
                    for (int i=0;i<favorites.size();i++){
                        if (favorites.get(i).getId().equalsIgnoreCase(songs.get(getAdapterPosition()).getId())){
                            isFavorite=false;
                            favIndex=i;
                            menu.getMenuInflater().inflate(R.menu.moremenuremovefav,menu.getMenu());
                            break;
                        }
                    }
                    if (isFavorite) {
                        menu.getMenuInflater().inflate(R.menu.moremenu,menu.getMenu());
                    }
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // On add, the track object in songs itself gets sectionId nextFavKey+1
                            // as a string, and the stored key advances by one, so each addition
                            // gets a higher number. The list is then sorted by Track's reversed
                            // natural order before it is written.
                            if (isFavorite) {
                                songs.get(getAdapterPosition()).setSectionId(nextFavKey+1+"");
                                favorites.add(songs.get(getAdapterPosition()));
                                Collections.sort(favorites, Collections.<Track>reverseOrder());

                                Paper.book().write("favList",favorites);
                                Paper.book().write("primarykey",nextFavKey+1);
                            }
                            else {
                                // Removes by the index found when the menu opened; the stored key
                                // is left unchanged.
                                favorites.remove(favIndex);
                                Collections.sort(favorites, Collections.<Track>reverseOrder());
                                Paper.book().write("favList",favorites);
                            }

                            // Any item in the menu triggers this, whatever its id.
                            return true;
                        }
                    });
                    menu.show();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Paper stores a list of lists whose first list holds the recent plays. When
                    // nothing is stored, get(0) on the empty default throws, the catch logs it,
                    // and the empty list above is used.
                    ArrayList<ArrayList<Track>> overAllRecentSection=new ArrayList<>();
                    ArrayList<Track> recentSections=new ArrayList<>();
                    int rkey=Paper.book().read("pkeyRecently",0);
                    try {
                        recentSections=Paper.book().read("recentlyPlayedMusic",new ArrayList<ArrayList<Track>>()).get(0);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    Track track=songs.get(getAdapterPosition());
                    // An earlier entry with the same id is removed first, so the track appears
                    // only once and carries the new key.
                    for (int i=0;i<recentSections.size();i++){
                        if (recentSections.get(i).getId().equalsIgnoreCase(track.getId())){
                            recentSections.remove(i);
                            break;
                        }
                    }
                    // rkey becomes the track's sectionId and is stored again advanced by one, so
                    // each tap gets the next number.
                    track.setSectionId(""+rkey);
                    recentSections.add(track);
                    // The list is capped at 20. Sorted newest first, a 21st entry drops the last,
                    // oldest one, so the 20 newest plays stay.
                    Collections.sort(recentSections,Collections.reverseOrder());
                    if (recentSections.size()>20){
                        recentSections.remove(recentSections.size() - 1);
                    }
                    overAllRecentSection.add(recentSections);
                    rkey=rkey+1;
                    Paper.book().write("pkeyRecently",rkey);
                    Paper.book().write("recentlyPlayedMusic",overAllRecentSection);
                    // The player receives the whole song list plus the value of getAdapterPosition().
                    Intent intent = new Intent(context, MusicActivity.class);
                    intent.putExtra("position", getAdapterPosition());
                    Bundle bundle = new Bundle();
                    // The whole list is sent, not only the tapped track.
                    bundle.putParcelableArrayList("data",  songs);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Image-only header card; tapping it records a recent play and starts the player in the same
     * way as a titled card.
     */
    public class SongHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView imageView;
        public SongHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.imageView = (ImageView) view.findViewById(R.id.itemImage);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<ArrayList<Track>> overAllRecentSection=new ArrayList<>();
                    ArrayList<Track> recentSections=new ArrayList<>();
                    int rkey=Paper.book().read("pkeyRecently",0);
                    try {
                        recentSections=Paper.book().read("recentlyPlayedMusic",new ArrayList<ArrayList<Track>>()).get(0);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    Track track=songs.get(getAdapterPosition());
                    for (int i=0;i<recentSections.size();i++){
                        if (recentSections.get(i).getId().equalsIgnoreCase(track.getId())){
                            recentSections.remove(i);
                            break;
                        }
                    }
                    track.setSectionId(""+rkey);
                    recentSections.add(track);
                    // Same reversed sort and 20-entry cap as in SongMenuHolder's card click.
                    Collections.sort(recentSections,Collections.reverseOrder());
                    if (recentSections.size()>20){
                        recentSections.remove(recentSections.size() - 1);
                    }
                    overAllRecentSection.add(recentSections);
                    rkey=rkey+1;
                    Paper.book().write("pkeyRecently",rkey);
                    // Written back wrapped in a one-element outer list, the same shape that is
                    // read above.
                    Paper.book().write("recentlyPlayedMusic",overAllRecentSection);
                    Intent intent = new Intent(context, MusicActivity.class);
                    intent.putExtra("position", getAdapterPosition());
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("data",  songs);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }
}
