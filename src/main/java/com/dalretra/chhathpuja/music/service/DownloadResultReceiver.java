/*
 * Receives the end-of-download broadcast and, on success, replaces the progress notification with
 * a completion notice. It then reads the plain downloaded file (the name plus "1"), encrypts it
 * with a freshly generated AES key into the file without the suffix, and deletes the plain copy.
 * Finally it appends a Track to the Paper "downList" list. onReceive must run first, because it
 * copies the broadcast extras into the instance fields that loadEncrypted and saveEncrypted use to
 * build paths and fill the Track. Each file's key is stored, Base64-encoded, as that Track's id.
 */
package com.dalretra.chhathpuja.music.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalretra.chhathpuja.music.model.Track;
import com.devotional.bhaktisongs.R;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DownloadResultReceiver extends BroadcastReceiver {


    /**
     * Per-broadcast values copied from the intent extras in onReceive; the load and save methods
     * build their paths and the Track from them, so they hold meaningful values only after
     * onReceive has set them.
     */
    String fileName, fileNameSave, album, section, imgHost, imgName;
    private static String algorithm = "AES";
    private String encryptedFileName = "encrypted_Audioskp.mp3";
    /**
     * Shared by all instances and replaced on every save, so it holds only the most recent file's
     * key; each earlier key survives only in its Track id.
     */
    static SecretKey secretKey;

    /**
     * Encrypts the whole message in one doFinal call with AES/CBC/PKCS5Padding, so the output is
     * the input rounded up to the next 16-byte block, with a full extra block when the input is
     * already aligned: 1000 bytes become 1008, and 1024 become 1040.
     */
    public static byte[] encrypt(SecretKey key, byte[] message)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException,
            InvalidAlgorithmParameterException {

        byte[] keyBytes = key.getEncoded();
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, algorithm);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a zero-filled array one cipher block long (16 bytes for AES), so decrypting
        // needs the key and the block size but no stored IV.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(message);
    }

    /**
     * Encrypts orig into InnovateMusic/fileName and records it in the download list; every
     * exception is caught and printed, and one thrown before the Paper writes leaves the list and
     * the counter unchanged.
     */
    void saveEncrypted(byte[] orig) {

        try {
            File dest = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "InnovateMusic" + java.io.File.separator + fileName);
            // Refuses to write when fileName resolves outside InnovateMusic, for example a name
            // containing "../" segments.
            if (!isInsideFolder(dest)) {
                return;
            }
            // Opening the stream creates or truncates the target file before the key is generated
            // and the data encrypted.
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            // A new key for every saved file.
            DownloadResultReceiver.secretKey = KeyGenerator.getInstance("AES")
                    .generateKey();
            // Android's DEFAULT flag breaks lines and ends the text with a newline, while the
            // java.util encoder adds none, so the exact text of the id depends on the API level.
            String base64Key;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // if device has api level +26 encode with java8
                base64Key = Base64.getEncoder().encodeToString(secretKey.getEncoded());
            } else {
                // else use android's implementation
                base64Key = android.util.Base64.encodeToString(secretKey.getEncoded(), android.util.Base64.DEFAULT);
            }

            byte[] encrypt = encrypt(DownloadResultReceiver.secretKey, orig);
            outputStream.write(encrypt);
            outputStream.flush();
            outputStream.close();

            // The plain download (same name plus "1") is removed only after the encrypted copy has
            // been written and closed.
            File file = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "InnovateMusic" + java.io.File.separator + fileName + "1");
            if (file.exists()) {
                file.delete();
            }

            // Count of saved downloads, 0 when absent; the new track gets count+1 as its section
            // id and the count is stored back, e.g. 4 gives section id "5" and stores 5.
            int primarykeyplaylist = Paper.book().read("primarykeydownload", 0);
            ArrayList<Track> trackList = new ArrayList<>();
            // The stored list, or the new empty list when the key has never been written.
            ArrayList<Track> dList = Paper.book().read("downList", trackList);
            Track track = new Track();
            track.setTitle(fileNameSave);
            track.setAlbum(album);
            track.setSection(section);
            track.setId(base64Key);
            track.setAudioName(fileName);
            track.setImageHost(imgHost);
            track.setImageName(imgName);
            // Ends with a separator, so folder path plus audio name gives the encrypted file's
            // full path.
            track.setFolderPath(Environment.getExternalStorageDirectory() + java.io.File.separator + "InnovateMusic" + java.io.File.separator);
            track.setSectionId((primarykeyplaylist + 1) + "");
            dList.add(track);
            // Sorted by Track's natural ordering reversed before writing, so the stored order
            // depends on how Track compares.
            Collections.sort(dList, Collections.<Track>reverseOrder());
            Paper.book().write("downList", dList);
            Paper.book().write("primarykeydownload", primarykeyplaylist + 1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the file's canonical path starts with the InnovateMusic canonical path plus a
     * separator; canonicalising resolves "..", and the trailing separator keeps a sibling such as
     * InnovateMusic2 from matching. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File file) {
        try {
            File base = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "InnovateMusic");
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the unmodified bytes of the plain download InnovateMusic/fileName + "1", read fully
     * into memory, or null if the path is outside the folder or an IOException occurs.
     */
    public byte[] loadEncrypted() {

        try {
            File source = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "InnovateMusic" + java.io.File.separator + fileName + "1");
            if (!isInsideFolder(source)) {
                return null;
            }
            InputStream inputStream = new FileInputStream(source);
            inputStream = new BufferedInputStream(inputStream);
            // At least one byte, since read() into an empty buffer returns 0 and never -1.
            byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Keeps reading chunks the size of the first available() estimate until end of stream,
            // since that estimate need not cover the whole file.
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                baos.write(buffer, 0, read);
            }
            byte[] decrypted = baos.toByteArray();
            inputStream.close();

            return decrypted;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Paper needs a context before any Paper.book() call made later in saveEncrypted.
        Paper.init(context);
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String filepath = extras.getString("filepath");
        fileName = extras.getString("filename");
        fileNameSave = extras.getString("filenamesave");
        album = extras.getString("album");
        section = extras.getString("section");
        imgHost = extras.getString("imghost");
        imgName = extras.getString("imgname");
        // Get result code
        int resultCode = extras.getInt("result");
        // -1 is what DownloadService sends only after a complete transfer; any other value,
        // including a missing extra read as 0, shows the failure toast.
        if (resultCode == -1) {
            // Removes the progress notification first; the completion notice is then posted under
            // the same id.
            NotificationManagerCompat.from(context).cancel(DownloadService.notificationId);

            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channel "85" is shared with DownloadService; whichever side creates it first
                // fixes its name and settings, because an existing channel is reused unchanged.
                NotificationChannel   mChannel = mm.getNotificationChannel("85");
                if (mChannel == null) {
                    mChannel = new NotificationChannel("85", "Text messages", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    long[] vibrate = new long[]{0};
                    mChannel.setVibrationPattern(vibrate);
                    mChannel.enableVibration(true);
                    mm.createNotificationChannel(mChannel);
                }
                mBuilder = new NotificationCompat.Builder(context,
                        "85")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.player) // notification icon
                        .setContentTitle("Download Completed") // title for notification
                        .setProgress(0, 0, false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0})
                        .setContentText(fileNameSave)
                ;

            } else {
                mBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.player) // notification icon
                        .setContentTitle("Download Completed") // title for notification
                        .setProgress(0, 0, false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0})
                        .setContentText(fileNameSave)
                ;
            }
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(DownloadService.notificationId, mBuilder.build());

            // Reads, encrypts and rewrites the whole file synchronously inside onReceive, after
            // the completion notice is already showing.
            saveEncrypted(loadEncrypted());
        } else {
            Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
        }
    }
}
