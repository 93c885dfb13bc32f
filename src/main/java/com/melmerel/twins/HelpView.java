/*
 * Fills the help page once its children exist. It lists the recent changes with a mark on each
 * entry, loads the help document into the web view and connects the buttons to the activity's link
 * and navigation methods. The link targets come from the activity's AppLinks. The text uses App's
 * static fields, which must already be set.
 */
package com.melmerel.twins;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpView extends LinearLayout 
{
	private MainActivity activity;
    private final Pattern versionPattern;
    
	public HelpView(Context context, AttributeSet atts) 
	{
		super(context, atts);
		// Matches an optional v or V, captures digits and dots, then requires a colon; for example
		// 'v1.4: new boards' captures '1.4'.
		versionPattern = Pattern.compile("[v|V]?([\\d\\.]+):.*");
		activity = (MainActivity) context;
	}
	
    @Override
    public void onFinishInflate() 
    {
    	super.onFinishInflate();	//mandatory
    	final AppLinks links = activity.getUrlBuilder();

		TextView recentChanges = (TextView) findViewById(R.id.helpRecentChanges);
      	if (recentChanges!=null && !TextUtils.isEmpty(activity.getRecentChanges())) {
      		recentChanges.setText(null);	//resets HTML so it can be re-evaluated
      		recentChanges.append(Html.fromHtml("<b>Recent Changes:</b>"));
      		// Entries are separated by '|' and each one goes on its own line.
      		String[] changes = activity.getRecentChanges().split("\\|");
      		for (String change : changes) {
      			recentChanges.append("\n");
	      		Matcher m = versionPattern.matcher(change);
	      		if (m.matches()) {
	      			String version = m.group(1);
	      			// The mark compares plain strings against App.appVersion. With 1.3 installed,
	      			// '1.2' sorts below it and gets a tick, while '1.4' sorts above it and gets a
	      			// cross. Entries without a version prefix get no mark.
	      			recentChanges.append(version.compareTo(App.appVersion)<=0? "\u2713 " : "\u2717 ");	//cross for versions newer than this one
	      		}
	      		recentChanges.append(change);
      		}
      		recentChanges.setVisibility(VISIBLE);
		}
		
        WebView webView = (WebView) findViewById(R.id.helpWebView);
        webView.loadUrl(activity.getResources().getString(R.string.help_file));
         
       	((Button) findViewById(R.id.buttonShowWebPage)).setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/webpage", links.getWebpageUri());
    		}
    	});
     	
    	Button thisAppButton = (Button) findViewById(R.id.buttonShowThisApp);
    	// When the link builder has no market URI for this package, both the app button and the
    	// rating area are hidden; the listener below is still attached but cannot be tapped.
    	if (links.getMarketAppUri(activity.getPackageName())==null) {		//no app link
    		thisAppButton.setVisibility(View.GONE);
        	findViewById(R.id.helpRating).setVisibility(View.GONE);
    	}
    	
		thisAppButton.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			activity.openUri("/marketapp-"+activity.getPackageName(), links.getMarketAppUri(activity.getPackageName()));
    		}
    	});
		
		TextView aboutText = (TextView) findViewById(R.id.helpCopyright);
	  	aboutText.setText( App.appName+" v"+ App.appVersion+"-"+ App.marketName+"\n\u00A91999-2011 Example Games Co");
	  	
	  	// The debug view only opens the debug dialog when tapped.
	  	TextView debugText = (TextView) findViewById(R.id.helpDebug);
		debugText.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  Dialogs.showDebugDialog(activity);
	          }
		});

		Button back_button = (Button) findViewById(R.id.button_back);
		back_button.setOnClickListener(new OnClickListener(){
      		@Override
      		public void onClick(View v) {
      			activity.showIntro();
      		}      			
      	});
    }
}
