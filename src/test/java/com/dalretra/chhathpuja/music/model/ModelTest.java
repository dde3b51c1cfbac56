/*
 * Checks on the music model and the Slider widget: a Track must survive Parcel and Paper round
 * trips unchanged, Collections.reverseOrder must order Tracks by their counter as a number, Gson
 * must convert Tracks to VideoItems and back keeping fields and order, and the Slider must report
 * only moves made by touch.
 */
package com.dalretra.chhathpuja.music.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.MotionEvent;

import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.widgets.Slider;
import com.dalretra.chhathpuja.video.model.VideoItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Comparing Gson JSON makes every serialized field count, without relying on Track having an
     * equals method.
     */
    private static void assertSame(Track expected, Track actual) {
        assertEquals(new Gson().toJson(expected), new Gson().toJson(actual));
    }

    @Test
    public void aTrackKeepsAllItsFieldsThroughAParcelAndPaper() {
        Track track = TestSupport.track("m4", "Aarti", false);
        track.setSectionId("7");
        track.setLyrics("words");
        track.setFolderPath("/music/");
        Parcel parcel = Parcel.obtain();
        track.writeToParcel(parcel, 0);
        // The parcel has to be rewound before reading, or createFromParcel would start at its end.
        parcel.setDataPosition(0);
        assertSame(track, Track.CREATOR.createFromParcel(parcel));

        TestSupport.resetPaper();
        Paper.book().write("track", track);
        assertSame(track, Paper.book().read("track"));
    }

    @Test
    public void reverseOrderPutsTheHigherCounterFirstAsANumber() {
        List<Track> tracks = TestSupport.tracks("a", "b");
        tracks.get(0).setSectionId("9");
        // As text, "9" would sort above "10"; b coming first in descending order shows the counter
        // is compared as a number.
        tracks.get(1).setSectionId("10");
        Collections.sort(tracks, Collections.reverseOrder());
        assertEquals("b", tracks.get(0).getId());
    }

    @Test
    public void videoItemsTurnIntoTracksAndBackKeepingUrlAndOrder() {
        ArrayList<Track> tracks = TestSupport.tracks("v1", "v2");
        tracks.get(1).setAudioName("http://host/v2.mp4");
        // Going through JSON maps fields by name, and the track's audio name comes out as the
        // video's mediaName.
        ArrayList<VideoItem> videos = new Gson().fromJson(new Gson().toJson(tracks), new TypeToken<ArrayList<VideoItem>>() {
        }.getType());
        assertEquals("http://host/v2.mp4", videos.get(1).getMediaName());
        Collections.sort(videos, Collections.reverseOrder());
        assertEquals("v1", videos.get(0).getId());
        ArrayList<Track> back = new Gson().fromJson(new Gson().toJson(videos), new TypeToken<ArrayList<Track>>() {
        }.getType());
        // After two JSON hops and a sort, the first track still matches field for field.
        assertSame(tracks.get(0), back.get(0));
    }

    @Test
    public void theSliderReportsTheUsersMoveAndNotSetValue() {
        Slider slider = new Slider(TestSupport.app(), null);
        // The slider needs a laid-out width of 1000 px so a touch's x can map onto a value.
        slider.layout(0, 0, 1000, 50);
        slider.setMax(100);
        List<Integer> reported = new ArrayList<>();
        slider.setOnValueChangedListener(reported::add);
        // A value set from code must not reach the listener.
        slider.setValue(40);
        assertEquals(0, reported.size());
        // A press and release at x 800 of 1000 is a user move and is reported exactly once.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800, 25, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 800, 25, 0));
        assertEquals(1, reported.size());
    }
}
