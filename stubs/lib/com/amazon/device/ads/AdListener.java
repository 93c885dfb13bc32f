// Stand-in for the Amazon ad listener: the callbacks AdLayout and InterstitialAd call on the main
// looper.
package com.amazon.device.ads;

public interface AdListener {
    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);

    void onAdExpanded(Ad ad);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdLoaded(Ad ad, AdProperties adProperties);
}
