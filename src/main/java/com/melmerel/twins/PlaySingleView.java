/*
 * Drives the single-player setup screen, where three radio buttons choose a game mode and a play
 * button starts a one-player game in it. A shared GameTypeListener reads the tag of a newly
 * checked button and calls showGameType, which syncs the radio selection and rebinds the play
 * button to that mode. Play has no handler until showGameType has run at least once.
 */
package com.melmerel.twins;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.melmerel.data.PlayerInfo;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Player;

public class PlaySingleView extends LinearLayout {

	private MainActivity activity;
	
	public PlaySingleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (MainActivity) context;
	}

	public class GameTypeListener implements CompoundButton.OnCheckedChangeListener {
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Object tag = buttonView.getTag();
			// Unchecking, or a button with no tag, clears the background; a tag other than the
			// three known texts is still shaded but changes no mode.
			if ((isChecked) && (tag != null)){
				if (tag.toString().equals("PAIRS")){
					showGameType(GameMode.PAIRS);
				} else if (tag.toString().equals("SEQUENCE")){
					showGameType(GameMode.SEQUENCE);
				} else if (tag.toString().equals("SNAP")){
					showGameType(GameMode.SNAP);
				} 
				
				// Black at alpha 64 of 255, about a quarter opacity, shades the selected button.
				buttonView.setBackgroundColor(Color.argb(64, 0, 0, 0));
				
			} else {
				buttonView.setBackgroundColor(Color.TRANSPARENT);
			}
			
		}

	}
	
	public void showGameType(final GameMode mode) {
		Logger2.info("PlaySingleView", "showGameType PlaySingleView " + mode);

		final PlayerInfo playerInfo = activity.getPlayerInfo();
		   
		RadioButton cbPairs = (RadioButton) findViewById(R.id.button_gametype_pairs);
        RadioButton cbSequence = (RadioButton) findViewById(R.id.button_gametype_sequence);
        RadioButton cbSnap = (RadioButton) findViewById(R.id.button_gametype_snap);
        
        // The isChecked guard stops recursion: setChecked fires the listener, which calls
        // showGameType again, finds the button already checked and skips this branch.
        if ((mode == GameMode.PAIRS) && (!cbPairs.isChecked())){
        	cbPairs.setChecked(true);
        } else if ((mode == GameMode.SEQUENCE) && (!cbSequence.isChecked())){
        	cbSequence.setChecked(true);
        } else if ((mode == GameMode.SNAP) && (!cbSnap.isChecked())){
        	cbSnap.setChecked(true);
        }

        Button btn = (Button) findViewById(R.id.button_play);
        // A fresh listener replaces the old one on each call, so Play always starts the most
        // recently shown mode.
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mode != null) {
					Logger2.info("PlaySingleView", "Start single player " + mode);
					// Start a single player game
					Player[] players = new Player[1];
					// One local human player built from the stored profile name and user id.
					players[0] = new Player(0, playerInfo.getName(), Player.PlayerType.HUMAN_LOCAL, 
							0, 1500, playerInfo.getUserId());
					activity.startGame(mode, players, App.appVersion);
				}
			}
        });
		
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	    RadioButton pairsButton = (RadioButton) findViewById(R.id.button_gametype_pairs);
	    RadioButton sequenceButton = (RadioButton) findViewById(R.id.button_gametype_sequence);
	    RadioButton snapButton = (RadioButton) findViewById(R.id.button_gametype_snap);

	    // One listener instance serves all three buttons and tells them apart by tag.
	    GameTypeListener listener = new GameTypeListener(); 
	    pairsButton.setOnCheckedChangeListener(listener);
	    sequenceButton.setOnCheckedChangeListener(listener);
	    snapButton.setOnCheckedChangeListener(listener);
	    
	}
	
}
