/*
 * Builds the Uri objects the app opens for its outside links from string resources of the given
 * Context. The two market links are looked up by resource name at run time and yield null when
 * that resource is absent. The ranking and hiscore links fill a format pattern with a fixed base
 * address, an app code and the player's values, and the other links parse a string resource as is.
 */
package com.melmerel.twins;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.text.MessageFormat;

public class AppLinks 
{
	private final Context context;
	
	public AppLinks(Context context)
	{
		this.context = context;
	}

	public Uri getMarketMoreUri()
	{
		Uri uri = null;
		Resources resources = this.context.getResources();
		// getIdentifier returns 0 when no string of that name exists, so the method returns null
		// instead of throwing, and callers must check for null; when it exists, the package name
		// fills {0} of the pattern.
		int id = resources.getIdentifier("market_more_uri_mf", "string", this.context.getPackageName());
		String moreAppsUrl = id > 0 ? MessageFormat.format(this.context.getString(id), this.context.getPackageName()) : null;
		if (moreAppsUrl != null)
		{
			uri = Uri.parse(moreAppsUrl);
		}
		return uri;
	}
	
	public Uri getRankingUri(long userId)
	{
		// Numbers are passed as strings so MessageFormat inserts the bare digits; a long passed
		// directly would be formatted with the locale's grouping, e.g. 12345 as 12,345.
		return Uri.parse(MessageFormat.format(this.context.getString(R.string.ranking_uri_mf), "http://studio.example/", "twins_a", String.valueOf(userId)));
	}
	
	public Uri getHiscoreUri(long userId, int score)
	{
		return Uri.parse(MessageFormat.format(this.context.getString(R.string.hiscore_uri_mf), "http://studio.example/", "twins_a", String.valueOf(userId), String.valueOf(score)));
	}
	
	public Uri getMarketAppUri(String appKey)
	{
		Uri uri = null;
		Resources resources = this.context.getResources();
		// Same optional lookup as getMarketMoreUri, with appKey filling {0}; a missing resource
		// gives null.
		int id = resources.getIdentifier("market_app_uri_mf", "string", this.context.getPackageName());
		String marketUrl = id > 0 ? MessageFormat.format(this.context.getString(id), appKey) : null;
		if (marketUrl != null)
		{
			uri = Uri.parse(marketUrl);
		}
		return uri;
	}
	
	public Uri getHomepageUri()
	{
		return Uri.parse(this.context.getString(R.string.homepage_uri));
	}
	
	public Uri getFacebookUri()
	{
		return Uri.parse(this.context.getString(R.string.facebook_uri));
	}
	
	public Uri getGooglePlusUri()
	{
		return Uri.parse(this.context.getString(R.string.googleplus_uri));
	}
	
	public Uri getWebpageUri()
	{
		return Uri.parse(this.context.getString(R.string.webpage_uri));
	}
}
