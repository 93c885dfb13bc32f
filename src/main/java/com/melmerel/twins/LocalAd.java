/*
 * Holds a fixed table of image ads for other apps, each naming a package and an activity, and
 * picks one at random for the banner's local view. filterAvailable narrows the pick to packages
 * listed in a comma-separated filter. The narrowed list is static and shared by every caller.
 */
package com.melmerel.twins;

import java.util.ArrayList;
import java.util.List;

public class LocalAd {
    private static final LocalAd[] LOCAL_ADS = {
        new LocalAd(R.drawable.ad_blocks, "com.melmerel.blocks", "com.melmerel.blocks.MainActivity"),
        new LocalAd(R.drawable.ad_bunny, "com.melmerel.bunny", "com.melmerel.bunny.MainActivity"),
        new LocalAd(R.drawable.ad_daylight, "com.melmerel.daylight", "com.melmerel.daylight.MainActivity"),
        new LocalAd(R.drawable.ad_othello, "com.melmerel.othello", "com.melmerel.othello.MainActivity"),
        new LocalAd(R.drawable.ad_ghostmunch, "com.melmerel.ghostmunch", "com.melmerel.ghostmunch.MainActivity"),
        new LocalAd(R.drawable.ad_quiz, "com.melmerel.quiz", "com.melmerel.quiz.MainActivity"),
        new LocalAd(R.drawable.ad_snooker, "com.melmerel.snooker", "com.melmerel.snooker.MainActivity"),
        new LocalAd(R.drawable.ad_tiltsquish, "com.melmerel.tiltsquish", "com.melmerel.tiltsquish.MainActivity"),
        new LocalAd(R.drawable.ad_word, "com.melmerel.word", "com.melmerel.word.MainActivity"),
        new LocalAd(R.drawable.ad_yahtzee, "com.melmerel.yahtzee", "com.melmerel.yahtzee.MainActivity")
    };

    /**
     * Empty until filterAvailable runs with a non-null filter.
     */
    private static List<LocalAd> availableAds = new ArrayList<LocalAd>();

    private int imageRes;
    private String packageName;
    private String activityName;

    private LocalAd(int imageRes, String packageName, String activityName) {
        this.imageRes = imageRes;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    /**
     * A uniform pick from the filtered list. If filtering never ran or left the list empty, the
     * full table is used instead, so a filter matching no packages still yields one of the ten
     * ads.
     */
    public static LocalAd pickRandom() {
        if (availableAds.size() > 0) {
            return availableAds.get((int)(Math.random() * availableAds.size()));
        }
        return LOCAL_ADS[(int)(Math.random() * LOCAL_ADS.length)];
    }

    /**
     * A null filter leaves the previous list in place. Matching is exact string equality, so a
     * space after a comma prevents a match. A package listed twice is added twice, doubling its
     * chance in pickRandom.
     */
    public static void filterAvailable(String filter) {
        if (filter != null) {
            Logger2.info("AdLocal", "Filtering local ads...");
            availableAds.clear();
            String[] packs = filter.split(",");
            for (String pack : packs) {
                for (LocalAd ad : LOCAL_ADS) {
                    if (pack.equals(ad.getPackageName())) {
                        availableAds.add(ad);
                        Logger2.info("AdLocal", "Local ad " + ad.getPackageName() + " is available");
                        break;
                    }
                }
            }
            Logger2.info("AdLocal", "There are " + availableAds.size() + " local ads available");
        }
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
