/*
 * Builds the profile screen: player name, play statistics, a star-rating image and a grid of
 * unlocked-achievement images that each open a dialog. onFinishInflate builds it all once from the
 * player session, while updatePlayerName can be called again after the name changes.
 */
package com.melmerel.twins;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melmerel.data.PlayerInfo;
import com.melmerel.data.UserProperties;
import com.melmerel.twins.ai.Achievement;

import java.text.MessageFormat;

public class ProfileView extends LinearLayout {

	private MainActivity activity;
	
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (MainActivity) context;
	}

	private void showAchievement(Achievement achieve) {
		// The session supplies the hint text; the dialog is opened with its boolean flag set to
		// false.
		String hint = activity.getPlayerSession().describeAchievement(achieve);
		
		Dialogs.showAchievementDialog(activity, achieve, false, hint);
		
	}
	
	public void updatePlayerName() {
		// Show the player name
		PlayerInfo playerInfo = activity.getPlayerInfo();
        TextView txt = (TextView) findViewById(R.id.text_player_name);
        txt.setText(playerInfo.getName());
	}
	
	public void onFinishInflate() {
		super.onFinishInflate();
		Logger2.info("ProfileView", "init ProfileView");
		// May be null, in which case the stats and star sections are skipped entirely.
		UserProperties props = activity.getPlayerSession().getProperties();

		updatePlayerName();
        
        Button btn = (Button) findViewById(R.id.button_edit_name);
 		btn.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				Dialogs.showNameDialog(activity);
 			}
 			});
        
        btn = (Button) findViewById(R.id.button_back);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro();
			}        	
        });
        
        if (props != null) {
            // Stats
            TextView txt = (TextView) findViewById(R.id.profile_stats);
    		// Absent counters show as 0.
    		String stats = "Played " + props.getInt("user.pld", 0) +
    		"\nWon " + props.getInt("user.won", 0) +
    		"  Drawn " + props.getInt("user.drawn", 0);
    		txt.setText(stats);
    		
    		// Stars
    		int stars = props.getInt("user.stars", 0);
    		// For example, 3 stars yields the resource name achieve_star3.
    		String starImage = MessageFormat.format("achieve_star{0}", Integer.valueOf(stars));
            int resourceId = getResources().getIdentifier(starImage, "drawable", activity.getPackageName());
            // getIdentifier returns 0 when no drawable has that name; the rating label and image
            // are then left as the layout defines them.
            if (resourceId > 0) {
    			txt = (TextView) findViewById(R.id.profile_stars_text);
    			txt.setText("Current\nRating");
                ImageView img = (ImageView) findViewById(R.id.profile_stars);
                img.setImageResource(resourceId);
            }
        }
        
        // Achievements, six per table row
		int cntr = 0;
		int rows = 0;
        TableLayout table = (TableLayout) findViewById(R.id.achieve_table);
        TableRow row = null;
		for (final Achievement achieve : activity.getPlayerSession().getUnlockedAchievements()){  
			int resourceId = getResources().getIdentifier(achieve.getKey(), "drawable", activity.getPackageName());
			if (resourceId > 0) {
				ImageView img = new ImageView(activity); 
				img.setImageResource(resourceId);
				img.setPadding(3, 3, 3, 0);
				img.setClickable(true);
				img.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						showAchievement(achieve);
					}
				});
				
				cntr++;
				// A new row is added when the count passes the capacity of existing rows: image 1
				// gives 1 > 0 and creates row one, images 2 to 6 fit, and image 7 gives 7 > 6 and
				// starts row two.
				if (cntr > rows * 6) {
			        row = new TableRow(activity);
			        table.addView(row);
			        rows++;
				}
				
				// The first counted image always creates a row, so this holds for every image
				// added.
				if (row != null) {
					row.addView(img);
				}
			} else {
				// Achievements without an image are skipped without advancing the counter, so they
				// leave no gap in the grid.
				Logger2.info("ProfileView", "Missing achievement image " + achieve.getKey());
			}
		}
        
		
	}

}
