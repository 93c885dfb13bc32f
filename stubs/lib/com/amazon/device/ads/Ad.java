// Stand-in for the Amazon ad handle passed to listeners: the banner (AdLayout) or the interstitial.
package com.amazon.device.ads;

public interface Ad {
    boolean isLoading();
}
