/*
 * Decodes the app's launcher icon into a fresh Bitmap on every call; nothing is kept between
 * calls.
 */
package com.dalretra.chhathpuja.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.devotional.bhaktisongs.R;

public class ArtworkUtils {

    /**
     * The album art the notification shows until a track's own art has loaded.
     */
    public static Bitmap getDefaultArtwork(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }
}
