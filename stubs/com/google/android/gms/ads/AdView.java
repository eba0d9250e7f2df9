// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: there is no ad server,
// so every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** With no ad server, the load ends in onAdFailedToLoad on the main thread. */
    public void loadAd(AdRequest adRequest) {
        AdListener.failLater(() -> adListener);
    }
}
