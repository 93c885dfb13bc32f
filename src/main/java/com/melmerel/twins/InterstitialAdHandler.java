/*
 * Preloads one full-screen ad from AdMob or Amazon and shows it on request, picking the network by
 * a weighted draw over the InterstitialAdType constants. The first load runs 4 seconds after
 * construction. A load failure zeroes that type's weight and redraws among types that have not
 * failed. loadInterstitial requests nothing within an hour of the last show, and showInterstitial
 * prefers a loaded AdMob ad. Both listeners report lifecycle events through the application's
 * trackEvent.
 */
package com.melmerel.twins;

import android.graphics.Rect;
import android.os.Handler;
import android.text.format.DateUtils;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.ExtendedAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdHandler {
    private final static String TAG = "AdInterstitialHandler";

    private MainActivity activity;
    private InterstitialAd admobInterstitial;
    private com.amazon.device.ads.InterstitialAd amazonInterstitial;
    /**
     * Zero until a show or setLastShownTime, so the first load is never throttled.
     */
    private long lastShownTime;

    public InterstitialAdHandler(MainActivity activity) {
        this.activity = activity;
        AdRegistration.setAppKey("YOUR_AMAZON_INTERSTITIAL_APP_KEY");
        initPriorities();
        // new Handler() binds to the Looper of the constructing thread, so this object must be
        // built on a thread that has one. The delayed first load draws from all types.
        new Handler().postDelayed(new Runnable() { @Override public void run() { loadRandomInterstitial(); } }, 4000);
    }

    /**
     * The same weighted draw as the banners: with weights 70 and 30, r below 70 picks ADMOB.
     * Returns null when ads are off or every weight is zero.
     */
    private InterstitialAdType selectInterstitialType(InterstitialAdType[] adTypes) {
        InterstitialAdType adType = null;
        if (activity.shouldShowAds()) {
            int totalWeight = 0;
            for (InterstitialAdType t : adTypes) {
                totalWeight += t.weight;
            }
            if (totalWeight > 0) {
                int r = (int)(Math.random() * totalWeight);
                int x = 0;
                for (InterstitialAdType t : adTypes) {
                    x += t.weight;
                    if (r < x) {
                        adType = t;
                        break;
                    }
                }
            }
        }
        Logger2.info(TAG, "selectInterstitialAdType: " + adType);
        return adType;
    }

    private void loadInterstitial(InterstitialAdType adType) {
        long timeSinceLast = System.currentTimeMillis() - lastShownTime;
        // One-hour throttle. If the last show was 25 minutes ago, timeSinceLast is 1,500,000 ms,
        // nothing loads, and the log reports 25 mins.
        if (timeSinceLast > DateUtils.HOUR_IN_MILLIS) {
            // Both references are dropped first, so after a null type neither network has an ad to
            // show.
            admobInterstitial = null;
            amazonInterstitial = null;
            if (adType == InterstitialAdType.ADMOB) {
                initAdMob();
                AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("47EC7F47B5E798ECD49C245FDECE4011")
                    .build();
                admobInterstitial.loadAd(adRequest);
            } else if (adType == InterstitialAdType.AMAZON) {
                initAmazon();
                amazonInterstitial.loadAd();
            }
        } else {
            Logger2.info(TAG, "not loading interstitial, last one was " + (timeSinceLast/(1000*60)) + " mins ago");
        }
    }

    private void loadRandomInterstitial() {
        // Called only from the delayed task posted by the constructor.
        loadInterstitial(selectInterstitialType(InterstitialAdType.values()));
    }

    private void loadAvailableInterstitial() {
        // Called from the load-failure callbacks. Once both types have failed the array is empty,
        // selectInterstitialType returns null, and nothing further is requested.
        loadInterstitial(selectInterstitialType(InterstitialAdType.getAvailableTypes()));
    }

    /**
     * Only writes a log line; neither interstitial field is cleared.
     */
    private void clearInterstitials() {
        Logger2.info(TAG, "destroyed existing Interstitial Ad");
    }

    public int getPriority(InterstitialAdType adType) {
        return adType.priority;
    }

    public void initPriorities() {
        String p = activity.getString(R.string.market_ad_interstitial_type_priority);
        parsePriorities(p);
    }

    /**
     * A timestamp less than an hour old makes the next loadInterstitial skip its request.
     */
    public void setLastShownTime(long lastShownTime) {
        this.lastShownTime = lastShownTime;
    }

    public void setPriority(InterstitialAdType adType, int priority) {
        Logger2.info(TAG, "Setting AdInterstitialType " + adType + " priority = " + priority);
        adType.priority = priority;
        // Weight is restored but failCount is not, so a type that has failed stays out of
        // getAvailableTypes.
        adType.weight = priority;
    }

    /**
     * Uses the same NAME:number pair format as the banner priorities, applied left to right;
     * malformed pairs and unknown names are skipped.
     */
    public void parsePriorities(String text) {
        String[] pairs = text.split(",");
        for (String pair : pairs) {
            String[] kv = pair.split(":");
            if (kv.length == 2) {
                try {
                    setPriority(kv[0], Integer.valueOf(kv[1]));
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
        }
    }

    public void setPriority(String name, int priority) {
        try {
            if (name.equals("ALL")) {
                InterstitialAdType[] values = InterstitialAdType.values();
                for (InterstitialAdType t : values) {
                    setPriority(t, priority);
                }
            } else {
                InterstitialAdType adType = InterstitialAdType.valueOf(name);
                setPriority(adType, priority);
            }
        } catch (IllegalArgumentException iae) {
            // ignore
        }
    }

    /**
     * Creates a fresh AdMob interstitial on every call; loadInterstitial calls it right before
     * requesting an ad.
     */
    public void initAdMob() {
        admobInterstitial = new InterstitialAd(activity);
        admobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");

        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger2.info(TAG, InterstitialAdType.ADMOB.name() + " click interstitial dismiss");
                ((App) activity.getApplication()).trackEvent("Interstitial", "dismiss", InterstitialAdType.ADMOB.name(), 0);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger2.info(TAG, InterstitialAdType.ADMOB.name() + " load interstitial fail ");
                ((App) activity.getApplication()).trackEvent("Interstitial", "fail", InterstitialAdType.ADMOB.name(), 0);
                // Raising failCount and zeroing weight removes ADMOB from getAvailableTypes, and
                // the next line immediately tries the remaining types.
                InterstitialAdType.ADMOB.failCount++;
                InterstitialAdType.ADMOB.weight = 0;
                loadAvailableInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger2.info(TAG, InterstitialAdType.ADMOB.name() + " interstitial left app");
                ((App) activity.getApplication()).trackEvent("Interstitial", "left", InterstitialAdType.ADMOB.name(), 0);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger2.info(TAG, InterstitialAdType.ADMOB.name() + " interstitial loaded");
                ((App) activity.getApplication()).trackEvent("Interstitial", "load", InterstitialAdType.ADMOB.name(), 0);
            }

            // Opening the ad is recorded as a "click" event.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Logger2.info(TAG, InterstitialAdType.ADMOB.name() + " interstitial opened");
                ((App) activity.getApplication()).trackEvent("Interstitial", "click", InterstitialAdType.ADMOB.name(), 0);
            }
        });
    }

    public void initAmazon() {
        // Test mode is switched off before the Amazon interstitial is built.
        AdRegistration.enableTesting(false);
        amazonInterstitial = new com.amazon.device.ads.InterstitialAd(activity);
        amazonInterstitial.setListener(new ExtendedAdListener() {
            @Override
            public void onAdCollapsed(Ad ad) {
                ((App) activity.getApplication()).trackEvent("Interstitial", "collapse", InterstitialAdType.AMAZON.name(), 0);
            }

            @Override
            public void onAdDismissed(Ad ad) {
                Logger2.info(TAG, InterstitialAdType.AMAZON.name() + " interstitial dismiss");
                ((App) activity.getApplication()).trackEvent("Interstitial", "dismiss", InterstitialAdType.AMAZON.name(), 0);
            }

            @Override
            public void onAdExpanded(Ad ad) {
                ((App) activity.getApplication()).trackEvent("Interstitial", "expand", InterstitialAdType.AMAZON.name(), 0);
            }

            @Override
            public void onAdExpired(Ad ad) {
                ((App) activity.getApplication()).trackEvent("Interstitial", "expire", InterstitialAdType.AMAZON.name(), 0);
                // Expiry is tracked and logged through clearInterstitials, which leaves
                // amazonInterstitial set.
                clearInterstitials();
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError error) {
                Logger2.info(TAG, InterstitialAdType.AMAZON.name() + " interstitial load fail ");
                ((App) activity.getApplication()).trackEvent("Interstitial", "fail", InterstitialAdType.AMAZON.name(), 0);
                // The same demotion as the AdMob failure path: AMAZON leaves getAvailableTypes and
                // the draw moves on to the remaining types.
                InterstitialAdType.AMAZON.failCount++;
                InterstitialAdType.AMAZON.weight = 0;
                loadAvailableInterstitial();
            }

            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                Logger2.info(TAG, InterstitialAdType.AMAZON.name() + " interstitial load success ");
                ((App) activity.getApplication()).trackEvent("Interstitial", "load", InterstitialAdType.AMAZON.name(), 0);
            }

            @Override
            public void onAdResized(Ad ad, Rect rect) {
                ((App) activity.getApplication()).trackEvent("Interstitial", "resize", InterstitialAdType.AMAZON.name(), 0);
            }
        });
    }

    /**
     * A loaded AdMob ad takes precedence. An Amazon ad is shown when it exists, is not loading
     * and its showAd succeeds. A show restarts the one-hour throttle and returns true.
     */
    public boolean showInterstitial() {
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            Logger2.info(TAG, "show interstitial " + InterstitialAdType.ADMOB);
            admobInterstitial.show();
            // Nothing in this class requests a replacement after a show; later loads come only
            // from the failure callbacks.
            lastShownTime = System.currentTimeMillis();
            ((App) activity.getApplication()).trackEvent("Interstitial", "show", InterstitialAdType.ADMOB.name(), 0);
            return true;
        } else if (amazonInterstitial != null && !amazonInterstitial.isLoading() && amazonInterstitial.showAd()) {
            Logger2.info(TAG, "show interstitial " + InterstitialAdType.AMAZON);
            lastShownTime = System.currentTimeMillis();
            ((App) activity.getApplication()).trackEvent("Interstitial", "show", InterstitialAdType.AMAZON.name(), 0);
            return true;
        } else {
            Logger2.info(TAG, "no interstitial to show");
        }
        return false;
    }

    public long getLastShownTime() {
        return lastShownTime;
    }

    public void destroy() {
        clearInterstitials();
    }
    /**
     * Mutable shared fields like the banner enum but separate constants, so banner and
     * interstitial weights change independently.
     */
    public static enum InterstitialAdType {
        ADMOB(70),
        AMAZON(30);

        int priority;
        int weight;
        int failCount;

        private InterstitialAdType(int priority) {
            this.priority = priority;
            this.weight = priority;
        }

        /**
         * Types with positive weight and no recorded failure; after an ADMOB failure this is just
         * AMAZON.
         */
        public static InterstitialAdType[] getAvailableTypes() {
            List<InterstitialAdType> list = new ArrayList<InterstitialAdType>();
            for (InterstitialAdType type : InterstitialAdType.values()) {
                if (type.weight > 0 && type.failCount == 0) {
                    list.add(type);
                }
            }
            return list.toArray(new InterstitialAdType[list.size()]);
        }

        @Override
        public String toString() {
            return name() + ":" + priority + ":" + weight + ":" + failCount;
        }
    }
}
