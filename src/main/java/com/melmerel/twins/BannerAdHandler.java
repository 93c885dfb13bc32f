/*
 * Shows one banner ad inside a container view supplied by the caller, choosing between AdMob,
 * Amazon and a built-in image ad that opens another app. setVisible and refreshAd follow the same
 * sequence: clear the container, keep or drop the current view, pick a type by weighted random
 * draw, build its view, attach it and start loading. Network callbacks feed onAdFailed and
 * onAdSucceeded. These adjust the weight and failure count stored on the BannerAdType constants,
 * and a failure triggers a redraw among types that have not failed. Every display path returns
 * early until setAdContainer supplies a container.
 */
package com.melmerel.twins;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BannerAdHandler {
    private final static String TAG = "AdHandler";

    /**
     * Null until setAdContainer is called; while it is null, setVisible, refreshAd and attachAd do
     * nothing.
     */
    private ViewGroup adContainer;
    /**
     * The single ad view this handler owns. Null means the next show or refresh builds a new one.
     */
    private View currentAd = null;
    private MainActivity activity;
    /**
     * Stamped by loadAd and used to time load outcomes and to expire the view after 90 seconds. It
     * is zero before the first load, so destroyIfExpired counts a never-loaded handler as expired.
     */
    private long loadStartTime;
    /**
     * Each entry is timestamp:type:milliseconds, with negative milliseconds marking a failed load.
     * getDebugInfo prints these entries.
     */
    private List<String> log = new ArrayList<String>();

    public BannerAdHandler(MainActivity activity) {
        this.activity = activity;
        AdRegistration.setAppKey("YOUR_AMAZON_BANNER_APP_KEY");
        // Starting priorities come from a string resource in the format parsePriorities accepts.
        initPriorities();
    }

    /**
     * r is uniform in [0, totalWeight), and the first type whose running weight sum exceeds r
     * wins. With ADMOB 70 and AMAZON 30, r from 0 to 69 picks ADMOB and 70 to 99 picks AMAZON.
     * Returns null when ads are off, the array is empty, or every weight is zero.
     */
    private BannerAdType selectAdType(BannerAdType[] adTypes) {
        BannerAdType adType = null;
        if (activity.shouldShowAds()) {
            int totalWeight = 0;
            for (BannerAdType t : adTypes) {
                totalWeight += t.weight;
            }
            if (totalWeight > 0) {
                int r = (int)(Math.random() * totalWeight);
                int x = 0;
                for (BannerAdType t : adTypes) {
                    x += t.weight;
                    if (r < x) {
                        adType = t;
                        break;
                    }
                }
            }
        }
        Logger2.info(TAG, "selectAdType: " + adType);
        return adType;
    }

    private void onAdFailed(BannerAdType adType, String error) {
        // Time since loadAd stamped loadStartTime. A failure 1200 ms after the request is logged
        // as -1200, so failures stand apart from successes in the log.
        int time = (int)(System.currentTimeMillis() - loadStartTime);
        Logger2.info(TAG, adType.name() + " load ad fail " + time + "ms - " + error);
        ((App)this.activity.getApplication()).trackEvent("Ad", "fail", adType.name(), time);
        logEvent(adType.name(), -time);
        adType.failCount++;
        // From the second consecutive failure on, the type keeps a minimal weight of 1 rather than
        // zero. Its nonzero failCount also keeps it out of getAvailableTypes until a success
        // resets it.
        if (adType.failCount >= 2) {
            adType.weight = 1;
        }
        // Replaces the failed view at once, drawing only from types with no failure recorded since
        // their last success.
        refreshAd();
    }

    private void onAdSucceeded(BannerAdType adType) {
        int time = (int)(System.currentTimeMillis() - loadStartTime);
        Logger2.info(TAG, adType.name() + " load ad success " + time + "ms");
        ((App)this.activity.getApplication()).trackEvent("Ad", "load", adType.name(), time);
        logEvent(adType.name(), time);
        // A success ends the failure streak and restores the full weight from priority.
        adType.failCount = 0;
        adType.weight = adType.priority;
    }

    private void logEvent(String text, int time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        log.add(sdf.format(new Date()) + ":" + text + ":" + time);
    }

    /**
     * A null type, which selectAdType returns when ads are off or no weight remains, falls through
     * to the last branch and yields a local image ad. Each create method also assigns currentAd
     * itself.
     */
    private void createAd(BannerAdType adType) {
        if (adType == BannerAdType.ADMOB) {
            currentAd = createAdMobView();
        } else if (adType == BannerAdType.AMAZON) {
            currentAd = createAmazonView();
        } else {
            currentAd = createLocalView();
        }
    }

    private void attachAd() {
        if (adContainer != null && currentAd != null) {
            adContainer.addView(currentAd, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Logger2.info(TAG, "attach ad " + currentAd.getClass().getSimpleName());
        }
    }

    /**
     * Runs after a load failure. It always discards the current view, then builds a replacement
     * only while the container is visible. It draws from getAvailableTypes, so types that failed
     * since their last success are skipped. A hidden container gets no new view until
     * setVisible(true).
     */
    private void refreshAd() {
        if (adContainer != null) {
            detachAd();
            destroyAd();
            if (adContainer.getVisibility() == View.VISIBLE) {
                if (currentAd == null) {
                    BannerAdType adType = selectAdType(BannerAdType.getAvailableTypes());
                    createAd(adType);
                    attachAd();
                    loadAd();
                } else {
                    attachAd();
                }
            }
        }
    }

    private void loadAd() {
        // Stamped before the request so that the callback timers and the 90-second expiry both
        // measure from this moment.
        loadStartTime = System.currentTimeMillis();
        if (currentAd instanceof AdView) {
            Logger2.info(TAG, "ADMOB load ad at " + loadStartTime);
            // The listed test device ids make AdMob serve test ads on those devices.
            AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("47EC7F47B5E798ECD49C245FDECE4011")
                .build();
            ((AdView) currentAd).loadAd(adRequest);
        } else if (currentAd instanceof AdLayout) {
            Logger2.info(TAG, "AMAZON load ad at " + loadStartTime);
            ((AdLayout) currentAd).loadAd(new AdTargetingOptions());
        } else if (currentAd instanceof LocalAdView) {
            // The local ad is set immediately and reports no callback, so it never changes weights
            // or failure counts.
            Logger2.info(TAG, "LOCAL load ad at " + loadStartTime);
            ((LocalAdView) currentAd).setAdInfo(LocalAd.pickRandom());
        }
    }

    private View createAdMobView() {
        Logger2.info(TAG, "create ADMOB");

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // SCREENLAYOUT_SIZE_MASK isolates the size class, and the >= comparisons mean xlarge
        // implies large.
        boolean large = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean xlarge = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

        currentAd = new AdView(activity);
        ((AdView)currentAd).setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        // Widths are compared in dp, which is widthPixels divided by density. A large but not
        // xlarge screen 1536 px wide at density 2.0 is 768 dp, which is at least 468, so it gets
        // FULL_BANNER. A normal-size screen always gets BANNER.
        if (xlarge && (metrics.widthPixels / metrics.density) >= 728) {
            ((AdView)currentAd).setAdSize(AdSize.LEADERBOARD);
        } else if (large && (metrics.widthPixels / metrics.density) >= 468) {
            ((AdView)currentAd).setAdSize(AdSize.FULL_BANNER);
        } else {
            ((AdView)currentAd).setAdSize(AdSize.BANNER);
        }

        ((AdView) currentAd).setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Both AdMob callbacks go through the shared handlers, which time the result from
                // the loadStartTime set by loadAd.
                onAdFailed(BannerAdType.ADMOB, String.valueOf(errorCode));
            }

            @Override
            public void onAdLoaded() {
                onAdSucceeded(BannerAdType.ADMOB);
            }
        });

        return currentAd;
    }

    private View createAmazonView() {
        Logger2.info(TAG, "create AMAZON");

        // Only load outcomes are acted on; collapse, dismiss and expand events are ignored.
        currentAd = new AdLayout(activity);
        ((AdLayout)currentAd).setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {

            }

            @Override
            public void onAdExpanded(Ad ad) {

            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError error) {
                onAdFailed(BannerAdType.AMAZON, error.getMessage());
            }

            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                onAdSucceeded(BannerAdType.AMAZON);
            }
        });

        return currentAd;
    }

    private View createLocalView() {
        Logger2.info(TAG, "create LOCAL");
        currentAd = new LocalAdView(activity);
        return currentAd;
    }

    private void destroyIfExpired() {
        // 1000 * 90 ms is 90 seconds since the last load start. An expired view is destroyed so
        // that setVisible builds a fresh one.
        boolean expired = (System.currentTimeMillis() - loadStartTime) > (1000 * 90); // 90 seconds
        if (expired) {
            destroyAd();
        }
    }

    private void destroyAd() {
        if (currentAd != null) {
            // Listeners are cleared before destroy so that a late callback from the discarded view
            // cannot reach onAdFailed or onAdSucceeded and start another refresh.
            detachAd();
            if (currentAd instanceof AdView) {
                ((AdView) currentAd).setAdListener(null);
                ((AdView) currentAd).destroy();
            } else if (currentAd instanceof AdLayout) {
                ((AdLayout) currentAd).setListener(null);
                ((AdLayout) currentAd).destroy();
            }
            // Local views get no destroy call; clearing the reference is their whole teardown.
            currentAd = null;
            Logger2.info(TAG, "destroyed existing Ad");
        }
    }

    public int getPriority(BannerAdType adType) {
        return adType.priority;
    }

    /**
     * Public so that callers can reapply the resource defaults, which also resets the weight of
     * every type named there.
     */
    public void initPriorities() {
        String p = activity.getString(R.string.market_ad_type_priority);
        parsePriorities(p);
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    /**
     * Also resets weight, which undoes any demotion from onAdFailed, but failCount is left
     * unchanged.
     */
    public void setPriority(BannerAdType adType, int priority) {
        Logger2.info(TAG, "Setting AdType " + adType + " priority = " + priority);
        adType.priority = priority;
        adType.weight = priority;
    }

    /**
     * Input is comma-separated NAME:number pairs applied left to right, so "ALL:0,ADMOB:100" first
     * zeroes every type and then enables only ADMOB. Pairs without exactly one colon, and values
     * that are not integers, are skipped.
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
            // "ALL" applies to every constant. Any other name must match a constant exactly, case
            // included, or valueOf throws and the pair is ignored.
            if (name.equals("ALL")) {
                BannerAdType[] values = BannerAdType.values();
                for (BannerAdType t : values) {
                    setPriority(t, priority);
                }
            } else {
                BannerAdType adType = BannerAdType.valueOf(name);
                setPriority(adType, priority);
            }
        } catch (IllegalArgumentException iae) {
            // ignore
        }
    }

    /**
     * Hiding detaches the view and sets the container to GONE but keeps the ad for reuse unless it
     * is older than 90 seconds. Showing reattaches the kept view, or builds one when none exists.
     */
    public void setVisible(boolean visible) {
        if (adContainer != null) {
            detachAd();
            destroyIfExpired();
            if (visible) {
                adContainer.setVisibility(View.VISIBLE);
                if (currentAd == null) {
                    // Draws from values() rather than getAvailableTypes, so types that failed
                    // earlier can be chosen again here.
                    BannerAdType adType = selectAdType(BannerAdType.values());
                    createAd(adType);
                    attachAd();
                    loadAd();
                } else {
                    attachAd();
                }
            } else {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    // local ad handling below
    private String localAdFilter;

    public String getLocalAdFilter() {
        return localAdFilter;
    }

    /**
     * The filter is stored and passed on to LocalAd, whose static list is shared by every handler.
     */
    public void setLocalAdFilter(String localAdFilter) {
        this.localAdFilter = localAdFilter;
        LocalAd.filterAvailable(localAdFilter);
    }

    /**
     * An image-only ad for another app; a tap asks the activity to open that app's package and
     * activity. Until setAdInfo is called it shows nothing and ignores taps.
     */
    private class LocalAdView extends ImageView {
        private LocalAd adInfo;

        public LocalAdView(final MainActivity activity) {
            super(activity);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adInfo != null) {
                        activity.openOtherApp(adInfo.getPackageName(), adInfo.getActivityName());
                    }
                }
            });
        }

        public void setAdInfo(LocalAd adInfo) {
            this.adInfo = adInfo;
            // FIT_CENTER keeps the image's aspect ratio inside the banner area.
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setImageResource(adInfo.getImageRes());
        }
    }

    /**
     * removeAllViews on the ad's parent clears every child of that parent, not just the ad. The
     * second check empties the container even when currentAd is null.
     */
    public void detachAd() {
        if (currentAd != null) {
            ViewParent parent = currentAd.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeAllViews();
                Logger2.info(TAG, "detached existing Ad");
            }
        }

        if (adContainer != null && adContainer.getChildCount() > 0) {
            adContainer.removeAllViews();
            Logger2.info(TAG, "removed existing views");
        }
    }

    /**
     * Releases only the current ad view; the enum weights and the log keep their values.
     */
    public void destroy() {
        destroyAd();
    }

    /**
     * Each type prints as NAME:priority:weight:failCount through the enum's toString, followed by
     * the load log in order.
     */
    public String getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("AdType:\n");
        for (BannerAdType t : BannerAdType.values()) {
            sb.append(t.toString());
            sb.append("\n");
        }
        sb.append("Log:\n");
        for (String t : log) {
            sb.append(t);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * The constants hold mutable state: priority is the configured weight, weight is the current
     * draw weight, and failCount counts consecutive load failures. Enum constants are single
     * instances, so every handler reads and changes the same values.
     */
    public static enum BannerAdType {
        ADMOB(70),
        AMAZON(30);

        int priority;
        int weight;
        int failCount;

        private BannerAdType(int priority) {
            this.priority = priority;
            this.weight = priority;
        }

        /**
         * valueOf throws for a name that is not a constant, and the catch turns that into false;
         * any known name returns true.
         */
        public static boolean isKnownType(String name) {
            try {
                BannerAdType type = BannerAdType.valueOf(name);
                if (type != null) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // ignore
            }
            return false;
        }

        /**
         * Keeps types with positive weight and no recorded failure. After one ADMOB failure only
         * AMAZON is returned; after ALL:0 the result is empty and selectAdType returns null.
         */
        public static BannerAdType[] getAvailableTypes() {
            List<BannerAdType> list = new ArrayList<BannerAdType>();
            for (BannerAdType type : BannerAdType.values()) {
                if (type.weight > 0 && type.failCount == 0) {
                    list.add(type);
                }
            }
            return list.toArray(new BannerAdType[list.size()]);
        }

        @Override
        public String toString() {
            return name() + ":" + priority + ":" + weight + ":" + failCount;
        }
    }
}
