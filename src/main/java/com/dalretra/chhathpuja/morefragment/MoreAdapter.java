/*
 * Binds the tracks in the first inner list of the given sections to cards, one card per track.
 * Tapping a card records the track in a recently played history kept in Paper and capped at 20
 * entries. Mode 0 then opens MusicActivity with the whole list; mode 1 hands the track's audio
 * name to the UrlCallback. Each card's more button shows a popup that adds the track to the stored
 * favorites list or removes it. The popup state lives in adapter fields, so it always belongs to
 * the popup opened most recently.
 */
package com.dalretra.chhathpuja.morefragment;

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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.paperdb.Paper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class MoreAdapter extends RecyclerView.Adapter {

    /**
     * Implemented by GridListFragment, which plays the url it receives as a video.
     */
    interface UrlCallback {
        void onUrlSelected(String audioUrl);
    }

    /**
     * The same list object as the activity's items, so sections it appends become visible here
     * after notifyDataSetChanged.
     */
    ArrayList<ArrayList<Track>> sections;

    Context context;

    /**
     * 0 means music and 1 means video; with any other value a card tap does nothing.
     */
    int viewMode = 0;

    /**
     * favorites, favPosition, primaryKey and notFavorite are set when a popup opens and read when
     * a menu item is chosen; all cards share them.
     */
    ArrayList<Track> favorites;

    int favPosition;
    int primaryKey;
    boolean notFavorite;

    private UrlCallback callback;
    private final GridListFragment.ClickListener listener;


    public MoreAdapter(Context context, ArrayList<ArrayList<Track>> sections, GridListFragment.ClickListener listener, int viewMode, UrlCallback callback) {

        this.sections = sections;
        this.listener = listener;
        this.context = context;
        this.viewMode = viewMode;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MoreAdapter.this.createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoreAdapter.CardViewHolder itemHolder = (MoreAdapter.CardViewHolder) holder;
        MoreAdapter.this.bindItem(itemHolder, position);
    }

    /**
     * Only the first section is counted; an empty outer list gives 0 cards.
     */
    @Override
    public int getItemCount() {
        if (sections.size() > 0) {
            return sections.get(0).size();
        } else {
            return 0;
        }

    }

    public void bindItem(final CardViewHolder holder, final int position) {

        holder.song = sections.get(0).get(position);

        holder.titleView.setText(holder.song.getTitle());

        // The image url is the track's host and image name joined with no separator.
        Glide.with(context).load(holder.song.getImageHost() + holder.song.getImageName())
                .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                .into(holder.imageView);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewMode == 0) {
                    try {

                        ArrayList<ArrayList<Track>> finalRecentMusic = new ArrayList<>();

                        int recentSize;

                        // This counter gives each recorded play an increasing value, stored as the
                        // track's section id and then incremented.
                        recentSize = Paper.book().read("pkeyRecently", 0);

                        ArrayList<Track> items = new ArrayList<>();
                        // Missing or empty history makes get(0) throw; the exception is caught and
                        // items stays empty.
                        try {
                            items = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<Track>>()).get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Track currentItem = sections.get(0).get(position);
                        // Drops an earlier entry with the same id, compared ignoring case, so a
                        // track appears in the history only once.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getId().equalsIgnoreCase(currentItem.getId())) {
                                items.remove(i);
                                break;
                            }
                        }
                        currentItem.setSectionId("" + recentSize);
                        items.add(currentItem);
                        // Caps history at 20: sorted newest first, the 21st entry drops the oldest, last one.
                        Collections.sort(items, Collections.reverseOrder());
                        if (items.size() > 20) {
                            items.remove(items.size() - 1);
                        }
                        finalRecentMusic.add(items);
                        Paper.book().write("pkeyRecently", recentSize + 1);


                        // The history is wrapped in an outer list to match the shape
                        // GridListFragment reads back.
                        Paper.book().write("recentlyPlayedMusic", finalRecentMusic);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The player opens even if recording the history failed, because those
                    // exceptions are caught above.
                    Intent intent = new Intent(context, MusicActivity.class);
                    intent.putExtra("position", position);

                    Bundle bundle = new Bundle();
                    // The whole first section is passed as a parcelable list, together with the
                    // tapped position.
                    bundle.putParcelableArrayList("data", sections.get(0));
                    intent.putExtras(bundle);


                    context.startActivity(intent);

                } else if (viewMode == 1) {

                    // Follows the music history steps, but the video history is stored as
                    // VideoItem lists and is converted through JSON in both directions.
                    try {

                        ArrayList<ArrayList<Track>> finalRecentMusic = new ArrayList<>();

                        int pKeyrecentlyv;

                        ArrayList<Track> recentItems = new ArrayList<>();
                        ArrayList<ArrayList<VideoItem>> tempVideoRecent = new ArrayList<>();


                        pKeyrecentlyv = Paper.book().read("pkeyRecentlyv", 0);

                        try {
                            ArrayList<VideoItem> storedVideos = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoItem>>()).get(0);
                            String json = new Gson().toJson(storedVideos);
                            Type type = new TypeToken<ArrayList<Track>>() {
                            }.getType();
                            // Stored VideoItem entries become Tracks by Gson field name, so they
                            // can be compared and sorted with the tapped track.
                            recentItems = new Gson().fromJson(json, type);

                            Track currentItem = holder.song;
                            for (int i = 0; i < recentItems.size(); i++) {

                                if (recentItems.get(i).getId().equalsIgnoreCase(currentItem.getId())) {
                                    recentItems.remove(i);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // If reading fails before the conversion, recentItems stays empty and the
                        // history restarts with this track alone.
                        Track currentItem = holder.song;
                        currentItem.setSectionId("" + pKeyrecentlyv);
                        recentItems.add(currentItem);
                        Collections.sort(recentItems, Collections.reverseOrder());
                        if (recentItems.size() > 20) {
                            recentItems.remove(recentItems.size() - 1);
                        }
                        finalRecentMusic.add(recentItems);
                        Paper.book().write("pkeyRecentlyv", pKeyrecentlyv + 1);

                        String jsonv = new Gson().toJson(finalRecentMusic);
                        Type typeT = new TypeToken<ArrayList<ArrayList<VideoItem>>>() {
                        }.getType();
                        // Converted back to VideoItem lists, so the stored value keeps the type
                        // GridListFragment reads and converts.
                        tempVideoRecent = new Gson().fromJson(jsonv, typeT);
                        Paper.book().write("recentlyPlayedVideo", tempVideoRecent);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The audio name is handed over as the url to play.
                    callback.onUrlSelected(holder.song.getAudioName());
                }

            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, holder.moreButton);

                // This counter gives each new favorite an increasing section id.
                primaryKey = Paper.book().read("primarykey", 0);
                favorites = new ArrayList<>();
                favorites = Paper.book().read("favList", favorites);
                notFavorite = true;
                // Scans favorites by id, ignoring case. A match selects the remove menu and
                // remembers the index for removal.
                for (int i = 0; i < favorites.size(); i++) {
                    if (favorites.get(i).getId().equalsIgnoreCase(sections.get(0).get(position).getId())) {
                        notFavorite = false;
                        favPosition = i;
                        popup.getMenuInflater().inflate(R.menu.moremenuremovefav, popup.getMenu());
                        break;
                    }
                }
                if (notFavorite) {
                    popup.getMenuInflater().inflate(R.menu.moremenu, popup.getMenu());
                }


                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        // The chosen item's id is not checked; the action depends only on
                        // notFavorite from the latest popup.
                        if (notFavorite) {

                            // The new favorite's section id is primaryKey + 1; e.g. a stored key
                            // of 4 gives "5", and 5 is written back.
                            sections.get(0).get(position).setSectionId("" + (primaryKey + 1));
                            favorites.add(sections.get(0).get(position));
                            Collections.sort(favorites, Collections.reverseOrder());
                            Paper.book().write("favList", favorites);
                            Paper.book().write("primarykey", primaryKey + 1);

                        } else {

                            // Removes by the index found when the popup opened, from the list read
                            // at that moment.
                            favorites.remove(favPosition);
                            Collections.sort(favorites, Collections.reverseOrder());
                            Paper.book().write("favList", favorites);
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });


    }

    /**
     * viewType is ignored; every card uses the same layout.
     */
    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_single_card_more, parent, false);

        return new CardViewHolder(v);
    }

    /**
     * Holds the views of one card. song is set in bindItem, and the video-mode click reads it,
     * while the music-mode click reads sections by position.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;
        public final ImageView imageView;
        public final ImageView moreButton;
        Track song;

        public CardViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            imageView = (ImageView) view.findViewById(R.id.itemImage);
            moreButton = (ImageView) view.findViewById(R.id.moreButton);
        }


        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
}
