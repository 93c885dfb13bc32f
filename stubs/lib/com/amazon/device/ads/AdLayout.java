// Stand-in for the Amazon banner view: a dark blue bar with the text "Ad". loadAd reports onAdLoaded
// (or onAdFailedToLoad while failing is set) through the listener on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout implements Ad {
    /** Set by a test to make every banner load fail. */
    public static boolean failing = false;

    private final TextView label;
    private AdListener listener;
    private boolean loading;
    private boolean destroyed;

    public AdLayout(Context context) {
        this(context, null);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0, 0, 96));
        label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Returns false when a load is already running. The listener is read when the result arrives. */
    public boolean loadAd(AdTargetingOptions options) {
        if (loading || destroyed) {
            return false;
        }
        loading = true;
        final boolean fail = failing;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (destroyed || listener == null) {
                    return;
                }
                if (fail) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError("No ad"));
                } else {
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
                }
            }
        });
        return true;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
