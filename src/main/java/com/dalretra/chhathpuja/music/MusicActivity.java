/*
 * Runs a full-screen player for a queue of Track objects that a bound
 * BackgroundSoundServiceOffline plays, and acts as that service's listener for progress, duration,
 * play state, song changes and controls. onCreate takes the queue and position from the launching
 * intent or from the Paper store, then fills the title, section, download and favorite buttons and
 * wires the controls. onStart starts and binds the service, and onServiceConnected hands it the
 * queue and index, then starts or restores playback. The callbacks then update slider, times, art
 * and buttons, sharing currentIndex, songs and playing with the click handlers, which need
 * musicService connected.
 */
package com.dalretra.chhathpuja.music;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.music.service.BackgroundSoundServiceOffline;
import com.dalretra.chhathpuja.music.service.DownloadService;
import com.dalretra.chhathpuja.music.widgets.CircleImageView;
import com.dalretra.chhathpuja.music.widgets.PlayPauseView;
import com.dalretra.chhathpuja.music.widgets.Slider;
import com.devotional.bhaktisongs.R;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import io.paperdb.Paper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * All seven listener roles are registered with the service in onServiceConnected, so none of these
 * callbacks can arrive before onCreate has looked up the views they touch.
 */
public class MusicActivity extends AppCompatActivity implements BackgroundSoundServiceOffline.ProgressListener, BackgroundSoundServiceOffline.ControlsListener, BackgroundSoundServiceOffline.DurationListener, BackgroundSoundServiceOffline.PlayStateListener, BackgroundSoundServiceOffline.SongChangeListener, BackgroundSoundServiceOffline.FirstPlayListener, BackgroundSoundServiceOffline.AutoPlayListener {


    /**
     * The view fields below are assigned in onCreate, which runs before onStart binds the service
     * that drives them.
     */
    ImageView blurAlbumArt;

    CircleImageView albumArt;

    PlayPauseView playPauseView;

    ImageView backButton;

    ImageView forwardButton;

    RelativeLayout progressLayout;

    TextView totalTimeText;

    TextView progressTimeText;

    Slider progressSlider;
    AppCompatSeekBar bufferSeekBar;

    @Override
    public void updateProgress(int progress, int bufferprogress) {
        progressSlider.setValue(progress);
        progressTimeText.setText(formatTime(progress));
        bufferSeekBar.setProgress(bufferprogress);
    }

    /**
     * Glide loads url into view and url2 into view2, showing the launcher icon as placeholder
     * meanwhile; every caller here passes the same imageHost + imageName for both.
     */
    public void loadAlbumArt(String url, ImageView view, CircleImageView view2, String url2) {
        Glide.with(this).load(url).apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(view);
        Glide.with(this).load(url2).apply(new RequestOptions().placeholder(R.mipmap.ic_launcher)).into(view2);
    }

