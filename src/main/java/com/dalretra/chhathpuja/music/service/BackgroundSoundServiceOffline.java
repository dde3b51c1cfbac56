/*
 * Runs music playback in a bound, started service and keeps an ongoing notification in step with
 * it. A client binds through LocalBinder, hands over the track list, the index and its listener
 * callbacks, then calls startPlayback; onStartCommand handles the notification's previous, play,
 * next and stop buttons. Tracks come either from a URL or, when streaming is false, from an
 * AES-encrypted file on external storage that is decrypted into the cache directory. trackList,
 * currentIndex, bufferPercent and the progress Handler are shared by the playback, completion and
 * notification paths. The playlist position is saved under "position" with Paper after each track
 * change.
 */
package com.dalretra.chhathpuja.music.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.model.Track;
import com.dalretra.chhathpuja.music.utils.ArtworkUtils;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackgroundSoundServiceOffline extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private final String tag = "NotificationService";
    //playlist
    private ArrayList<Track> trackList;
    /**
     * Created once in onCreate; the stop action releases it, and after that this instance must not
     * be used for playback again.
     */
    private MediaPlayer mediaPlayer;
    //current position
    private int currentIndex;
    //binder
    private final IBinder binder = new LocalBinder();
    /**
     * The listener fields are cast from the bound Activity by their setters; the prepare and
     * completion paths call them with no null checks, so each must be set before playback starts.
     */
    AutoPlayListener autoPlayListener;
    ProgressListener progressListener;
    /**
     * Last percentage reported by BufferProgressListener; reset to 0 by startPlayback and read by
     * TrackCompletionListener to decide whether a stream really finished.
     */
    private int bufferPercent = 0;
    SongChangeListener songChangeListener;
    DurationListener durationListener;
    /**
     * Owns the once-a-second progress loop; replaced on each prepare and cleared on completion,
     * stop and cancelProgressUpdates.
     */
    Handler handler;
    FirstPlayListener firstPlayListener;
    PlayStateListener playStateListener;
    ControlsListener controlsListener;
    private int reserved = 0;
    /**
     * True plays from the track's URL and makes the notification open MusicActivity; false plays
     * the decrypted local file and opens MusicActivityOffline.
     */
    boolean streaming = true;
    /**
     * Palette dominant color of the current artwork; stays 0 until a palette arrives, and
     * textColorFor then picks black text.
     */
    int backgroundColor = 0;
    Notification foregroundNotification;
    int vibrantColor;
    int darkVibrantColor;
    int lightVibrantColor;
    int paletteIndex;
    int mutedColor;
    int darkMutedColor;
    /**
     * Null until loadArtwork succeeds, which makes updateNotification fall back to ArtworkUtils'
     * default artwork.
     */
    Bitmap albumArt = null;
    private static String algorithm = "AES/CBC/PKCS5Padding";


    // White text on dark backgrounds, black text otherwise
    public static int textColorFor(int color) {
        // Luminance is 0.299R + 0.587G + 0.114B over 255. Navy 0xFF000080 gives 128*0.114/255 ≈
        // 0.057, so 1 - 0.057 ≥ 0.5 picks white; white gives 1 - 1 = 0, so black. Color 0 is
        // matched explicitly and always gets black.
        return (1.0 - (((((double) Color.red(color)) * 0.299d) + (((double) Color.green(color)) * 0.587d)) + (((double) Color.blue(color)) * 0.114d)) / 255.0d) >= 0.5 && color != 0 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Only alpha is scaled. An opaque color with alpha = 0.6 gets alpha round(255*0.6) = 153, and a
     * color with alpha 0 stays fully transparent.
     */
    public static int applyAlpha(int color, float alpha) {
        return Color.argb(Math.round(((float) Color.alpha(color)) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable needs a positive intrinsic width and height, because createBitmap throws
        // for sizes of 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * An argument of 0 always shows the pause icon and 1 always shows the play icon; any other
     * value follows mediaPlayer.isPlaying(). Each call builds both layouts again and passes them
     * to startForeground under id 101, so the shown notification is replaced, not patched.
     */
    private void updateNotification(int isPlaying) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews expandedViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
        remoteViews.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
        Bitmap artwork;
        if (albumArt == null) {
            expandedViews.setImageViewBitmap(R.id.status_bar_album_art, ArtworkUtils.getDefaultArtwork(this));
            artwork = ArtworkUtils.getDefaultArtwork(this);
        } else {
            expandedViews.setImageViewBitmap(R.id.status_bar_album_art, albumArt);
            artwork = albumArt;
        }
        remoteViews.setImageViewBitmap(R.id.status_bar_album_art, artwork);

        Drawable icon = getResources().getDrawable(R.drawable.apollo_holo_dark_notifiation_bar_collapse);
        icon.setColorFilter(new PorterDuffColorFilter(textColorFor(backgroundColor), PorterDuff.Mode.MULTIPLY));
        expandedViews.setImageViewBitmap(R.id.status_bar_collapse, drawableToBitmap(icon));
        remoteViews.setImageViewBitmap(R.id.status_bar_collapse, drawableToBitmap(icon));
        Drawable prevIcon = getResources().getDrawable(R.drawable.apollo_holo_dark_prev);
        prevIcon.setColorFilter(new PorterDuffColorFilter(textColorFor(backgroundColor), PorterDuff.Mode.MULTIPLY));

        expandedViews.setImageViewBitmap(R.id.status_bar_prev, drawableToBitmap(prevIcon));
        remoteViews.setImageViewBitmap(R.id.status_bar_prev, drawableToBitmap(prevIcon));

        // For 0 this first picks play or pause from the player state, but the block below then
        // overwrites it with pause.
        if (!mediaPlayer.isPlaying() || isPlaying == 1) {
            icon = getResources().getDrawable(R.drawable.apollo_holo_dark_play);
            icon.setColorFilter(new PorterDuffColorFilter(textColorFor(backgroundColor), PorterDuff.Mode.MULTIPLY));
        } else {
            icon = getResources().getDrawable(R.drawable.apollo_holo_dark_pause);
            icon.setColorFilter(new PorterDuffColorFilter(textColorFor(backgroundColor), PorterDuff.Mode.MULTIPLY));
        }

        expandedViews.setImageViewBitmap(R.id.status_bar_play, drawableToBitmap(icon));
        remoteViews.setImageViewBitmap(R.id.status_bar_play, drawableToBitmap(icon));
        if (isPlaying == 0) {
            Drawable pauseIcon = getResources().getDrawable(R.drawable.apollo_holo_dark_pause);
            pauseIcon.setColorFilter(new PorterDuffColorFilter(textColorFor(backgroundColor), PorterDuff.Mode.MULTIPLY));
            expandedViews.setImageViewBitmap(R.id.status_bar_play, drawableToBitmap(pauseIcon));
            remoteViews.setImageViewBitmap(R.id.status_bar_play, drawableToBitmap(pauseIcon));
        }
        Drawable nextIcon = getResources().getDrawable(R.drawable.apollo_holo_dark_next);
        nextIcon.setColorFilter(new PorterDuffColorFilter(textColorFor(backgroundColor), PorterDuff.Mode.MULTIPLY));
        expandedViews.setImageViewBitmap(R.id.status_bar_next, drawableToBitmap(nextIcon));
        remoteViews.setImageViewBitmap(R.id.status_bar_next, drawableToBitmap(nextIcon));
        // The background and the text and icon tints all come from backgroundColor, so the icons
        // keep their contrast against it.
        expandedViews.setInt(R.id.notificationbg, "setBackgroundColor", backgroundColor);
        remoteViews.setInt(R.id.notificationbg, "setBackgroundColor", backgroundColor);
        expandedViews.setInt(R.id.imgoverlay, "setBackgroundColor", applyAlpha(backgroundColor, 0.6f));
        remoteViews.setInt(R.id.imgoverlay, "setBackgroundColor", applyAlpha(backgroundColor, 0.6f));
        expandedViews.setTextColor(R.id.status_bar_track_name, textColorFor(backgroundColor));
        expandedViews.setTextColor(R.id.status_bar_artist_name, textColorFor(backgroundColor));
        expandedViews.setTextColor(R.id.status_bar_album_name, textColorFor(backgroundColor));
        remoteViews.setTextColor(R.id.status_bar_track_name, textColorFor(backgroundColor));
        remoteViews.setTextColor(R.id.status_bar_artist_name, textColorFor(backgroundColor));
        remoteViews.setTextColor(R.id.status_bar_album_name, textColorFor(backgroundColor));
        Intent intent = new Intent(this, streaming ? MusicActivity.class : MusicActivityOffline.class);
        intent.setAction("com.marothiatechs.customnotification.action.main");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // The four service intents differ only in action, which is enough for PendingIntent to
        // keep them apart despite sharing request code 0; each one comes back into onStartCommand.
        Intent actionIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        actionIntent.setAction("com.marothiatechs.customnotification.action.prev");
        PendingIntent prevIntent = PendingIntent.getService(this, 0, actionIntent, 0);
        actionIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        actionIntent.setAction("com.marothiatechs.customnotification.action.play");
        PendingIntent playIntent = PendingIntent.getService(this, 0, actionIntent, 0);
        actionIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        actionIntent.setAction("com.marothiatechs.customnotification.action.next");
        PendingIntent nextIntent = PendingIntent.getService(this, 0, actionIntent, 0);
        actionIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        actionIntent.setAction("com.marothiatechs.customnotification.action.stopforeground");
        PendingIntent stopIntent = PendingIntent.getService(this, 0, actionIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_play, playIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_play, playIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_next, nextIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_next, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_prev, prevIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_prev, prevIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_collapse, stopIntent);
        expandedViews.setOnClickPendingIntent(R.id.status_bar_collapse, stopIntent);
        // currentIndex must be a valid index here, or get throws IndexOutOfBoundsException before
        // the notification is posted.
        remoteViews.setTextViewText(R.id.status_bar_track_name, this.trackList.get(this.currentIndex).getTitle());
        expandedViews.setTextViewText(R.id.status_bar_track_name, this.trackList.get(this.currentIndex).getTitle());
        remoteViews.setTextViewText(R.id.status_bar_artist_name, this.trackList.get(this.currentIndex).getSection());
        expandedViews.setTextViewText(R.id.status_bar_artist_name, this.trackList.get(this.currentIndex).getSection());
        // On API 26 and above a notification needs a channel, so "music_channel" is registered on
        // every call before building; earlier versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel("music_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            foregroundNotification = new Notification.Builder(this, "music_channel").build();
        } else {
            foregroundNotification = new Notification.Builder(this).build();
        }
        // A zero vibration pattern and a null sound keep the frequent rebuilds silent.
        foregroundNotification.vibrate = new long[]{0};
        foregroundNotification.sound = null;
        foregroundNotification.contentView = remoteViews;
        foregroundNotification.bigContentView = expandedViews;
        foregroundNotification.flags = Notification.FLAG_ONGOING_EVENT;
        foregroundNotification.icon = R.drawable.player;
        foregroundNotification.contentIntent = contentIntent;
        startForeground(101, foregroundNotification);
    }

    public void onCreate() {
        super.onCreate();

        // Paper must be initialized before the first Paper.book() write in the track-change paths.
        Paper.init(this);
        currentIndex = 0;
        mediaPlayer = new MediaPlayer();
        // Registers this service's own prepared, completion and error callbacks; startPlayback
        // later puts its own prepared and completion listeners in their place.
        setupPlayer();
    }

    public void setupPlayer() {

        this.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
    }

    public void seekTo(int seconds) {
        if (this.mediaPlayer != null) {
            // The UI works in seconds and MediaPlayer in milliseconds: seekTo(90) seeks to 90000
            // ms.
            this.mediaPlayer.seekTo(seconds * 1000);
        }
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false means MediaPlayer goes on to call the registered completion listener
        // after an error.
        return false;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    class BufferProgressListener implements MediaPlayer.OnBufferingUpdateListener {
        BufferProgressListener() {
        }

        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            // Runs only for sources that report buffering; the local file path leaves
            // bufferPercent at the 0 that startPlayback set.
            BackgroundSoundServiceOffline.this.bufferPercent = percent;
        }
    }

    class TrackCompletionListener implements MediaPlayer.OnCompletionListener {
        TrackCompletionListener() {
        }

        public void onCompletion(MediaPlayer mediaPlayer) {
            // Moves on to the next track unless a stream stopped before it was fully buffered
            if (BackgroundSoundServiceOffline.this.bufferPercent == 100 || !BackgroundSoundServiceOffline.this.streaming) {
                BackgroundSoundServiceOffline.this.controlsListener.setAutoPlay(true);
                BackgroundSoundServiceOffline.this.firstPlayListener.setPlaying(false);
                BackgroundSoundServiceOffline.this.progressListener.onPlaybackReset();
                if (BackgroundSoundServiceOffline.this.handler != null) {
                    BackgroundSoundServiceOffline.this.handler.removeCallbacksAndMessages(null);
                }
                BackgroundSoundServiceOffline.this.mediaPlayer.stop();
                BackgroundSoundServiceOffline.this.mediaPlayer.reset();
                // Wraps after the last track: with 3 tracks and index 2, 3 > 3 fails and the index
                // goes back to 0.
                if (BackgroundSoundServiceOffline.this.trackList.size() > BackgroundSoundServiceOffline.this.currentIndex + 1) {
                    BackgroundSoundServiceOffline.this.currentIndex = BackgroundSoundServiceOffline.this.currentIndex + 1;
                } else {
                    BackgroundSoundServiceOffline.this.currentIndex = 0;
                }
                BackgroundSoundServiceOffline.this.loadArtwork(BackgroundSoundServiceOffline.this.trackList.get(BackgroundSoundServiceOffline.this.currentIndex).getImageHost() + BackgroundSoundServiceOffline.this.trackList.get(BackgroundSoundServiceOffline.this.currentIndex).getImageName());
                BackgroundSoundServiceOffline.this.autoPlayListener.onSongChanged(BackgroundSoundServiceOffline.this.currentIndex);
                // Saves the new index so the playlist position survives across sessions.
                Paper.book().write("position", BackgroundSoundServiceOffline.this.currentIndex);
                BackgroundSoundServiceOffline.this.startPlayback(0);
                BackgroundSoundServiceOffline.this.updateNotification(0);
                return;
            }
            // Read before stop and reset, because reset clears the position. Example: stopping at
            // 42500 ms with 60 percent buffered reports 42 seconds and restarts at 42500 ms.
            int currentPosition = BackgroundSoundServiceOffline.this.mediaPlayer.getCurrentPosition();
            BackgroundSoundServiceOffline.this.controlsListener.setAutoPlay(true);
            BackgroundSoundServiceOffline.this.firstPlayListener.setPlaying(false);
            if (BackgroundSoundServiceOffline.this.handler != null) {
                BackgroundSoundServiceOffline.this.handler.removeCallbacksAndMessages(null);
            }
            BackgroundSoundServiceOffline.this.mediaPlayer.stop();
            BackgroundSoundServiceOffline.this.mediaPlayer.reset();
            BackgroundSoundServiceOffline.this.songChangeListener.updateProgress(currentPosition / 1000, BackgroundSoundServiceOffline.this.bufferPercent);
            BackgroundSoundServiceOffline.this.playStateListener.setControlsVisible(true);
            BackgroundSoundServiceOffline.this.startPlayback(currentPosition);
        }
    }

    public void setTrackList(ArrayList<Track> tracks) {
        this.trackList = tracks;
    }

    public void setAutoPlayListener(Activity activity) {
        // Throws ClassCastException if the activity does not implement AutoPlayListener; the other
        // listener setters follow the same rule for their own interfaces.
        autoPlayListener = (AutoPlayListener) activity;
    }

    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    public void setCurrentIndex(int index) {
        // Does not start playback; the new index takes effect at the next startPlayback or
        // notification update.
        this.currentIndex = index;
    }

    public void setPlayStateListener(Activity activity) {
        this.playStateListener = (PlayStateListener) activity;
    }

    public void setSongChangeListener(Activity activity) {
        this.songChangeListener = (SongChangeListener) activity;
    }

    public void setControlsListener(Activity activity) {
        this.controlsListener = (ControlsListener) activity;
    }

    public void setFirstPlayListener(Activity activity) {
        this.firstPlayListener = (FirstPlayListener) activity;
    }

    public interface AutoPlayListener {
        void onSongChanged(int index);
    }

    public interface ControlsListener {
        void setAutoPlay(boolean autoPlay);
    }

    public interface FirstPlayListener {
        void setPlaying(boolean playing);
    }

    public interface PlayStateListener {
        void setControlsVisible(boolean visible);
    }

    public interface DurationListener {
        void onDurationReady(int duration);
    }

    public interface ProgressListener {
        void onPlaybackReset();
    }

    public interface SongChangeListener {
        void updateProgress(int progress, int bufferProgress);
    }

    public class LocalBinder extends Binder {
        public BackgroundSoundServiceOffline getService() {
            // Hands out the service instance itself, so a client in the same process calls its
            // methods directly.
            return BackgroundSoundServiceOffline.this;
        }
    }

    void playEncrypted(){

        // The track's id is used as the Base64 form of its AES key.
        String base64Key = trackList.get(currentIndex).getId();

        // decode the base64 encoded string
        byte[] decodedKey ;
        // java.util.Base64 exists only from API 26, so older devices use android.util.Base64.
        // Decoding or key-building errors occur before the try and go up to the caller, where
        // startPlayback swallows them.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            decodedKey=Base64.getDecoder().decode(base64Key);
        }else{
            decodedKey = android.util.Base64.decode(base64Key, android.util.Base64.DEFAULT);
        }
        // rebuild key using SecretKeySpec
        SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        try {
            byte[] rawBytes = readEncryptedFile();
            byte[] decryptedBytes=decrypt(originalKey,rawBytes);
            playDecryptedBytes(decryptedBytes);
        }  catch (Exception e) {
            e.printStackTrace();
            Toast.makeText( this,"File not found can't play audio please download the file again." ,Toast.LENGTH_LONG).show();
            sendBroadcast(new Intent("musicoffline"));
        }

    }

    private void playDecryptedBytes(byte[] decryptedBytes){
        try{
            // The decrypted audio goes into a temp file in the cache directory, because the player
            // is given a file descriptor, not a byte array. It has to run after the player is
            // reset and before it is prepared, which startPlayback ensures.
            File tempMp3 =  File.createTempFile("alexrivera", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(decryptedBytes);
            fos.close();
            FileInputStream fileInputStream=new FileInputStream(tempMp3);
            mediaPlayer.setDataSource(fileInputStream.getFD());
            // The player keeps its own copy of the descriptor.
            fileInputStream.close();
        }catch (IOException ex){
            // A failure here leaves the player without a data source, so the prepare that follows
            // in startPlayback fails and is caught there.
            ex.printStackTrace();
        }
    }

    /**
     * The whole file is decrypted in one doFinal call, so the ciphertext and the plaintext are
     * both in memory at once.
     */
    public static byte[] decrypt(SecretKey key, byte[] cipherData)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        final Cipher cipher = Cipher.getInstance(algorithm);
        // The IV is a new array of the cipher's block length, 16 bytes for AES, left at its
        // default zero bytes, so only data encrypted with that same IV decrypts correctly.
        IvParameterSpec ivspec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
        byte[] originalBytes = cipher.doFinal(cipherData);
        return originalBytes;
    }

    public byte[] readEncryptedFile(){
        String downloadDirName = File.separator + "InnovateMusic" + File.separator;

        // The file is looked up as <external storage>/InnovateMusic/<audio name> of the current
        // track.
        File downloadDir = new File(Environment.getExternalStorageDirectory() + downloadDirName, trackList.get(currentIndex).getAudioName() );
        // The buffer is sized from the file length, and a missing file has length 0. After a
        // FileNotFoundException the method still returns this array, empty in that case, and
        // decrypt then gets that input.
        byte[] content = new byte[(int)downloadDir.length()];
        try{

            BufferedInputStream buf=
                    new BufferedInputStream(new FileInputStream(downloadDir));
            try {
                buf.read(content);
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * The argument is the start position in milliseconds and is applied by seekTo once the
     * player is prepared.
     */
    public void startPlayback(final int startPosition) {
        // Cleared for each new source so the completion check never reads the previous stream's
        // 100 percent.
        bufferPercent = 0;
            try {
                // Reset returns the player to idle, the only state in which setDataSource is
                // accepted.
                this.mediaPlayer.reset();
                Track track = this.trackList.get(this.currentIndex);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    // Errors while setting the source are ignored here, and the failure then shows
                    // up when preparing.
                    if (this.streaming) {
                        this.mediaPlayer.setDataSource(track.getAudioHost() + track.getAudioName());
                    } else {
                        playEncrypted();
                    }
                } catch (Exception unused) {
                }

                this.mediaPlayer.prepareAsync();
                // Set right after prepareAsync; the callback arrives later on this thread's
                // looper, so this listener is the one that runs.
                this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Duration is reported in whole seconds: 185400 ms gives 185.
                        int duration = BackgroundSoundServiceOffline.this.mediaPlayer.getDuration() / 1000;
                        BackgroundSoundServiceOffline.this.durationListener.onDurationReady(duration);
                        // A new handler is created on each prepare, once the earlier handler's
                        // progress loop is removed, so only one loop runs after a notification's
                        // next or previous. Completion and the stop action clear the current one.
                        BackgroundSoundServiceOffline.this.cancelProgressUpdates();
                        BackgroundSoundServiceOffline.this.handler = new Handler();
                        BackgroundSoundServiceOffline.this.handler.postDelayed(new Runnable() {
                            public void run() {
                                if (BackgroundSoundServiceOffline.this.mediaPlayer != null) {
                                    int currentPosition = BackgroundSoundServiceOffline.this.mediaPlayer.getCurrentPosition() / 1000;
                                    BackgroundSoundServiceOffline.this.songChangeListener.updateProgress(currentPosition, BackgroundSoundServiceOffline.this.bufferPercent);
                                    BackgroundSoundServiceOffline.this.playStateListener.setControlsVisible(false);
                                }
                                // The runnable posts itself again every 1000 ms until the
                                // handler's callbacks are removed.
                                BackgroundSoundServiceOffline.this.handler.postDelayed(this, 1000);
                            }
                        }, (long) 1000);
                        BackgroundSoundServiceOffline.this.mediaPlayer.start();
                        // A start position of 0 just plays from the start; a nonzero one marks the
                        // UI as already playing, which is how the completion listener's restart
                        // after an early stream end is reported.
                        BackgroundSoundServiceOffline.this.mediaPlayer.seekTo(startPosition);
                        if (startPosition != 0) {
                            BackgroundSoundServiceOffline.this.firstPlayListener.setPlaying(true);
                        }
                        BackgroundSoundServiceOffline.this.controlsListener.setAutoPlay(false);
                    }
                });
                this.mediaPlayer.setOnBufferingUpdateListener(new BufferProgressListener());
                // These replace the service's own buffering and completion callbacks for each new
                // source, so a finished track advances through TrackCompletionListener.
                this.mediaPlayer.setOnCompletionListener(new TrackCompletionListener());
                this.mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void setDurationListener(Activity activity) {
        this.durationListener = (DurationListener) activity;
    }

    public boolean isPlaying() {
        // These three pass straight to MediaPlayer, so they follow its state rules; resume
        // continues from where pause stopped.
        return this.mediaPlayer.isPlaying();
    }

    public void pause() {
        this.mediaPlayer.pause();
    }

    public void setProgressListener(Activity activity) {
        this.progressListener = (ProgressListener) activity;
    }

    public void resume() {
        this.mediaPlayer.start();
    }

    public void loadArtwork(String url) {
        // Glide loads the image at 100x100 and delivers it later, so the notification first shows
        // the old or default artwork and is redrawn when the palette is ready.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        BackgroundSoundServiceOffline.this.albumArt = bitmap;
                        androidx.palette.graphics.Palette.from(bitmap).generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(androidx.palette.graphics.Palette palette) {
                                // 0 is the fallback color for each swatch the image lacks, so an
                                // image with no dominant swatch leaves backgroundColor at 0.
                                BackgroundSoundServiceOffline.this.paletteIndex = 0;
                                BackgroundSoundServiceOffline.this.vibrantColor = palette.getVibrantColor(BackgroundSoundServiceOffline.this.paletteIndex);
                                BackgroundSoundServiceOffline.this.darkVibrantColor = palette.getDarkVibrantColor(BackgroundSoundServiceOffline.this.paletteIndex);
                                BackgroundSoundServiceOffline.this.backgroundColor = palette.getDominantColor(BackgroundSoundServiceOffline.this.paletteIndex);
                                BackgroundSoundServiceOffline.this.lightVibrantColor = palette.getLightVibrantColor(BackgroundSoundServiceOffline.this.paletteIndex);
                                BackgroundSoundServiceOffline.this.mutedColor = palette.getMutedColor(BackgroundSoundServiceOffline.this.paletteIndex);
                                BackgroundSoundServiceOffline.this.darkMutedColor = palette.getDarkMutedColor(BackgroundSoundServiceOffline.this.paletteIndex);
                                // Passing 0 always shows the pause icon, even if playback is
                                // paused at this point.
                                BackgroundSoundServiceOffline.this.updateNotification(0);
                            }
                        });
                    }
                });
    }

    public int getDurationSeconds() {
        // Truncates to whole seconds; before the player is prepared the value MediaPlayer returns
        // is not a track length.
        return this.mediaPlayer.getDuration() / 1000;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void refresh() {
        // Draws the notification at once with the artwork already held, then loadArtwork redraws
        // it with the current track's artwork and colors.
        updateNotification(0);
        final String artworkUrl = this.trackList.get(this.currentIndex).getImageHost() + this.trackList.get(this.currentIndex).getImageName();
        loadArtwork(artworkUrl);

    }

    public void cancelProgressUpdates() {
        if (this.handler != null) {
            // A null token removes every pending callback and message, which ends the progress
            // loop.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public int onStartCommand(Intent intent, int i, int i2) {
        // Defaults to the play icon; the play branch sets it to match the new state.
        int iconState = 1;
        // This action only takes the notification down with stopForeground(true); the player keeps
        // its state.
        if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.startforeground")) {
            stopForeground(true);
        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.prev")) {
            Log.i(this.tag, "Clicked Previous");
            i = this.currentIndex;
            // Previous wraps from the first track to the last: with 5 tracks and index 0, i
            // becomes 5 and the index 4.
            if (i == 0) {
                i = this.trackList.size();
            }
            this.currentIndex = i - 1;
            Paper.book().write("position", this.currentIndex);
            loadArtwork(this.trackList.get(this.currentIndex).getImageHost() + this.trackList.get(this.currentIndex).getImageName());
            startPlayback(0);
            updateNotification(0);
        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.play")) {
            // Toggles playback: pausing shows the play icon (1), resuming shows the pause icon
            // (0).
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                iconState = 1;
            } else {
                this.mediaPlayer.start();
                iconState = 0;
            }
            updateNotification(iconState);
            Log.i(this.tag, "Clicked Play");
        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.next")) {
            Log.i(this.tag, "Clicked Next");
            // Next wraps like completion does: with 5 tracks and index 4 the index goes back to 0.
            if (this.trackList.size() > this.currentIndex + 1) {
                this.currentIndex++;
            } else {
                this.currentIndex = 0;
            }
            Paper.book().write("position", this.currentIndex);
            loadArtwork(this.trackList.get(this.currentIndex).getImageHost() + this.trackList.get(this.currentIndex).getImageName());
            startPlayback(0);
            updateNotification(0);
        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.stopforeground")) {
            Log.i(this.tag, "Received Stop Foreground Intent");
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            // The player is stopped and released, both "musicoffline" and "musiconline" broadcasts
            // go out, then the notification is removed and the service stops itself.
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            sendBroadcast(new Intent("musicoffline"));
            sendBroadcast(new Intent("musiconline"));
            stopForeground(true);
            stopSelf();
        }
        // A null intent, such as a sticky restart, matches no branch and only returns this value
        // again.
        return START_STICKY;
    }
}
