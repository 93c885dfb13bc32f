/*
 * Runs once when the process starts. It fills the static name, version and market strings that
 * other screens read, then creates the shared analytics instance and its tracker. The tracking
 * methods rely on those static fields, so they work only after onCreate has set them.
 */
package com.melmerel.twins;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class App extends Application {
	public static final String TAG = App.class.getName();
	public static String appVersion;
	public static String appName;
	public static String marketName;

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	@Override
	public void onCreate() {
		appName = getString(R.string.app_name);
		appVersion = getVersionName();
		marketName = getString(R.string.market_name);
		Logger2.info(TAG, "onCreate "+appName+" "+appVersion+" "+marketName);

		analytics = GoogleAnalytics.getInstance(this);
		// Hits queued on the device are sent every 300 seconds, and dispatchAnalytics sends them
		// at once.
		analytics.setLocalDispatchPeriod(300);
		initTracker();
	}

	private void initTracker(){
		Logger2.info(TAG, "tracker init");
		tracker = analytics.newTracker("UA-XXXXXX-X");
		tracker.a(true);
		tracker.b(true);
	}

	private String getVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not found, the version shows as '?' wherever it is printed or
			// tracked.
			return "?";
		}
	}

	public void dispatchAnalytics(){
		Logger2.info(TAG, "tracker dispatch");
		analytics.dispatchLocalHits();
	}
	
	public void trackView(String path) {
		Logger2.info(TAG, "track view "+path);
		tracker.setScreenName(path);
		// Each screen view carries the version as custom dimension 1 and the market name as
		// dimension 2, so reports can be split by build.
		tracker.send(new HitBuilders.ScreenViewBuilder()
			.setCustomDimension(1, appVersion)
			.setCustomDimension(2, marketName)
			.build());
  	}

	public void trackEvent(final String category, final String action, final String label, final int value) {
		Logger2.info(TAG, "track event "+category+","+action+","+label+","+value);
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
  	}
	
}
