package com.bumptech.glide.load.engine.a;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class j {
  /**
   * Safe keys are kept here by c, so each key is hashed at most once while its entry is held.
   */
  private final com.bumptech.glide.util.LruCache<com.bumptech.glide.load.Key, String> a_4 =
      new com.bumptech.glide.util.LruCache<>(1000L);
  /**
   * SHA-256 must exist on every Java platform, so the RuntimeException only unwraps the checked
   * exception.
   */
  private final androidx.core.util.Pools.Pool<a> b = com.bumptech.glide.util.pool.FactoryPools.threadSafe(10, new com.bumptech.glide.util.pool.FactoryPools.Factory<a>() {
    public a a() {
      try {
        return new a(MessageDigest.getInstance("SHA-256"));
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public a create() {
      return a();
    }
  });

  private String b(com.bumptech.glide.load.Key key) {
    a digester = com.bumptech.glide.util.Preconditions.checkNotNull(b.acquire());
    try {
      key.updateDiskCacheKey(digester.a);
      // calling digest() also resets the digest, so no explicit reset is needed here
      return com.bumptech.glide.util.Util.sha256BytesToHex(digester.a.digest());
    } finally {
      // Runs in finally, so the digester goes back to b even when key.a throws.
      b.release(digester);
    }
  }

  public String a(com.bumptech.glide.load.Key key) {
    String safeKey;
    synchronized (a_4) {
      safeKey = a_4.get(key);
    }
    // Only a miss digests, and that runs outside the lock, so two threads may both compute and
    // store the same string.
    if (safeKey == null) {
      safeKey = b(key);
    }
    synchronized (a_4) {
      a_4.put(key, safeKey);
    }
    return safeKey;
  }

  private static final class a implements com.bumptech.glide.util.pool.FactoryPools.Poolable {
    final MessageDigest a;
    private final com.bumptech.glide.util.pool.StateVerifier b = com.bumptech.glide.util.pool.StateVerifier.newInstance();

    a(MessageDigest messageDigest) {
      this.a = messageDigest;
    }

    @Override
    public com.bumptech.glide.util.pool.StateVerifier getVerifier() {
      return b;
    }
  }
}
