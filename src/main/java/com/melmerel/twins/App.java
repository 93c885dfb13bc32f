package com.melmerel.twins;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds app-wide static state: name, version, market name and the analytics objects. All are null
 * until onCreate runs.
 */
public class App extends Application {
	public static final String TAG = App.class.getName();
	public static String appVersion;
	public static String appName;
	public static String marketName;

	public static com.google.android.gms.analytics.c analytics;
	public static com.google.android.gms.analytics.g tracker;

	@Override
	public void onCreate() {
		appName = getString(R.string.app_name);
		// Falls back to "?" when this package's own info cannot be found.
		appVersion = getVersionName();
		marketName = getString(R.string.market_name);
		Logger2.info(TAG, "onCreate "+appName+" "+appVersion+" "+marketName);

		analytics = com.google.android.gms.analytics.c.a(this);
		analytics.a(300);
		initTracker();
	}

	private void initTracker(){
		Logger2.info(TAG, "tracker init");
		tracker = analytics.a("UA-XXXXXX-X");
		tracker.a(true);
		tracker.b(true);
	}

	private String getVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "?";
		}
	}

	/**
	 * analytics and tracker are set only in onCreate, so these calls rely on it having run.
	 */
	public void dispatchAnalytics(){
		Logger2.info(TAG, "tracker dispatch");
		analytics.f();
	}
	
	public void trackView(String path) {
		Logger2.info(TAG, "track view "+path);
		tracker.a(path);
		tracker.a(new com.google.android.gms.analytics.d.d_2()
			.a(1, appVersion)	//Custom dimension 1
			.a(2, marketName)	//Custom dimension 2
			.a());
  	}

	/**
	 * Passes category, action, label and value to one tracker call, and logs them first.
	 */
	public void trackEvent(final String category, final String action, final String label, final int value) {
		Logger2.info(TAG, "track event "+category+","+action+","+label+","+value);
		tracker.a(new com.google.android.gms.analytics.d.a_2()
				.a(category)
				.b(action)
				.c(label)
				.a(value)
				.a());
  	}
	
}
