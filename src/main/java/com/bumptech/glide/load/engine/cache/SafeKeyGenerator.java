/*
 * Turns a cache Key into a stable string name by feeding the key's bytes into a SHA-256 digest and
 * hex-encoding the 32-byte result, which gives 64 hex characters. getSafeKey first looks the key
 * up in a bounded LRU map under that map's lock. Only on a miss does it borrow a digest container
 * from a thread-safe pool, digest outside the lock and store the string. Keys are matched by the
 * Key's own equals and hashCode, so two equal keys share one name.
 */
package com.bumptech.glide.load.engine.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SafeKeyGenerator {
  /**
   * Safe keys are kept here by getSafeKey, so each key is hashed at most once while its entry is
   * held.
   */
  private final com.bumptech.glide.util.LruCache<com.bumptech.glide.load.Key, String> loadIdToSafeHash =
      new com.bumptech.glide.util.LruCache<>(1000L);
  /**
   * SHA-256 must exist on every Java platform, so the RuntimeException only unwraps the checked
   * exception.
   */
  private final androidx.core.util.Pools.Pool<PoolableDigestContainer> digestPool = com.bumptech.glide.util.pool.FactoryPools.threadSafe(10, new com.bumptech.glide.util.pool.FactoryPools.Factory<PoolableDigestContainer>() {
    public PoolableDigestContainer newContainer() {
      try {
        return new PoolableDigestContainer(MessageDigest.getInstance("SHA-256"));
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public PoolableDigestContainer create() {
      return newContainer();
    }
  });

  /**
   * Runs only on a cache miss. Every byte the key writes through updateDiskCacheKey goes into one
   * digest, so the result changes whenever any of those bytes change.
   */
  private String calculateHexStringDigest(com.bumptech.glide.load.Key key) {
    PoolableDigestContainer digester = com.bumptech.glide.util.Preconditions.checkNotNull(digestPool.acquire());
    try {
      key.updateDiskCacheKey(digester.messageDigest);
      // calling digest() also resets the digest, so no explicit reset is needed here
      return com.bumptech.glide.util.Util.sha256BytesToHex(digester.messageDigest.digest());
    } finally {
      // Runs in finally, so the digester goes back to digestPool even when updateDiskCacheKey
      // throws.
      digestPool.release(digester);
    }
  }

  /**
   * A repeat call for an equal key returns the stored string without touching the pool or the
   * key's bytes.
   */
  public String getSafeKey(com.bumptech.glide.load.Key key) {
    String safeKey;
    synchronized (loadIdToSafeHash) {
      safeKey = loadIdToSafeHash.get(key);
    }
    // Only a miss digests, and that runs outside the lock, so two threads may both compute and
    // store the same string.
    if (safeKey == null) {
      safeKey = calculateHexStringDigest(key);
    }
    synchronized (loadIdToSafeHash) {
      loadIdToSafeHash.put(key, safeKey);
    }
    return safeKey;
  }

  private static final class PoolableDigestContainer implements com.bumptech.glide.util.pool.FactoryPools.Poolable {
    final MessageDigest messageDigest;
    private final com.bumptech.glide.util.pool.StateVerifier stateVerifier = com.bumptech.glide.util.pool.StateVerifier.newInstance();

    PoolableDigestContainer(MessageDigest messageDigest) {
      this.messageDigest = messageDigest;
    }

    @Override
    public com.bumptech.glide.util.pool.StateVerifier getVerifier() {
      return stateVerifier;
    }
  }
}
