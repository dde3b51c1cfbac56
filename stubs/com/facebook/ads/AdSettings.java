// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): no ad ever loads, no network.
package com.facebook.ads;

public class AdSettings {
    /**
     * Does nothing here; the SDK registers the device for test ads.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
