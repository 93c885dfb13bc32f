// Stand-in for the Amazon properties of a loaded ad, given to onAdLoaded (the app reads nothing from it).
package com.amazon.device.ads;

public class AdProperties {
}
