// Stand-in for the Google Mobile Ads interstitial: loadAd reports onAdLoaded (or onAdFailedToLoad
// while failing is set) on the main looper; show of a loaded ad reports onAdOpened then onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** Set by a test to make every interstitial load fail. */
    public static boolean failing = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fail = failing;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !fail;
                if (adListener != null) {
                    if (fail) {
                        adListener.onAdFailedToLoad(3); // no fill
                    } else {
                        adListener.onAdLoaded();
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad shows once; after it is closed a new load is needed. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }
}