    @Override
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public void setControlsVisible(boolean visible) {
        // Visibility is only written when it differs from the requested state; hiding uses
        // INVISIBLE, so the layout keeps its space and the screen does not shift.
        if (visible) {
            if (progressLayout.getVisibility() != View.VISIBLE) {
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                return;
            }
        } else {
            if (progressLayout.getVisibility() == View.VISIBLE) {
                progressLayout.setVisibility(View.INVISIBLE);
            } else {
                return;
            }
        }
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void onDurationReady(int duration) {
        progressSlider.setEnabled(true);
        totalTimeText.setText(formatTime(duration));
        progressSlider.setMax(duration);
        playPauseView.setPlayingState();
        playing = true;
    }

    /**
     * Integer division gives whole minutes and the remainder gives seconds, both padded to two
     * digits: 125 gives minute 2 and 125 - 120 = 5, so "02.05". The "00" pattern sets only a
     * minimum, so 6000 seconds gives "100.00".
     */
    protected String formatTime(int seconds) {
        long minute = seconds / 60;
        return new DecimalFormat("00").format(minute) + "." + new DecimalFormat("00").format(seconds - 60 * minute);
    }


    @Override
    public void onSongChanged(int index) {
        if (musicService != null) {
            currentIndex = index;
            playPauseView.setPlayingState();
            playing = true;
            loadAlbumArt(songs.get(currentIndex).getImageHost() + songs.get(currentIndex).getImageName(), blurAlbumArt, albumArt, songs.get(currentIndex).getImageHost() + songs.get(currentIndex).getImageName());
            // The title, section and buttons follow the new track as the forward button does.
            ((TextView) findViewById(R.id.text_songName)).setText(songs.get(currentIndex).getTitle());
            ((TextView) findViewById(R.id.text_songAlb)).setText(songs.get(currentIndex).getSection());
            findViewById(R.id.favrioteButton).setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            for (int j = 0; j < downloadList.size(); j++) {
                // A substring test: a downloaded title "Aarti" also hides the button for the
                // current title "Chhath Aarti". The favorite test below instead needs the whole
                // title to match, ignoring case.
                if (songs.get(currentIndex).getTitle().contains(downloadList.get(j).getTitle())) {
                    downloadButton.setVisibility(View.INVISIBLE);
                    break;
                }
            }
            for (int j = 0; j < favoriteList.size(); j++) {
                if (favoriteList.get(j).getTitle().equalsIgnoreCase(songs.get(currentIndex).getTitle())) {
                    findViewById(R.id.favrioteButton).setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public void onPlaybackReset() {
        playPauseView.setPausedState();
        progressSlider.setValue(0);
        progressTimeText.setText("00.00");
    }

    /**
     * Null until onServiceConnected, and set back to null by the finish broadcast and onDestroy.
     */
    private BackgroundSoundServiceOffline musicService;
    private boolean playing;
    private int pendingSeek = 0;
    private int lastSeek = 0;
    private Handler handler = new Handler();
    /**
     * Built once in the first onStart; while it is non-null later onStart calls neither start nor
     * bind again.
     */
    private Intent serviceIntent = null;
    private boolean serviceConnected = false;
    private AdView adView;
    private ImageView downloadButton;
    /**
     * Replaced in onCreate by the intent's list or the stored one, and the same list object is
     * handed to the service.
     */
    private ArrayList<Track> songs = new ArrayList<>();
    /**
     * While true, the play button restarts the current track through startPlayback instead of
     * resuming; the service changes it through setAutoPlay.
     */
    private boolean autoPlay = true;
    int startIndex = 1;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the local binder this service returns to a client in the
            // same process.
            BackgroundSoundServiceOffline.LocalBinder binder = (BackgroundSoundServiceOffline.LocalBinder) service;
            musicService = binder.getService();
            musicService.setProgressListener(MusicActivity.this);
            musicService.setControlsListener(MusicActivity.this);
            musicService.setDurationListener(MusicActivity.this);
            musicService.setPlayStateListener(MusicActivity.this);
            musicService.setSongChangeListener(MusicActivity.this);
            musicService.setFirstPlayListener(MusicActivity.this);
            musicService.setAutoPlayListener(MusicActivity.this);
            // The listeners, track list and index are all set before startPlayback below, because
            // that call reads the index from the service.
            musicService.setStreaming(true);
            musicService.setTrackList(songs);
            musicService.setCurrentIndex(currentIndex);
            serviceConnected = true;
            if (musicService != null) {
                // A fresh launch starts the track at currentIndex. From the notification, or in a
                // recreated screen, the track is already playing, so only the slider range and
                // total time are restored and playback is not restarted.
                if (!fromNotification) {
                    startPlayback(0);
                } else {
                    // Opened from the notification: the song is already playing, only restore the duration
                    int duration = musicService.getDurationSeconds();
                    fromNotification = false;
                    progressSlider.setEnabled(true);
                    totalTimeText.setText(formatTime(duration));
                    progressSlider.setMax(duration);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; musicService keeps its reference.
            serviceConnected = false;
        }
    };

    /**
     * Registered in onCreate for the "musiconline" action and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The service has released its player, so onStop must not call it.
            musicService = null;
            finish();
        }
    };


    private View.OnClickListener playPauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The choice follows the activity's own playing flag, not the service state, which
            // onCreate sets to true, so the first tap pauses. Both branches call musicService
            // without a null check, so the service must be connected.
            if (!playing) {
                playPauseView.setPlayingState();
                if (autoPlay) {
                    startPlayback(0);
                } else {
                    // Resuming only when the service is not already playing avoids a second
                    // resume; the pause branch below checks the opposite way.
                    if (!musicService.isPlaying()) {
                        musicService.resume();
                    }
                }
                playing = true;
            } else {
                playPauseView.setPausedState();
                if (musicService.isPlaying()) {
                    musicService.pause();
                }
                playing = false;
            }
        }
    };


    /**
     * Album art always comes from currentIndex. The startIndex argument is passed straight to
     * startPlayback() and does not choose the track. The current playback is stopped before the new one
     * starts.
     */
    private void startPlayback(int startIndex) {
        loadAlbumArt(songs.get(currentIndex).getImageHost() + songs.get(currentIndex).getImageName(), blurAlbumArt, albumArt, songs.get(currentIndex).getImageHost() + songs.get(currentIndex).getImageName());
        musicService.cancelProgressUpdates();
        // Shows the progress row; this is a no-op when it is already visible.
        setControlsVisible(true);
        musicService.startPlayback(startIndex);
    }


    /**
     * Holds the result of bindService: onDestroy unbinds only when it is true, and onStart binds
     * only while it is false.
     */
    private boolean serviceBound = false;


    @Override
    public void onBackPressed() {
        // Reopens the main screen when MainActivity.isActive is false, so going back does not
        // leave the app without it.
        if (!MainActivity.isActive) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_music_player);
        // The service's stop action sends this exact action string, which closes this screen.
        // It is unregistered in onDestroy.
        registerReceiver(finishReceiver, new IntentFilter("musiconline"));
        // Paper must be initialised before any Paper.book() read or write in this method.
        Paper.init(this);
        // The banner ad is created with the unit id from resources and added to the container
        // before it loads.
        adView = new AdView(this, getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);

        AdSettings.addTestDevice("TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("TEST_DEVICE_HASH_2");
        adView.loadAd();

        blurAlbumArt = findViewById(R.id.image_songAlbumArtBlur);
        albumArt = findViewById(R.id.image_songAlbumArt);

        TextView idName = findViewById(R.id.text_songName);
        TextView idAlb = findViewById(R.id.text_songAlb);

        //get intent data
        Intent i = getIntent();

        if (i != null) {
            if (i.getAction() != null) {
                // This action is the one the service's notification sets on its intent. It makes
                // onServiceConnected skip restarting playback.
                if (i.getAction().equals("com.marothiatechs.customnotification.action.main")) {
                    fromNotification = true;
                }
            }
        }
        // A screen recreated while the service plays (e.g. on rotation) reopens on the service's
        // track as the notification does, without restarting it.
        if (savedInstanceState != null) {
            fromNotification = true;
        }
        // Extras from the caller replace the queue and position and are persisted with Paper. A
        // launch without extras, or a recreated screen, restores the last persisted queue and
        // position instead.
        if (savedInstanceState == null && i != null && i.<Track>getParcelableArrayListExtra("data") != null) {
            // Writing both keys lets a later launch without extras, or a recreated screen, reopen
            // on this queue and position.
            songs = i.getParcelableArrayListExtra("data");
            // Defaults to the first track when the caller sends no position.
            currentIndex = i.getIntExtra("position", 0);
            Paper.book().write("data", songs);
            Paper.book().write("position", currentIndex);
        } else {
            // Expects a queue stored by an earlier launch, since the lines below index it at
            // currentIndex.
            songs = Paper.book().read("data", new ArrayList<Track>());
            currentIndex = Paper.book().read("position", 0);
            // Only this branch loads art here; with fresh extras the art comes from startPlayback
            // once the service connects.
            loadAlbumArt(songs.get(currentIndex).getImageHost() + songs.get(currentIndex).getImageName(), blurAlbumArt, albumArt, songs.get(currentIndex).getImageHost() + songs.get(currentIndex).getImageName());
        }
        idName.setText(songs.get(currentIndex).getTitle());
        idAlb.setText(songs.get(currentIndex).getSection());

        downloadButton = findViewById(R.id.downloadButton);


        keyCounter = Paper.book().read("primarykeydownload", 0);

        // The stored download list, defaulting to empty, is kept in the field so track changes can
        // repeat the check below.
        downloadList = new ArrayList<>();
        downloadList = Paper.book().read("downList", downloadList);
        for (int j = 0; j < downloadList.size(); j++) {
            if (songs.get(currentIndex).getTitle().contains(downloadList.get(j).getTitle())) {
                downloadButton.setVisibility(View.INVISIBLE);
                break;
            }
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android M on, storage permission is checked at run time; when it is missing
                // the request is made and the download starts from onRequestPermissionsResult
                // instead. Below M the permission is granted at install, so the download starts at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkStoragePermission()) {
                        Intent intent = new Intent(MusicActivity.this, DownloadService.class);
                        intent.putExtra("filenamesave", songs.get(currentIndex).getTitle());
                        intent.putExtra("album", songs.get(currentIndex).getAlbum());
                        intent.putExtra("imgname", songs.get(currentIndex).getImageName());
                        intent.putExtra("imghost", songs.get(currentIndex).getImageHost());
                        intent.putExtra("section", songs.get(currentIndex).getSection());
                        // The file name is the audio name up to its first dot: "aarti.mp3" gives
                        // "aarti".
                        intent.putExtra("filename", songs.get(currentIndex).getAudioName().substring(0, songs.get(currentIndex).getAudioName().indexOf('.')));
                        intent.putExtra("urlpath", songs.get(currentIndex).getAudioHost() + songs.get(currentIndex).getAudioName());
                        startService(intent);
                        // Hidden right after starting so the same track is not queued twice from
                        // this screen.
                        downloadButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Intent intent = new Intent(MusicActivity.this, DownloadService.class);
                    intent.putExtra("filenamesave", songs.get(currentIndex).getTitle());
                    intent.putExtra("album", songs.get(currentIndex).getAlbum());
                    intent.putExtra("imgname", songs.get(currentIndex).getImageName());
                    intent.putExtra("imghost", songs.get(currentIndex).getImageHost());
                    intent.putExtra("section", songs.get(currentIndex).getSection());
                    intent.putExtra("filename", songs.get(currentIndex).getAudioName().substring(0, songs.get(currentIndex).getAudioName().indexOf('.')));
                    intent.putExtra("urlpath", songs.get(currentIndex).getAudioHost() + songs.get(currentIndex).getAudioName());
                    startService(intent);
                    downloadButton.setVisibility(View.INVISIBLE);
                }
            }
        });


        ////////////Favorite//////////////

        final ImageView idAdd = findViewById(R.id.favrioteButton);

        // keyCounter now holds the favorites counter, the value each favorite click advances
        // before tagging a track.
        keyCounter = Paper.book().read("primarykey", 0);

        favoriteList = new ArrayList<>();
        // The stored favorites, defaulting to empty, are kept so the favorite button can be hidden
        // for tracks already saved.
        favoriteList = Paper.book().read("favList", favoriteList);
        for (int j = 0; j < favoriteList.size(); j++) {
            if (favoriteList.get(j).getTitle().equalsIgnoreCase(songs.get(currentIndex).getTitle())) {
                idAdd.setVisibility(View.INVISIBLE);
                break;
            }
        }

        idAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Track> temp = new ArrayList<Track>();
                temp = Paper.book().read("favList", temp);

                // Tags the track with the next key and re-reads the stored list so that entries
                // written elsewhere are kept. Sorting uses Track's reverse natural order. The
                // counter is advanced by one and stored.
                songs.get(currentIndex).setSectionId("" + (++keyCounter));
                // The Track added is the very object in songs, now carrying the new section id.
                temp.add(songs.get(currentIndex));
                Collections.sort(temp, Collections.reverseOrder());
                Paper.book().write("favList", temp);
                Paper.book().write("primarykey", keyCounter);
                // The list the track changes check, so the button stays hidden on a return here.
                favoriteList = temp;

                idAdd.setVisibility(View.INVISIBLE);
                Toast.makeText(MusicActivity.this, "Songs added to favorite list", Toast.LENGTH_SHORT).show();

            }
        });


