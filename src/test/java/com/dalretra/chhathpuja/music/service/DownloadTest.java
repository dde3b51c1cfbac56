/*
 * Robolectric tests of DownloadService, which fetches media from the TestSupport server, writes it
 * encrypted into InnovateMusic on external storage and records a Track in Paper's downList, and of
 * the offline player that reads it back. download() creates one DownloadService per test, calls
 * onHandleIntent directly and then idles the main looper so posted toasts and notifications land.
 * playOffline() registers a fresh BackgroundSoundServiceOffline as the bind target and opens
 * MusicActivityOffline on the recorded downloads. Tests cover success, a failure after a success
 * on the same service, an empty file, the completion notification, advancing at a track's end and
 * the notification's reopen and close actions.
 */
package com.dalretra.chhathpuja.music.service;

import static com.dalretra.chhathpuja.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dalretra.chhathpuja.TestSupport;
import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A download from the content server stand-in, saved encrypted, then played by the offline player.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    File folder;
    BackgroundSoundServiceOffline service;
    /** One service for a test's downloads, as queued downloads share one. */
    DownloadService downloader;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetPaper();
        // Saved files are looked up here by the name passed as filename.
        folder = new File(Environment.getExternalStorageDirectory(), "InnovateMusic");
    }

    private void download(String url) {
        download(url, "m4", "Chhathi Maiya Aarti");
    }

    /**
     * Fills every extra the service reads: title, album, section, image host and name, file name
     * and URL.
     */
    private void download(String url, String name, String title) {
        Intent intent = new Intent(TestSupport.app(), DownloadService.class);
        intent.putExtra("filenamesave", title);
        intent.putExtra("album", "Aarti Sangrah");
        intent.putExtra("section", "Aarti");
        intent.putExtra("imghost", TestSupport.serverUrl() + "images/");
        intent.putExtra("imgname", "cover1.png");
        intent.putExtra("filename", name);
        intent.putExtra("urlpath", url);
        // The service is created once and reused, so a second download runs on a service that has
        // already handled one.
        if (downloader == null) {
            downloader = Robolectric.buildService(DownloadService.class, intent).create().get();
        }
        // onHandleIntent runs on the test thread, so the download has finished before the looper
        // is idled.
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadIsSavedEncryptedRecordedAndPlayedOffline() throws Exception {
        // The raw served bytes are used twice: the saved file must differ from them and the
        // decrypted copy must match them.
        byte[] served = Files.readAllBytes(new File("stubs/contentserver/media/m4.wav").toPath());
        download(TestSupport.serverUrl() + "media/m4.wav");

        File saved = new File(folder, "m4");
        assertTrue(saved.exists());
        // No m41 is left next to the saved m4.
        assertFalse(new File(folder, "m41").exists());
        // Differing bytes show the file is not stored as served.
        assertFalse(java.util.Arrays.equals(served, Files.readAllBytes(saved.toPath())));
        ArrayList<Track> downloads = Paper.book().read("downList", new ArrayList<Track>());
        Track track = downloads.get(0);
        assertEquals("Chhathi Maiya Aarti", track.getTitle());
        assertEquals("m4", track.getAudioName());
        assertEquals("cover1.png", track.getImageName());
        // The recorded id is Base64 of 16 bytes, the key the offline player decrypts with below.
        assertEquals(16, Base64.getDecoder().decode(track.getId()).length);
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download Completed", shadowOf(notifications).getNotification(45).extras.getString(Notification.EXTRA_TITLE));
        // the notification's Cancel action
        Robolectric.buildIntentService(DownloadService.NotificationActionService.class).get().onHandleIntent(new Intent("Stop"));
        assertEquals(null, shadowOf(notifications).getNotification(45));

        // the offline player decrypts the file with the track's key and hands it to the player
        playOffline(downloads);
        // The decrypted copy is found in the cache directory by its name prefix; exactly one must
        // exist and its bytes must equal the served ones.
        File[] played = TestSupport.app().getCacheDir().listFiles((dir, name) -> name.startsWith("alexrivera"));
        assertEquals(1, played.length);
        assertArrayEquals(served, Files.readAllBytes(played[0].toPath()));
    }

    /** Opens the offline player on the downloads, bound to a service the test holds. */
    private ActivityController<MusicActivityOffline> playOffline(ArrayList<Track> downloads) throws Exception {
        // Every source reports 30 s, so a track ends after 30 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        service = Robolectric.buildService(BackgroundSoundServiceOffline.class).create().get();
        // The activity binds to this instance, which the tests then inspect and drive.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), BackgroundSoundServiceOffline.class), service.onBind(null));
        Intent open = new Intent(TestSupport.app(), MusicActivityOffline.class);
        open.putParcelableArrayListExtra("data", downloads);
        ActivityController<MusicActivityOffline> screen = Robolectric.buildActivity(MusicActivityOffline.class, open).setup();
        await(() -> service.isPlaying());
        return screen;
    }

    @Test
    public void theOfflineNotificationReopensTheOfflinePlayerAndItsCloseActionFinishesIt() throws Exception {
        download(TestSupport.serverUrl() + "media/m4.wav");
        // Stopping the screen moves the service into the foreground with its notification, and
        // then 5 s of playback pass.
        playOffline(Paper.book().read("downList", new ArrayList<Track>())).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        DataSource playing = shadowOf(player).getDataSource();

        // The content intent must start MusicActivityOffline; building that activity from the
        // started intent reopens the screen on the same source, still playing, at 5 s or later.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(MusicActivityOffline.class.getName(), opened.getComponent().getClassName());
        ActivityController<MusicActivityOffline> reopened = Robolectric.buildActivity(MusicActivityOffline.class, opened).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(playing, shadowOf(player).getDataSource());
        assertTrue(player.getCurrentPosition() >= 5000);

        // the close action while the screen is in front: a released player throws as on a device
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // With EMULATE, any call on the released player throws, so this checks that close finishes
        // the front screen, that its teardown leaves the player alone and that no notification is
        // left under id 101.
        service.onStartCommand(new Intent("com.marothiatechs.customnotification.action.stopforeground"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reopened.get().isFinishing());
        reopened.pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(notifications).getNotification(101));
    }

    @Test
    public void theOfflinePlayerShowsTheNextDownloadWhenATrackEnds() throws Exception {
        download(TestSupport.serverUrl() + "media/m4.wav");
        download(TestSupport.serverUrl() + "media/m5.wav", "m5", "Surya Dev Aarti");
        // The screen opens at index 0, which shows the second download; after 31 s that track
        // ends, and index 1, the first download, is shown and saved as position.
        MusicActivityOffline screen = playOffline(Paper.book().read("downList", new ArrayList<Track>())).get();
        assertEquals("Surya Dev Aarti", ((TextView) screen.findViewById(R.id.text_songName)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Chhathi Maiya Aarti", ((TextView) screen.findViewById(R.id.text_songName)).getText().toString());
        assertEquals(1, (int) Paper.book().read("position", -1));
    }

    @Test
    public void aFailureAfterASuccessOnTheSameServiceIsReportedAsAFailure() {
        download(TestSupport.serverUrl() + "media/m4.wav");
        // A missing file after a success on the same service must still toast a failure, keep the
        // one earlier record and save no m5 file.
        download(TestSupport.serverUrl() + "media/missing.wav", "m5", "Surya Dev Aarti");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Paper.book().read("downList", new ArrayList<Track>()).size());
        assertFalse(new File(folder, "m5").exists());
    }

    @Test
    public void anEmptyDownloadIsSavedWithoutHanging() throws Exception {
        // A zero-byte m41 and a result of -1 set up a receiver call for a download that produced
        // an empty file.
        folder.mkdirs();
        new File(folder, "m41").createNewFile();
        Intent done = new Intent("service receiver");
        done.putExtra("filename", "m4");
        done.putExtra("filenamesave", "Chhathi Maiya Aarti");
        done.putExtra("result", -1);
        // The receiver runs on its own daemon thread with a 10 s join, so a hang fails the
        // assertion instead of blocking the test run.
        Thread receiving = new Thread(() -> new DownloadResultReceiver().onReceive(TestSupport.app(), done));
        receiving.setDaemon(true);
        receiving.start();
        receiving.join(10000);
        assertFalse(receiving.isAlive());
        // The empty download is still recorded under its title, and the file is saved as m4.
        assertEquals("Chhathi Maiya Aarti", Paper.book().read("downList", new ArrayList<Track>()).get(0).getTitle());
        assertTrue(new File(folder, "m4").exists());
    }

    @Test
    public void aFailedDownloadSaysSoAndRecordsNothing() {
        // A missing file gives a failure toast, no record and no m4 file.
        download(TestSupport.serverUrl() + "media/missing.wav");
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(Paper.book().read("downList", new ArrayList<Track>()).isEmpty());
        assertFalse(new File(folder, "m4").exists());
    }
}
