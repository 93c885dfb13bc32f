/*
 * Lets the player choose a game mode and a skill level for a match against the computer. Checking
 * a mode button calls showGameType, which caps the skill slider at the highest badge the player
 * holds for that mode and binds the play button. Play seats the human and "Android" in random
 * order and asks the activity to start the game. onFinishInflate must run before showGameType,
 * because it creates the skill listener that showGameType uses.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmerel.data.PlayerInfo;
import com.melmerel.data.UserProperties;
import com.melmerel.twins.ai.Achievement;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Player;

public class PlayComputerView extends LinearLayout {
	private MainActivity activity;
	private SkillSeekListener skillListener;
	
	/**
	 * Index 0 is empty so a skill of 1 to 4 indexes a name directly; slider progress 0 to 3 maps
	 * to skill = progress + 1.
	 */
	public static final String[] skillNames = { "", "Novice", "Adept", "Expert", "Champion" };
	
	public PlayComputerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		activity = (MainActivity) context;
	}
	
	private void updateSkillLabel() {
		SeekBar slider = (SeekBar)findViewById(R.id.button_game_skill);
		TextView label = (TextView)findViewById(R.id.text_game_skill);
		// For example, progress 2 gives skill 3, which is "Expert".
		int skill = 1 + slider.getProgress();
		label.setText(skillNames[skill]);
	}
	
	/**
	 * Returns the highest badge from 1 to 4 stored as "user.<achievement>.<n>", checking from 4
	 * down, so holding only badge 3 gives 3. With no badge, or an unknown mode, it returns 0.
	 */
	private int getAchievementLevel(GameMode gameType) {
		UserProperties prop = activity.getPlayerSession().getProperties();
		Achievement.AchievementType achievement = Achievement.forMode(gameType);
		if(achievement == null) {
			Logger2.errorMessage("PlayComputerView", "Error unknown AchievementType for gameType " + gameType);
			return 0;
		}
		boolean hasBadge1 = prop.hasEntry("user." + achievement.name() + ".1");
		boolean hasBadge2 = prop.hasEntry("user." + achievement.name() + ".2");
		boolean hasBadge3 = prop.hasEntry("user." + achievement.name() + ".3");
		boolean hasBadge4 = prop.hasEntry("user." + achievement.name() + ".4");
		if(hasBadge4)
			return 4;
		if(hasBadge3)
			return 3;
		if(hasBadge2)
			return 2;
		if(hasBadge1)
			return 1;
		return 0;
	}
	
	public void showGameType(final GameMode mode) {
		Logger2.info("PlayComputerView", "showGameType PlayComputerView " + mode);
		
        final PlayerInfo info = activity.getPlayerInfo();
        RadioButton gameTypePairs = (RadioButton)findViewById(R.id.button_gametype_pairs);
        RadioButton gameTypeSeq = (RadioButton)findViewById(R.id.button_gametype_sequence);
        RadioButton gameTypeSnap = (RadioButton)findViewById(R.id.button_gametype_snap);
        
        // Only buttons not yet checked are checked. setChecked fires GameTypeListener, which calls
        // this method again, and the guard ends that loop.
        if(mode == GameMode.PAIRS && !gameTypePairs.isChecked()) {
        	gameTypePairs.setChecked(true);
        } else if(mode == GameMode.SEQUENCE && !gameTypeSeq.isChecked()) {
        	gameTypeSeq.setChecked(true);
        } else if(mode == GameMode.SNAP && !gameTypeSnap.isChecked())
        	gameTypeSnap.setChecked(true);
        
        final SeekBar slider = (SeekBar)findViewById(R.id.button_game_skill);
        slider.setMax(skillNames.length - 2); // 'Novice' is at 0, 'Champion' is at 3
        int skill = getAchievementLevel(mode); // Novice=0, ...
        // The cap is set before the progress so the listener clamps it. The secondary progress
        // marks the cap, so a badge level of 2 allows up to "Expert".
        skillListener.setMaxSkill(skill);
        slider.setProgress(skill);
        slider.setSecondaryProgress(skill);
        updateSkillLabel();
        
        final Button playButton = (Button)findViewById(R.id.button_play);
        playButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
		        // The slider is read when play is pressed, so the final position is used.
		        int skill = 1 + slider.getProgress(); 
		        
				if(mode == null) return;
				Logger2.info("PlayComputerView", "Start " + mode + " with skill " + skill);
				
				Player player[] = new Player[2];
				// The human lands in seat 0 or seat 1 with equal chance. Both players start at
				// 1500, and the computer gets user id 0.
				if(Math.random() < 0.5) {
					player[0] = new Player(0, info.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, info.getUserId());
					player[1] = new Player(1, "Android", Player.PlayerType.COMPUTER, skill, 1500, 0L);
				} else {
					player[0] = new Player(0, "Android", Player.PlayerType.COMPUTER, skill, 1500, 0L);
					player[1] = new Player(1, info.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, info.getUserId());
				}
				activity.startGame(mode, player, App.appVersion);
			}
        });
    }
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		
		RadioButton gameTypePairs = (RadioButton)findViewById(R.id.button_gametype_pairs);
        RadioButton gameTypeSeq = (RadioButton)findViewById(R.id.button_gametype_sequence);
        RadioButton gameTypeSnap = (RadioButton)findViewById(R.id.button_gametype_snap);
		GameTypeListener listener = new GameTypeListener();
		gameTypePairs.setOnCheckedChangeListener(listener);
		gameTypeSeq.setOnCheckedChangeListener(listener);
		gameTypeSnap.setOnCheckedChangeListener(listener);
		
		final SeekBar slider = (SeekBar)findViewById(R.id.button_game_skill);
		skillListener = new SkillSeekListener();
		slider.setOnSeekBarChangeListener(skillListener);
	}
	
	/**
	 * The button's tag text picks the mode. An unchecked or untagged button loses its shading, and
	 * a checked one gets a translucent black background.
	 */
	public class GameTypeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Object tag = buttonView.getTag();
			if(!isChecked || tag == null) {
				buttonView.setBackgroundColor(Color.TRANSPARENT);
				return;
			}
			if(tag.toString().equals("PAIRS")) {
				showGameType(GameMode.PAIRS);
			} else if(tag.toString().equals("SEQUENCE")) {
				showGameType(GameMode.SEQUENCE);
			} else if(tag.toString().equals("SNAP")) {
				showGameType(GameMode.SNAP);
			}
			buttonView.setBackgroundColor(Color.argb(0x40, 0, 0, 0));
		}
	}
	
	public class SkillSeekListener implements SeekBar.OnSeekBarChangeListener {
		private int maxSkill;
		
		public void setMaxSkill(int value) {
			maxSkill = value;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Pulls the thumb back to the cap, which fires this callback again with the capped
			// value before the label is updated.
			if(progress > maxSkill) {
				seekBar.setProgress(maxSkill);
			}
			updateSkillLabel();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