        playPauseView = findViewById(R.id.btn_play);
        backButton = findViewById(R.id.btn_backward);
        forwardButton = findViewById(R.id.btn_forward);
        progressLayout = findViewById(R.id.pgPlayPauseLayout);
        totalTimeText = findViewById(R.id.slidepanel_time_total);
        progressTimeText = findViewById(R.id.slidepanel_time_progress);
        progressSlider = findViewById(R.id.audio_progress_control);
        bufferSeekBar = (AppCompatSeekBar) findViewById(R.id.audio_progress_control_buffer);
        // A large thumb offset draws the thumb away from the bar, leaving it as a plain display of
        // the buffer level from updateProgress.
        bufferSeekBar.setThumbOffset(10000);
        bufferSeekBar.setOnClickListener(null);


        playPauseView.setOnClickListener(playPauseListener);
        // Enabled again by onDurationReady, or by the notification branch of onServiceConnected,
        // once a maximum is known.
        progressSlider.setEnabled(false);
        progressSlider.setOnValueChangedListener(new Slider.ValueChangedListener() {

            @Override
            public void onValueChanged(int value) {
                // The value is in seconds, the unit of the slider maximum, and is sent straight to
                // the service.
                musicService.seekTo(value);
            }
        });
        ///////////////Forward Button//////////////
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next track or wraps to the first: with 3 songs and currentIndex 2,
                // 3 > 3 is false, so it becomes 0.
                if (songs.size() > (currentIndex + 1)) {
                    currentIndex = currentIndex + 1;
                    // The service gets the new index before startPlayback, which makes it play the
                    // track at that index.
                    musicService.setCurrentIndex(currentIndex);
                    idName.setText(songs.get(currentIndex).getTitle());
                    idAlb.setText(songs.get(currentIndex).getSection());

                    // Both buttons are shown first and then hidden again only if the new track is
                    // already downloaded or a favorite.
                    idAdd.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);

