// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): no ad ever loads, no network.
package com.facebook.ads;

import android.content.Context;

/**
 * An interstitial that is never loaded, so callers open their screen at once.
 */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * The listener is dropped, so onError and onAdLoaded never arrive.
     */
    public void setAdListener(InterstitialAdListener listener) {
    }

    @Override
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return true;
    }

    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
    }
}
