// Stand-in for the Amazon interstitial: loadAd reports onAdLoaded (or onAdFailedToLoad while
// failing is set) on the main looper; showAd of a loaded ad reports onAdDismissed when it closes.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** Set by a test to make every interstitial load fail. */
    public static boolean failing = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Returns false when a load is already running. */
    public boolean loadAd() {
        if (loading) {
            return false;
        }
        loading = true;
        loaded = false;
        final boolean fail = failing;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = !fail;
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onAdFailedToLoad(InterstitialAd.this, new AdError("No ad"));
                } else {
                    listener.onAdLoaded(InterstitialAd.this, new AdProperties());
                }
            }
        });
        return true;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /** Shows a loaded ad once; returns false when there is none to show. */
    public boolean showAd() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }
}
