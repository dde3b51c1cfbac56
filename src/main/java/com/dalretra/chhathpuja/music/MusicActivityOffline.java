/*
 * Plays tracks from a saved list through a bound background service and mirrors the service's
 * state on screen. onCreate takes the list and position from the launching intent, saving both
 * with Paper, or else from the last saved values, and then wires the buttons and slider. onStart
 * starts and binds the service. onServiceConnected registers this activity as every listener,
 * hands over the list and index, and either starts the selected track or adopts the service's
 * current duration. From then on the service drives the screen through the callbacks, while clicks
 * and slider moves call into the service; a "musicoffline" broadcast closes the screen.
 */
package com.dalretra.chhathpuja.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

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

/**
 * All seven service listeners are registered on this instance in onServiceConnected, so the
 * service calls back here while bound; onStop calls refresh on it.
 */
public class MusicActivityOffline extends AppCompatActivity implements BackgroundSoundServiceOffline.ProgressListener, BackgroundSoundServiceOffline.ControlsListener, BackgroundSoundServiceOffline.DurationListener,
        BackgroundSoundServiceOffline.PlayStateListener, BackgroundSoundServiceOffline.SongChangeListener, BackgroundSoundServiceOffline.FirstPlayListener, BackgroundSoundServiceOffline.AutoPlayListener {
    /**
     * Index into songList of the shown track, kept in step with the service's current index and
     * with the saved "position" value.
     */
    int position;
    ImageView blurredAlbumArt, backwardButton, forwardButton;
    CircleImageView albumArt;
    AppCompatSeekBar bufferSeekBar;
    private PlayPauseView playPauseView;
    private RelativeLayout controlsLayout;
    private Slider progressSlider;
    private TextView totalTimeText, progressTimeText;
    /**
     * Local play state, set by clicks and by service callbacks; it decides whether the next
     * play/pause click pauses or plays.
     */
    private boolean isPlaying;
    private int seekOffset = 0, lastPosition = 0;
    private Handler handler = new Handler();
    /**
     * Stays null until the first onStart, so the service is started and bound at most once per
     * activity instance.
     */
    private Intent serviceIntent = null;
    private BackgroundSoundServiceOffline playerService;
    private boolean serviceConnected = false;
    private ArrayList<Track> songList = new ArrayList<>();
    /**
     * While true, a play click starts the current track from 0 instead of resuming; the service
     * changes it through setAutoPlay.
     */
    private boolean isFirstPlay = true;
    int repeatMode = 1;
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true.
     */
    boolean serviceBound = false;
    /**
     * Set in onCreate for a notification reopen or a recreated screen, and read once in
     * onServiceConnected.
     */
    boolean openedFromNotification = false;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service has released its player, so onStop must not call it.
            playerService = null;
            finish();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BackgroundSoundServiceOffline.LocalBinder binder = (BackgroundSoundServiceOffline.LocalBinder) service;
            playerService = binder.getService();
            playerService.setProgressListener(MusicActivityOffline.this);
            playerService.setControlsListener(MusicActivityOffline.this);
            playerService.setDurationListener(MusicActivityOffline.this);
            playerService.setPlayStateListener(MusicActivityOffline.this);
            playerService.setSongChangeListener(MusicActivityOffline.this);
            playerService.setFirstPlayListener(MusicActivityOffline.this);
            playerService.setAutoPlayListener(MusicActivityOffline.this);
            // Streaming is switched off, so the service plays the decrypted local file that
            // startPlayback below starts.
            playerService.setStreaming(false);
            // The list must be handed over before setCurrentIndex, because the position indexes into
            // this list.
            playerService.setTrackList(songList);

            playerService.setCurrentIndex(position);
            serviceConnected = true;
            if (playerService != null) {

                // A fresh launch plays the selected track from 0. A reopen from the notification,
                // or a recreated screen, does not restart it: the slider and total time come from
                // the service's current duration instead. The flag is cleared so a later
                // reconnection starts playback again.
                if (!openedFromNotification) {
                    startPlayback(0);

                } else {
                    // Duration in seconds, the same unit the slider and updateProgress use.
                    int dur = playerService.getDurationSeconds();
                    openedFromNotification = false;
                    progressSlider.setEnabled(true);
                    totalTimeText.setText(formatTime(dur));
                    progressSlider.setMax((dur));

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    /**
     * Requires a connected service. The progress loop is stopped before startPlayback so the start time applies
     * to the newly selected track.
     */
    private void startPlayback(int time) {
        // The same URL, image host plus image name, feeds both the blurred background and the
        // round artwork.
        loadAlbumArt(songList.get(position).getImageHost() + songList.get(position).getImageName(), blurredAlbumArt, albumArt, songList.get(position).getImageHost() + songList.get(position).getImageName());
        playerService.cancelProgressUpdates();
        setControlsVisible(true);
        playerService.startPlayback(time);
    }

    /**
     * progress drives the slider and elapsed text; bufferProgress drives the separate buffer bar.
     */
    @Override
    public void updateProgress(int progress, int bufferProgress) {
        progressSlider.setValue(progress);
        progressTimeText.setText(formatTime(progress));
        bufferSeekBar.setProgress(bufferProgress);
    }


    /**
     * The service's own isPlaying is checked before resume or pause, so a track already playing is
     * not resumed again and a paused one is not paused twice; the button icon and flag change
     * either way.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isPlaying) {
                playPauseView.setPlayingState();
                if (isFirstPlay) {
                    startPlayback(0);

                } else {
                    if (!playerService.isPlaying())
                        playerService.resume();
                }
                isPlaying = true;
            } else {
                playPauseView.setPausedState();

                if (playerService.isPlaying())
                    playerService.pause();

                isPlaying = false;
            }
        }
    };

    /**
     * Two independent Glide loads: url goes into the background view and url2 into the round view,
     * each showing the launcher icon until its image arrives.
     */
    public void loadAlbumArt(String url, ImageView view, CircleImageView artview, String url2) {
        Glide.with(MusicActivityOffline.this)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.ic_launcher))
                .into(view);

        Glide.with(MusicActivityOffline.this)
                .load(url2)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.ic_launcher))
                .into(artview);
    }

    /**
     * Only the flag changes here; the button icon is set by onDurationReady, onSongChanged,
     * onPlaybackReset and clicks.
     */
    @Override
    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * Returns early when the layout is already in the asked state; hiding uses INVISIBLE so the
     * layout keeps its space.
     */
    @Override
    public void setControlsVisible(boolean visible) {
        if (visible) {
            if (controlsLayout.getVisibility() == View.VISIBLE) return;
            controlsLayout.setVisibility(View.VISIBLE);
        } else {
            if (controlsLayout.getVisibility() != View.VISIBLE) return;
            controlsLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The service's auto-play signal decides whether the next play click starts from 0 or resumes.
     */
    @Override
    public void setAutoPlay(boolean play) {
        isFirstPlay = play;
    }

    /**
     * Enables the slider disabled in onCreate, sets its range to the duration in seconds and shows
     * the playing state.
     */
    @Override
    public void onDurationReady(int duration) {
        progressSlider.setEnabled(true);
        totalTimeText.setText(formatTime(duration));
        progressSlider.setMax(duration);
        playPauseView.setPlayingState();
        isPlaying = true;
    }

    /**
     * Whole minutes and leftover seconds, each padded to two digits and joined by ".": 125 gives
     * min 2, sec 5, so "02.05". Minutes are not wrapped into hours, so 3725 gives "62.05".
     */
    protected String formatTime(int seconds) {
        long min = ((seconds) / 60);
        long sec = ((seconds) - min * 60);
        return (new DecimalFormat("00")).format(min) + "."
                + (new DecimalFormat("00")).format(sec);
    }

    /**
     * The position, the play state, the artwork and the title and section text follow the new
     * track; the service has saved the position.
     */
    @Override
    public void onSongChanged(int position) {
        if (playerService != null) {
            this.position = position;
            playPauseView.setPlayingState();
            isPlaying = true;
            loadAlbumArt(songList.get(position).getImageHost() + songList.get(position).getImageName(), blurredAlbumArt, albumArt, songList.get(position).getImageHost() + songList.get(position).getImageName());
            ((TextView) findViewById(R.id.text_songName)).setText(songList.get(position).getTitle());
            ((TextView) findViewById(R.id.text_songAlb)).setText(songList.get(position).getSection());

        }
    }

    @Override
    public void onPlaybackReset() {
        // The pause icon and a zero position, shown as "00.00", the same text formatTime(0) gives.
        playPauseView.setPausedState();
        progressSlider.setValue(0);
        progressTimeText.setText("00.00");
    }


    @Override
    public void onBackPressed() {
        // Return to the main screen if it is not already open
        if (!MainActivity.isActive)
            this.startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    private AdView adView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        // Registered for the screen's whole life, also while stopped, and unregistered in
        // onDestroy.
        registerReceiver(finishReceiver, new IntentFilter("musicoffline"));
        TextView textSongName = (TextView) findViewById(R.id.text_songName);
        TextView textSongAlb = (TextView) findViewById(R.id.text_songAlb);
        // Paper must be set up before any of the reads and writes below.
        Paper.init(this);

        LinearLayout adContainer = findViewById(R.id.banner_container);
        // The bottom banner's placement id comes from resources; the view is destroyed in
        // onDestroy.
        adView = new AdView(MusicActivityOffline.this, getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
        adContainer.addView(adView);
        AdSettings.addTestDevice("be6afa4a-9bd5-4be5-88d7-d0a479666129");
        AdSettings.addTestDevice("54e1db93-d79b-413d-9e14-3eaef3db57df");
        adView.loadAd();

        blurredAlbumArt = (ImageView) findViewById(R.id.image_songAlbumArtBlur);
        albumArt = (CircleImageView) findViewById(R.id.image_songAlbumArt);

        Intent incomingIntent = getIntent();
        if (incomingIntent != null && incomingIntent.getAction() != null) {
            // The notification's main action marks a reopen, so connecting to the service does not
            // restart the track.
            if (incomingIntent.getAction().equals("com.marothiatechs.customnotification.action.main")) {
                openedFromNotification = true;
            }
        }
        // A screen recreated while the service plays (e.g. on rotation) reopens on the service's
        // track as the notification does, without restarting it.
        if (savedInstanceState != null) {
            openedFromNotification = true;
        }

        // Without a "data" extra, or in a recreated screen, the list and position come from the
        // last saved values. This path needs a non-empty saved list and an in-range saved position.
        if (savedInstanceState != null || incomingIntent == null || incomingIntent.getParcelableArrayListExtra("data") == null) {
            songList = Paper.book().read("data", new ArrayList());
            position = Paper.book().read("position", 0);
            loadAlbumArt(songList.get(position).getImageHost() + songList.get(position).getImageName(), blurredAlbumArt, albumArt, songList.get(position).getImageHost() + songList.get(position).getImageName());

        } else {

            // The list and position from the intent become the saved values, so a later launch
            // without "data" reopens on them.
            songList = incomingIntent.getParcelableArrayListExtra("data");
            position = incomingIntent.getIntExtra("position", 0);
            Paper.book().write("data", songList);
            Paper.book().write("position", position);

        }

        textSongName.setText(songList.get(position).getTitle());
        textSongAlb.setText(songList.get(position).getSection());
        // The download button is hidden, but its click sends the current track's details to
        // DownloadService.
        ImageView ivDownload = findViewById(R.id.downloadButton);
        ivDownload.setVisibility(View.INVISIBLE);
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent downloadIntent = new Intent(MusicActivityOffline.this, DownloadService.class);
                downloadIntent.putExtra("filenamesave", songList.get(position).getTitle());
                downloadIntent.putExtra("album", songList.get(position).getAlbum());
                downloadIntent.putExtra("imgname", songList.get(position).getImageName());
                downloadIntent.putExtra("imghost", songList.get(position).getImageHost());
                downloadIntent.putExtra("section", songList.get(position).getSection());
                // The name up to the image name's first '.', e.g. "song12.jpg" gives "song12".
                downloadIntent.putExtra("filename", songList.get(position).getImageName().substring(0, songList.get(position).getImageName().indexOf('.')));
                downloadIntent.putExtra("urlpath", songList.get(position).getAudioHost() + songList.get(position).getAudioName());
                startService(downloadIntent);
            }
        });


        ImageView ivFavrioteButton = findViewById(R.id.favrioteButton);
        ivFavrioteButton.setVisibility(View.INVISIBLE);
        ivFavrioteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        playPauseView = (PlayPauseView) findViewById(R.id.btn_play);
        backwardButton = (ImageView) findViewById(R.id.btn_backward);
        forwardButton = (ImageView) findViewById(R.id.btn_forward);
        controlsLayout = (RelativeLayout) findViewById(R.id.pgPlayPauseLayout);
        totalTimeText = (TextView) findViewById(R.id.slidepanel_time_total);
        progressTimeText = (TextView) findViewById(R.id.slidepanel_time_progress);

        progressSlider = (Slider) findViewById(R.id.audio_progress_control);
        bufferSeekBar = findViewById(R.id.audio_progress_control_buffer);
        // The buffer bar is written only by updateProgress; the 10000-pixel thumb offset moves its
        // thumb out of the visible bar.
        bufferSeekBar.setThumbOffset(10000);
        bufferSeekBar.setOnClickListener(null);


        playPauseView.setOnClickListener(playPauseClickListener);

        // Stays disabled until onDurationReady or the notification path supplies a duration.
        progressSlider.setEnabled(false);

        // The slider value is in seconds, and it goes straight to the service as the seek target.
        progressSlider.setOnValueChangedListener(new Slider.ValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                playerService.seekTo(value);
            }
        });

        // Moves forward with wrap-around: in a list of 5 at position 4, 5 > 5 fails, so position
        // becomes 0. The service index, titles and saved position are updated before playback
        // starts.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (songList.size() > position + 1) {
                    position = position + 1;
                } else
                    position = 0;
                playerService.setCurrentIndex(position);
                textSongName.setText(songList.get(position).getTitle());
                textSongAlb.setText(songList.get(position).getSection());
                Paper.book().write("position", position);

                startPlayback(0);
            }
        });

        // Moves back with wrap-around: at position 0 in a list of 5, position becomes 4.
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position != 0) {
                    position = position - 1;
                } else
                    position = songList.size() - 1;
                playerService.setCurrentIndex(position);
                textSongName.setText(songList.get(position).getTitle());
                textSongAlb.setText(songList.get(position).getSection());
                Paper.book().write("position", position);

                startPlayback(0);
            }
        });
        // Starts as playing, so a click before any callback takes the pause branch.
        isPlaying = true;

    }

    /**
     * The ad and receiver are released, and playerService is cleared before unbinding, so onStop,
     * which still runs its null check, does not call the service afterwards. Unbinding happens
     * only if the bind succeeded.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        playerService = null;
        if (serviceBound)
            unbindService(serviceConnection);

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * The service is started with the foreground action and also bound, so it keeps running after
     * this screen unbinds. BIND_AUTO_CREATE creates it if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (serviceIntent == null) {

            if (!serviceBound) {

                serviceIntent = new Intent(MusicActivityOffline.this, BackgroundSoundServiceOffline.class);
                serviceIntent.setAction("com.marothiatechs.customnotification.action.startforeground");
                startService(serviceIntent);

                serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            }
        }
    }

    /**
     * refresh runs each time the screen leaves view, unless the finish broadcast has already
     * cleared playerService.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playerService != null)
            playerService.refresh();

    }

    /**
     * The view's tag must be an integer string such as "3", an index into the service's list; this
     * activity's position field and titles are not changed here.
     */
    public void songPicked(View view) {
        playerService.setCurrentIndex(Integer.parseInt(view.getTag().toString()));
        playerService.startPlayback(0);
    }
}
