/*
 * Robolectric tests of the online player screen, MusicActivity, against a
 * BackgroundSoundServiceOffline built in the test and registered as the bind target, so the
 * activity binds to the same instance the test inspects and drives. setUp starts the TestSupport
 * server, clears Paper storage, makes every media source report 30 s, then opens the screen on
 * index 1 of three tracks and waits for playback, so every test starts from that state. Helpers
 * read the service's private mediaPlayer by reflection and compare its data source with a track's
 * URL, so each track change is checked through what the player actually loaded. Paper keys such as
 * position, favList and primarykey are read back to check what the screen persists.
 */
package com.dalretra.chhathpuja.music;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.music.service.BackgroundSoundServiceOffline;
import com.dalretra.chhathpuja.music.service.DownloadService;
import com.dalretra.chhathpuja.music.widgets.Slider;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The online player screen driving the player service; Robolectric's ShadowMediaPlayer plays any
 * source as 30 s of audio.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * The instance the activity binds to; it is created directly so tests can call onStartCommand
     * and read its private fields.
     */
    BackgroundSoundServiceOffline service;
    ArrayList<Track> songs;
    ActivityController<MusicActivity> controller;
    MusicActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
        // Every data source reports 30000 ms, which is why the total time reads 00.30 and the
        // slider's max is 30; it has to be set before the service's player prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        service = Robolectric.buildService(BackgroundSoundServiceOffline.class).create().get();
        // Pairing the service's own binder with its component name makes the activity's
        // bindService receive this instance instead of a new one.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), BackgroundSoundServiceOffline.class), service.onBind(null));
        songs = TestSupport.tracks("m4", "m5", "m6");
        Intent intent = new Intent(TestSupport.app(), MusicActivity.class);
        // Index 1 is m5, the middle of m4, m5, m6, so skips in both directions can reach the
        // wrap-around.
        intent.putExtra("position", 1);
        intent.putParcelableArrayListExtra("data", songs);
        controller = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        activity = controller.get();
        // Preparation completes asynchronously, so no test starts before the service reports
        // playing.
        await(() -> service.isPlaying());
    }

    private MediaPlayer player() {
        // Reads the private field by its name, so renaming mediaPlayer in the service makes every
        // helper that uses this fail.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    private void assertPlays(int index) throws Exception {
        await(() -> service.isPlaying());
        Track track = songs.get(index);
        // The full URL, host plus audio name, is compared, so a wrong host fails as well as a
        // wrong track.
        assertEquals(DataSource.toDataSource(track.getAudioHost() + track.getAudioName()), shadowOf(player()).getDataSource());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenStreamsTheChosenTrackAndItsControlsWork() throws Exception {
        assertPlays(1);
        assertEquals("00.30", text(R.id.slidepanel_time_total));
        assertEquals(30, ((Slider) activity.findViewById(R.id.audio_progress_control)).getMax());

        // btn_play toggles: the first click pauses and the second resumes.
        activity.findViewById(R.id.btn_play).performClick();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.btn_play).performClick();
        assertTrue(service.isPlaying());

        // From index 1, two forward clicks go 1 to 2 and then wrap to 0.
        activity.findViewById(R.id.btn_forward).performClick();
        activity.findViewById(R.id.btn_forward).performClick();
        assertPlays(0);
        assertEquals("Song m4", text(R.id.text_songName));
        // The new index is persisted under position; the default of -1 makes a missing write fail.
        assertEquals(0, (int) Paper.book().read("position", -1));
        // Backward from index 0 wraps round to the last index, 2.
        activity.findViewById(R.id.btn_backward).performClick();
        assertPlays(2);
        assertEquals(2, (int) Paper.book().read("position", -1));

        // songPicked reads the index from the view's tag as a string, so a bare View carrying tag
        // "1" is enough to pick the second track.
        View tagged = new View(activity);
        tagged.setTag("1");
        activity.songPicked(tagged);
        assertPlays(1);
    }

    @Test
    public void favouriteAndDownloadButtonsActOnTheShownTrack() {
        View favourite = activity.findViewById(R.id.favrioteButton);
        favourite.performClick();
        ArrayList<Track> favourites = Paper.book().read("favList", new ArrayList<Track>());
        assertEquals("m5", favourites.get(0).getId());
        // The favourite button hides once the shown track is a favourite and shows again for one
        // that is not.
        assertEquals(View.INVISIBLE, favourite.getVisibility());
        // a second favourite takes the next key, and the first stays marked on a return to it
        activity.findViewById(R.id.btn_forward).performClick();
        assertEquals(View.VISIBLE, favourite.getVisibility());
        favourite.performClick();
        favourites = Paper.book().read("favList", new ArrayList<Track>());
        // m6, favourited second, is first in favList and compares greater than m5, with the
        // primarykey counter now at 2 after two favourites.
        assertEquals(Arrays.asList("m6", "m5"), Arrays.asList(favourites.get(0).getId(), favourites.get(1).getId()));
        assertTrue(favourites.get(0).compareTo(favourites.get(1)) > 0);
        assertEquals(2, (int) Paper.book().read("primarykey", 0));
        activity.findViewById(R.id.btn_backward).performClick();
        assertEquals(View.INVISIBLE, favourite.getVisibility());

        // The storage permission is granted so the download button can go on to start
        // DownloadService.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.downloadButton).performClick();
        Intent download;
        // Other started services, such as the player service, can come first in the queue, so
        // intents are skipped until DownloadService's; if none is there, getNextStartedService
        // returns null and the loop ends in a NullPointerException.
        do {
            download = shadowOf(TestSupport.app()).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(DownloadService.class.getName()));
        // The backward click returned to m5, so the intent carries m5's id, media URL and title.
        assertEquals("m5", download.getStringExtra("filename"));
        assertEquals(TestSupport.serverUrl() + "media/m5.wav", download.getStringExtra("urlpath"));
        assertEquals("Song m5", download.getStringExtra("filenamesave"));
    }

    @Test
    public void theNotificationShowsWhileTheScreenIsAwayAndItsActionsDriveThePlayer() throws Exception {
        // Pausing and stopping the screen makes the service show its foreground notification.
        controller.pause().stop();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // the album art's palette colours the notification once it has loaded
        awaitArtwork();

        // Notification actions arrive as intents to onStartCommand: next from index 1 goes to 2
        // and then wraps to 0, prev wraps back to 2, and play toggles pause and resume.
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.next"), 0, 0);
        assertPlays(2);
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.next"), 0, 0);
        assertPlays(0);
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.prev"), 0, 0);
        assertPlays(2);
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.play"), 0, 0);
        assertFalse(service.isPlaying());
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.play"), 0, 0);
        assertTrue(service.isPlaying());

        // the screen coming back takes the notification away
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.startforeground"), 0, 0);
        assertTrue(shadowOf(service).isForegroundStopped());

        // stopforeground releases the player, leaving it in END; the screen's finish is seen only
        // after the main looper has run.
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.stopforeground"), 0, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseActionFinishesTheScreenInFrontWithoutTouchingTheReleasedPlayer() {
        // Kept so its state can still be checked after the screen is destroyed.
        MediaPlayer player = player();
        // a released player throws as on a device
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Closing while the screen is in front: with EMULATE, any call the activity's teardown
        // makes on the released player would throw and fail the test.
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.stopforeground"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // After close, no notification remains under id 101.
        assertEquals(null, shadowOf(notifications).getNotification(101));
    }

    @Test
    public void aFullyBufferedTrackAdvancesAtItsEnd() throws Exception {
        // m5 is made a favourite first, so the later VISIBLE check proves the button was reset for
        // m6.
        activity.findViewById(R.id.favrioteButton).performClick();
        // The buffering listener is taken from MediaPlayer's private field and called with 100
        // percent, marking the track as fully buffered.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player(), "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player(), 100);
        // Advancing the clock 31 s runs past the 30 s track, so completion moves playback from
        // index 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertPlays(2);
        assertEquals(2, (int) Paper.book().read("position", -1));
        // the screen shows the new track, which is no favourite yet
        assertEquals("Song m6", text(R.id.text_songName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favrioteButton).getVisibility());
        awaitArtwork();
    }

    /**
     * Waits for the album art's palette, which redraws the notification, so that it does not
     * arrive in a later test.
     */
    private void awaitArtwork() throws Exception {
        // Zero counts as not loaded yet; polling stops at the first non-zero colour.
        await(() -> (int) ReflectionHelpers.getField(service, "backgroundColor") != 0);
    }

    @Test
    public void aRecreatedScreenKeepsTheTrackThatPlays() throws Exception {
        activity.findViewById(R.id.btn_forward).performClick();
        assertPlays(2);
        // 5 s play before the recreate, so the later position check shows the player kept going
        // rather than restarting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // recreate yields a new activity instance; the field is replaced so text() reads the new
        // screen.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertPlays(2);
        assertTrue(player().getCurrentPosition() >= 5000);
        assertEquals("Song m6", text(R.id.text_songName));
        assertEquals("00.30", text(R.id.slidepanel_time_total));
        awaitArtwork();
    }

    @Test
    public void backReopensTheMainScreenWhenItIsNotRunning() {
        // With MainActivity marked inactive, back has to start it.
        MainActivity.isActive = false;
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
