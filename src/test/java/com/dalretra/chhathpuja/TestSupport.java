/*
 * Provides static helpers for the Robolectric tests: a content server on the port from the app's
 * server_url resource, serving files from stubs/contentserver; Track builders whose hosts point at
 * that server; a Paper reset; an AsyncTask executor override; and a polling wait. Tests call
 * startServer and resetPaper in setUp, write Track lists to Paper, start activities, then call
 * await so queued looper work finishes before they assert. One static field holds the server, so
 * stopServer must only follow a startServer.
 */
package com.dalretra.chhathpuja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;

import contentserver.ContentServer;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests: the content server stand-in on the port the app's server_url names, a
 * fresh Paper store, and waiting for background work while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String serverUrl() {
        return app().getString(R.string.server_url);
    }

    /**
     * Null means no server runs; startServer and stopServer keep this field in step with the
     * server's state.
     */
    private static ContentServer server;

    /** Starts the content server unless it runs already. */
    public static void startServer() throws IOException {
        if (server == null) {
            // Taking the port from server_url makes the app's requests reach this server without
            // changing the resource.
            server = ContentServer.start(Uri.parse(serverUrl()).getPort(), new File("stubs/contentserver"));
        }
    }

    public static void stopServer() {
        // Must only be called while a server runs, because server is used here without a null
        // check.
        server.stop();
        server = null;
    }

    /** A track as the content server serves it; a video (type "1") carries its full URL. */
    public static Track track(String id, String title, boolean video) {
        Track track = new Track();
        track.setId(id);
        track.setTitle(title);
        track.setSection("Aarti");
        track.setAlbum("Album " + id);
        track.setType(video ? "1" : "0");
        track.setImageHost(serverUrl() + "images/");
        track.setImageName("cover1.png");
        track.setAudioHost(serverUrl() + "media/");
        // Audio keeps only the file name, to be joined with audioHost, while a video stores the
        // whole URL in audioName: id v3 gives serverUrl() + "media/v3.wav".
        track.setAudioName(video ? serverUrl() + "media/" + id + ".wav" : id + ".wav");
        return track;
    }

    public static ArrayList<Track> tracks(String... ids) {
        ArrayList<Track> tracks = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            Track track = track(ids[i], "Song " + ids[i], false);
            // sectionId counts down from the list length, so the first id gets the highest: for
            // ids a, b, c the values are 3, 2, 1.
            track.setSectionId("" + (ids.length - i));
            tracks.add(track);
        }
        return tracks;
    }

    /** The ids of 20 played items for tracks(...), newest (x20, the highest sectionId) first. */
    public static String[] recentIds() {
        String[] ids = new String[20];
        for (int i = 0; i < 20; i++) {
            // i = 0 gives x20 and i = 19 gives x1.
            ids[i] = "x" + (20 - i);
        }
        return ids;
    }

    /** Paper keeps its book's folder across tests, so each test starts from an empty store. */
    public static void resetPaper() {
        Paper.init(app());
        // init must come before book(); destroy then removes every key of the default book.
        Paper.book().destroy();
    }

    /**
     * AsyncTasks run their background work on a thread of their own, finished before execute()
     * returns; onPostExecute then waits for the main looper.
     */
    public static void backgroundWorkOnItsOwnThread() {
        // Each task's work runs on a new thread, and join blocks the caller until it ends. The
        // background result is therefore ready when execute() returns, but anything posted to the
        // main looper stays queued until await idles it.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Thread thread = new Thread(work);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interrupted join fails the test instead of letting it go on with unfinished
                // work.
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each round advances the looper clock by 50 ms and runs
        // what is due, checks the condition, then sleeps 20 ms of real time so threads outside the
        // looper can progress. The check comes before the timeout, so a condition met in the last
        // round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static void visibleTexts(View view, List<String> out) {
        // A hidden view hides its whole subtree, so GONE or INVISIBLE stops the descent; empty
        // texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
