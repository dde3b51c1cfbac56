/*
 * Each public method builds one FetchTask, an AsyncTask whose path is appended straight onto the
 * server_url string, so that setting must end where a path can follow. The task downloads the
 * whole body on a background thread and hands it to parse. On any exception it hands a fixed
 * message to failure instead. Whichever object comes back is posted in onPostExecute. Subclasses
 * choose the event types by overriding parse, which defaults to the music shape, and the abstract
 * failure.
 */
package com.dalretra.chhathpuja.networking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dalretra.chhathpuja.music.model.Label;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.video.VideoListFragment;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.devotional.bhaktisongs.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches pages of sections from the content server (its base URL is the server_url setting) off
 * the main thread and posts the result on the EventBus from the main thread: music pages as
 * ArrayList<ArrayList<Track>>, video pages as VideoListFragment.VideoPage, so that neither list
 * receives the other's pages.
 */
public class MusicFetcher {

    public void fetchBhaktiSongs(Context context, int index) {
        new FetchTask(context, "songs?index=" + index) {
            @Override
            Object failure(String message) {
                return new Label(message);
            }
        }.execute();
    }

    /**
     * type 0 asks for a music section, 1 for a video section; failures are posted as a String.
     */
    public void fetchMoreSongs(Context context, String section, int type) {
        // Uri.encode escapes the section name, so spaces, ampersands or equals signs in it cannot
        // break the query. With no parse override, even a type 1 section is read as Tracks.
        new FetchTask(context, "more?type=" + type + "&section=" + Uri.encode(section)) {
            @Override
            Object failure(String message) {
                return message;
            }
        }.execute();
    }

    public void fetchVideos(Context context, int index) {
        new FetchTask(context, "videos?index=" + index) {
            @Override
            Object parse(String json) {
                ArrayList<ArrayList<VideoItem>> sections = new Gson().fromJson(json, new TypeToken<ArrayList<ArrayList<VideoItem>>>() {
                }.getType());
                return new VideoListFragment.VideoPage(sections, null);
            }

            @Override
            Object failure(String message) {
                return new VideoListFragment.VideoPage(null, message);
            }
        }.execute();
    }

    abstract static class FetchTask extends AsyncTask<Void, Void, Object> {
        private final String url;

        FetchTask(Context context, String path) {
            url = context.getString(R.string.server_url) + path;
        }

        /**
         * A page as ArrayList<ArrayList<Track>>, the event of the music list and the more screen.
         */
        Object parse(String json) {
            return new Gson().fromJson(json, new TypeToken<ArrayList<ArrayList<Track>>>() {
            }.getType());
        }

        abstract Object failure(String message);

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // An HTTP error status makes getInputStream throw, and Gson errors in parse are
                // inside the same try, so both end in failure.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // The body is collected as raw bytes and decoded once at the end, so a
                    // multi-byte UTF-8 character split across two 8192-byte reads is still decoded
                    // whole.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, read);
                    }
                    return parse(body.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failure("Could not load the list. Check your connection and retry.");
            }
        }

        @Override
        protected void onPostExecute(Object event) {
            // AsyncTask runs this on the main thread, so ThreadMode.MAIN subscribers get the event
            // without another hop.
            EventBus.getDefault().post(event);
        }
    }
}