                    for (int j = 0; j < downloadList.size(); j++) {
                        if (songs.get(currentIndex).getTitle().contains(downloadList.get(j).getTitle())) {
                            downloadButton.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }

                    for (int j = 0; j < favoriteList.size(); j++) {
                        if (favoriteList.get(j).getTitle().equalsIgnoreCase(songs.get(currentIndex).getTitle())) {
                            idAdd.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                } else {
                    currentIndex = 0;
                    musicService.setCurrentIndex(currentIndex);
                    idName.setText(songs.get(currentIndex).getTitle());
                    idAlb.setText(songs.get(currentIndex).getSection());

                    idAdd.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);

                    for (int j = 0; j < downloadList.size(); j++) {
                        if (songs.get(currentIndex).getTitle().contains(downloadList.get(j).getTitle())) {
                            downloadButton.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }

                    for (int j = 0; j < favoriteList.size(); j++) {
                        if (favoriteList.get(j).getTitle().equalsIgnoreCase(songs.get(currentIndex).getTitle())) {
                            idAdd.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }

                // Persisting the position lets a launch without extras reopen on this track.
                Paper.book().write("position", currentIndex);
                startPlayback(0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back or wraps to the last track: with 3 songs and currentIndex 0 it
                // becomes 2.
                if (currentIndex != 0) {
                    currentIndex = currentIndex - 1;
                    musicService.setCurrentIndex(currentIndex);
                    idName.setText(songs.get(currentIndex).getTitle());
                    idAlb.setText(songs.get(currentIndex).getSection());

                    idAdd.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);

                    for (int j = 0; j < downloadList.size(); j++) {
                        if (songs.get(currentIndex).getTitle().contains(downloadList.get(j).getTitle())) {
                            downloadButton.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }

                    for (int j = 0; j < favoriteList.size(); j++) {
                        if (favoriteList.get(j).getTitle().equalsIgnoreCase(songs.get(currentIndex).getTitle())) {
                            idAdd.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                } else {
                    currentIndex = songs.size() - 1;
                    musicService.setCurrentIndex(currentIndex);
                    idName.setText(songs.get(currentIndex).getTitle());
                    idAlb.setText(songs.get(currentIndex).getSection());

                    idAdd.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);

                    for (int j = 0; j < downloadList.size(); j++) {
                        if (songs.get(currentIndex).getTitle().contains(downloadList.get(j).getTitle())) {
                            downloadButton.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }

                    for (int j = 0; j < favoriteList.size(); j++) {
                        if (favoriteList.get(j).getTitle().equalsIgnoreCase(songs.get(currentIndex).getTitle())) {
                            idAdd.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }
                Paper.book().write("position", currentIndex);
                startPlayback(0);
            }
        });
        // Marks the screen as playing so the first play/pause tap takes the pause branch.
        playing = true;
    }


    /**
     * Set in onCreate for a notification launch or a recreated screen, then read and cleared in
     * onServiceConnected.
     */
    boolean fromNotification = false;

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The ad view is destroyed before the activity goes down.
            adView.destroy();
        }
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        // Clearing the reference makes any later onSongChanged call a no-op.
        musicService = null;
        // Unbinds only when bindService succeeded; the service was also started with startService,
        // so it keeps running after the unbind until it is stopped.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since the one request made here asks for a single
        // permission. On a grant, the same download the button would start runs for the current
        // track.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadButton.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(MusicActivity.this, DownloadService.class);
            intent.putExtra("filenamesave", songs.get(currentIndex).getTitle());
            intent.putExtra("album", songs.get(currentIndex).getAlbum());
            intent.putExtra("imgname", songs.get(currentIndex).getImageName());
            intent.putExtra("imghost", songs.get(currentIndex).getImageHost());
            intent.putExtra("section", songs.get(currentIndex).getSection());
            intent.putExtra("filename", songs.get(currentIndex).getAudioName().substring(0, songs.get(currentIndex).getAudioName().indexOf('.')));
            intent.putExtra("urlpath", songs.get(currentIndex).getAudioHost() + songs.get(currentIndex).getAudioName());
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and bind happen once per activity instance; after a stop and restart the existing
        // binding is reused.
        if (serviceIntent == null) {
            if (serviceBound == false) {
                serviceIntent = new Intent(this, BackgroundSoundServiceOffline.class);
                serviceIntent.setAction("com.marothiatechs.customnotification.action.startforeground");
                // Starting the service as well as binding it keeps it alive independently of this
                // activity's binding.
                startService(serviceIntent);
                // BIND_AUTO_CREATE creates the service if needed; the connection later arrives in
                // onServiceConnected.
                this.serviceBound = bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);


            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (musicService != null) {
            // Skipped when the finish broadcast has already cleared musicService.
            musicService.refresh();
        }
    }


    /**
     * Holds the favorites counter read from "primarykey", advanced and stored again on each
     * favorite click.
     */
    int keyCounter;
    ArrayList<Track> favoriteList;
    ArrayList<Track> downloadList;
    /**
     * Index into songs for the shown track; forward, back and onSongChanged change it, and the
     * service is told through setCurrentIndex.
     */
    int currentIndex;

    public void songPicked(View view) {
        // The view's tag must be the decimal text of an index into songs, or parseInt throws. Only
        // the service's index is set here; the activity's currentIndex changes only if the service
        // reports the song change.
        musicService.setCurrentIndex(Integer.parseInt(view.getTag().toString()));
        musicService.startPlayback(0);
    }

    /**
     * Returns true when writing is already allowed or the device is below M. Otherwise it asks for
     * the permission with request code 1 and returns false, leaving the download to
     * onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(MusicActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }

    }
}
