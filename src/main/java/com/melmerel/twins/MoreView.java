/*
 * Connects the buttons and the logo view of the links page once inflation is done. The hiscore and
 * ranking links are built from the player's user id, and the more-apps button is hidden when the
 * link builder offers no URI for it. Every handler passes a short path together with the URI, and
 * the back button returns to the intro screen.
 */
package com.melmerel.twins;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melmerel.data.PlayerInfo;

/**
 * A page of external links. Each button opens an AppLinks URI through activity.openUri.
 */
public class MoreView extends LinearLayout
{
	private MainActivity activity;
    
	public MoreView(Context context, AttributeSet atts) 
	{
		super(context, atts);
		activity = (MainActivity) context;
	}
	
    @Override
    public void onFinishInflate() 
    {
    	super.onFinishInflate();	//mandatory
     	// Both objects are read once here and captured by the listeners, while each URI is fetched
     	// only when its button is clicked.
     	final AppLinks links = activity.getUrlBuilder();
     	final PlayerInfo playerInfo = activity.getPlayerInfo();
    	
    	// The first argument of each openUri call is a short path naming the link, and each button
    	// uses a different one.
    	findViewById(R.id.view_melmerel).setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/homepage", links.getHomepageUri());
    		}
    	});
    	
    	Button button_web = (Button) findViewById(R.id.button_view_web);
    	button_web.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/webpage", links.getWebpageUri());
    		}
    	});

    	Button button_high = (Button) findViewById(R.id.button_web_highs);
       	button_high.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// The user id is read at click time, so a change made after inflation is picked
    			// up.
    			activity.openUri("/webscores", links.getHiscoreUri(playerInfo.getUserId(), 0));
    		}
    	});
     	
    	Button button_ratings = (Button) findViewById(R.id.button_web_rankings);
       	button_ratings.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/webrankings", links.getRankingUri(playerInfo.getUserId()));
    		}
    	});

		((Button) findViewById(R.id.button_facebook)).setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/facebook", links.getFacebookUri());
    		}
    	});

		((Button) findViewById(R.id.button_googleplus)).setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/googleplus", links.getGooglePlusUri());
    		}
    	});

    	Button button_market = (Button) findViewById(R.id.button_more_apps);
    	// Without a more-apps URI the button is hidden, so its listener cannot fire.
    	if (links.getMarketMoreUri()==null) {
    		button_market.setVisibility(View.GONE);
    	}
    	button_market.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/marketapps", links.getMarketMoreUri());
    		}
    	});
    	
		// Back returns through activity.showIntro rather than closing the activity.
		Button back_button = (Button) findViewById(R.id.button_back);
		back_button.setOnClickListener(new OnClickListener(){
		    		@Override
		    		public void onClick(View v) {
		    			activity.showIntro();
		    		}      			
		    	});
		}
}
