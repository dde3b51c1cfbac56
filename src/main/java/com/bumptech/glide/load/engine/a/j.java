package com.bumptech.glide.load.engine.a;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class j {
  /**
   * Safe keys are kept here by c, so each key is hashed at most once while its entry is held.
   */
  private final com.bumptech.glide.g.f<com.bumptech.glide.load.c, String> a_4 =
      new com.bumptech.glide.g.f<>(1000L);
  /**
   * SHA-256 must exist on every Java platform, so the RuntimeException only unwraps the checked
   * exception.
   */
  private final androidx.core.f.e.a<a> b = com.bumptech.glide.g.a.a.b(10, new com.bumptech.glide.g.a.a.a_2() {
    public a a() {
      try {
        return new a(MessageDigest.getInstance("SHA-256"));
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public Object b() {
      return a();
    }
  });

  private String b(com.bumptech.glide.load.c key) {
    a digester = com.bumptech.glide.g.i.a(b.a());
    try {
      key.a(digester.a);
      // calling digest() also resets the digest, so no explicit reset is needed here
      return com.bumptech.glide.g.j.a(digester.a.digest());
    } finally {
      // Runs in finally, so the digester goes back to b even when key.a throws.
      b.a(digester);
    }
  }

  public String a(com.bumptech.glide.load.c key) {
    String safeKey;
    synchronized (a_4) {
      safeKey = a_4.b(key);
    }
    // Only a miss digests, and that runs outside the lock, so two threads may both compute and
    // store the same string.
    if (safeKey == null) {
      safeKey = b(key);
    }
    synchronized (a_4) {
      a_4.b(key, safeKey);
    }
    return safeKey;
  }

  private static final class a implements com.bumptech.glide.g.a.a.c {
    final MessageDigest a;
    private final com.bumptech.glide.g.a.c b = com.bumptech.glide.g.a.c.a();

    a(MessageDigest messageDigest) {
      this.a = messageDigest;
    }

    @Override
    public com.bumptech.glide.g.a.c d_() {
      return b;
    }
  }
}
