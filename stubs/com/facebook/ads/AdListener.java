// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): no ad ever loads, no network.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
