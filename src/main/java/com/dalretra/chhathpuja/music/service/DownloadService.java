/*
 * Downloads one track per queued intent on the IntentService worker thread into
 * InnovateMusic/<filename>1, showing a progress notification with a Cancel action. It then
 * broadcasts the outcome under the action "service receiver". onCreate registers a
 * DownloadResultReceiver for that action, so the service's own broadcast triggers the completion
 * notice and encryption, and onDestroy unregisters it. The per-download fields are overwritten at
 * the start of each intent and copied into the broadcast extras, which is how the metadata reaches
 * the receiver. NotificationActionService handles Cancel by killing a named app process and
 * removing the progress notification.
 */
package com.dalretra.chhathpuja.music.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.devotional.bhaktisongs.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Objects;

public class DownloadService extends IntentService {

    /**
     * Metadata of the download being handled, reset from each intent; broadcastResult sends these
     * current values.
     */
    String fileName, fileNameSave, album, section, imgHost, imgName;
    /**
     * 0 means failure and -1 success, the value the receiver tests for.
     */
    private int result = 0;
    /**
     * One id shared by the progress notice, the completion notice and the cancel action, so each
     * replaces or removes the previous one.
     */
    public static int notificationId = 45;
    private DownloadResultReceiver receiver = null;

    public DownloadService()
    {
        super("DownloadService");
    }

    /**
     * True only when file's canonical path lies under base plus a separator; ".." is resolved
     * first, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file)
    {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses the current field values, so they must be set for this download before it is called;
     * the receiver copies them into its own fields.
     */
    private void broadcastResult(String path, int result)
    {
        // Broadcast a result message based on given result flag
        Intent intent = new Intent("service receiver");
        // Put some data
        intent.putExtra("filepath", path);
        intent.putExtra("filename", fileName);
        intent.putExtra("filenamesave", fileNameSave);
        intent.putExtra("album", album);
        intent.putExtra("imghost", imgHost);
        intent.putExtra("imgname", imgName);
        intent.putExtra("section", section);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        receiver = new DownloadResultReceiver();
        // Registered only for the service's lifetime; a broadcast arriving after onDestroy reaches
        // no receiver registered here.
        registerReceiver(receiver, new IntentFilter("service receiver"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (receiver != null)
        {
            // Unregister our receiver
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        InputStream in = null;
        FileOutputStream out = null;
        // Each queued download starts as failed; only a complete transfer sets -1.
        result = 0;
        String filepath = intent.getStringExtra("urlpath");
        fileName = intent.getStringExtra("filename");
        fileNameSave = intent.getStringExtra("filenamesave");
        album = intent.getStringExtra("album");
        section = intent.getStringExtra("section");
        imgHost = intent.getStringExtra("imghost");
        imgName = intent.getStringExtra("imgname");

        // Creates the folder when missing; the result of mkdirs is not checked, so a failure shows
        // up later as an IOException when the output is opened.
        String filePath = Environment.getExternalStorageDirectory() + java.io.File.separator + "InnovateMusic";
        final java.io.File dest = new java.io.File(filePath);
        if (!dest.exists()) {
            dest.mkdirs();
        }

        // The download goes to the name plus "1"; the receiver later reads this file and writes
        // the encrypted copy under the bare name.
        File decriptFile = new File(dest, fileName + "1");
        // A filename that escapes the folder is reported as failure (result 0) without any
        // download.
        if (!isInsideFolder(dest, decriptFile)) {
            broadcastResult(decriptFile.getAbsolutePath(), 0);
            return;
        }
        // Removes a leftover file from an earlier run before writing a new one.
        if (decriptFile.exists()) {
            decriptFile.delete();
        }

        try {

            int count;
            URL url = new URL(filepath);
            URLConnection connection = url.openConnection();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lenghtOfFile = connection.getContentLength();

            // download the file
            in = new BufferedInputStream(url.openStream());
            out = new FileOutputStream(decriptFile.getPath());

            byte data[] = new byte[1024];

            // A Double so total / lenghtOfFile divides fractionally; with ints, 512 / 2048 would
            // give 0.
            Double total = 0.0;
            PendingIntent pendingIntentCancel;
            Intent intent1 = new Intent(this, NotificationActionService.class)
                    .setAction("Stop");
            // Tapping the notification or its Cancel button starts NotificationActionService with
            // action "Stop".
            pendingIntentCancel = PendingIntent.getService(this, 88,
                    intent1, 0);
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Same channel id as the receiver's; if it already exists, the name "download" and
                // these settings are not applied.
                NotificationChannel   mChannel = mm.getNotificationChannel("85");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("85", "download", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    long[] vibrate = new long[]{0};
                    mChannel.setVibrationPattern(vibrate);
                    mChannel.enableVibration(true);
                    mm.createNotificationChannel(mChannel);
                }

                mBuilder = new NotificationCompat.Builder(this,
                        "85")
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.player) // notification icon
                        .setContentTitle(fileNameSave)//title
                        .setContentIntent(pendingIntentCancel)
                        .setProgress(100, 0, false)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setOnlyAlertOnce(true)

                        .setOngoing(true)
                        .addAction(new NotificationCompat.Action(R.mipmap.ic_launcher, "Cancel", pendingIntentCancel))
                        .setVibrate(new long[]{0})
                ;


            } else {

                mBuilder = new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.player) // notification icon
                        .setVibrate(new long[]{0})
                        .setOnlyAlertOnce(true)

                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .addAction(new NotificationCompat.Action(R.mipmap.ic_launcher, "Cancel", pendingIntentCancel))
                        .setContentTitle(fileNameSave) // title for notification
                        .setContentIntent(pendingIntentCancel)
                        .setProgress(100, 0, false)
                        .setVibrate(null)

                ;
            }

            mBuilder.setContentText("downloading...");
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Reads up to 1024 bytes per pass; progress is posted only for a positive content
            // length, since getContentLength returns -1 when unknown. For example, 1536 of 2048
            // bytes shows 75%.
            while ((count = in.read(data, 0, 1024)) != -1) {
                total += count;
                out.write(data, 0, count);
                if (lenghtOfFile > 0) {
                    Double value = (total / lenghtOfFile) * 100;
                    mBuilder.setProgress(100, value.intValue(), false);
                    mBuilder.setContentText(value.intValue() + "%");
                    mNotifyManager.notify(notificationId, mBuilder.build());
                }
            }
            // Reached only when the loop hits end of stream without an exception; any caught error
            // leaves result at 0.
            result = -1;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in every case before the broadcast, so on success the
            // receiver reads a fully written file.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sent for success and failure alike, with the path of the "1" file.
        broadcastResult(decriptFile.getAbsolutePath(), result);
    }

    /**
     * Started by the notification's pending intent; on "Stop" it searches the running app
     * processes for the one named package name plus ":servicesongsdownloadchhathpuja", kills the
     * first match and cancels the progress notification.
     */
    public static class NotificationActionService extends IntentService {

        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            if (Objects.equals(action, "Stop")) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
                for (int i = 0; i < pids.size(); i++) {
                    ActivityManager.RunningAppProcessInfo info = pids.get(i);
                    if (info.processName.equals(getPackageName() + ":servicesongsdownloadchhathpuja")) {
                        Process.killProcess(info.pid);
                        break;
                    }
                }
                // Cancelled even when no process matched the name.
                NotificationManagerCompat.from(this).cancel(notificationId);
            }
        }
    }
}
