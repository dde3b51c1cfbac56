/*
 * Checks SafeKeyGenerator's hashing and caching with a key that counts its digests. Also checks
 * that DrawableDecoderCompat returns the same drawable size through both public overloads.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.resource.drawable.DrawableDecoderCompat;
import com.dalretra.chhathpuja.TestSupport;
import com.devotional.bhaktisongs.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlidePiecesTest {

    /**
     * Has no equals or hashCode, so the cache matches it by identity and the test must reuse one
     * instance.
     */
    static class CountingKey implements Key {
        int digests;

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            digests++;
            messageDigest.update("abc".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aSafeKeyIsTheSha256HexOfTheKeyComputedOnce() {
        SafeKeyGenerator generator = new SafeKeyGenerator();
        CountingKey key = new CountingKey();
        // The lowercase hex SHA-256 of the three bytes CountingKey writes.
        String expected = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(expected, generator.getSafeKey(key));
        assertEquals(expected, generator.getSafeKey(key));
        // One digest across two calls shows the second was served from the cache.
        assertEquals(1, key.digests);
    }

    @Test
    public void drawablesLoadFromTheResourceContextWithOrWithoutATheme() {
        // The first overload passes its theme and so goes through the themed wrapper; the second
        // passes none and uses the context's own theme.
        Drawable themed = DrawableDecoderCompat.getDrawable(TestSupport.app(), R.drawable.player, TestSupport.app().getTheme());
        assertNotNull(themed);
        assertEquals(48, themed.getIntrinsicWidth());
        assertEquals(48, DrawableDecoderCompat.getDrawable(TestSupport.app(), TestSupport.app(), R.drawable.player).getIntrinsicWidth());
    }
}
