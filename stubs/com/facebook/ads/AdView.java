// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): no ad ever loads, no network.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A banner that stays empty.
 */
public class AdView extends LinearLayout implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Never loads or calls the listener, unlike the SDK.
     */
    @Override
    public void loadAd() {
    }

    @Override
    public void destroy() {
    }
}
