// Stand-in for the Amazon properties of a loaded ad, given to onAdLoaded: names the kind of ad.
package com.amazon.device.ads;

public class AdProperties {
    private final String adType;

    public AdProperties(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }
}
