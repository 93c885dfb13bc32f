// Stand-in for the Amazon ad targeting options: the app passes a default, empty set.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
