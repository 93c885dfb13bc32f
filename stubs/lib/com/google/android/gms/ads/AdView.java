// Stand-in for the Google Mobile Ads banner view: a grey bar with the text "Ad". loadAd reports
// onAdLoaded (or onAdFailedToLoad while failing is set) through the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    /** Set by a test to make every banner load fail. */
    public static boolean failing = false;

    private final TextView label;
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener is read when the result is delivered, so one cleared meanwhile hears nothing. */
    public void loadAd(AdRequest request) {
        final boolean fail = failing;
        label.setText("Ad " + adSize + " ...");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                label.setText(fail ? "Ad" : "Ad " + adSize);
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

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
