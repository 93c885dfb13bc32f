/*
 * Fixed catalogue of achievements, each a category from AchievementType paired with a numeric
 * level. forMode maps a GameMode to its AI category, and find maps a category and level to a
 * constant. Each constant then builds its description, progress line, resource-style key and user
 * key from its type and level at call time, so no per-constant strings are stored.
 */
package com.melmerel.twins.ai;

import java.text.MessageFormat;

public enum Achievement {

	/**
	 * Levels are not contiguous within every category: consecutive wins use 2, 3, 4, 5, 7 and 9,
	 * and best-beaten starts at 4, so find returns null for a pair such as CONSEC_WINS with 6.
	 */
	STAR_1(AchievementType.STAR, 1), STAR_2(AchievementType.STAR, 2), 
	STAR_3(AchievementType.STAR, 3), STAR_4(AchievementType.STAR, 4), STAR_5(AchievementType.STAR, 5), 
	STAR_6(AchievementType.STAR, 6), STAR_7(AchievementType.STAR, 7),
	
	CONSEC_WINS_2(AchievementType.CONSEC_WINS, 2), CONSEC_WINS_3(AchievementType.CONSEC_WINS, 3), 
	CONSEC_WINS_4(AchievementType.CONSEC_WINS, 4), CONSEC_WINS_5(AchievementType.CONSEC_WINS, 5), 
	CONSEC_WINS_7(AchievementType.CONSEC_WINS, 7), CONSEC_WINS_9(AchievementType.CONSEC_WINS, 9), 
	
	BEST_BEATEN_4(AchievementType.BEST_BEATEN, 4), BEST_BEATEN_5(AchievementType.BEST_BEATEN, 5), 
	BEST_BEATEN_6(AchievementType.BEST_BEATEN, 6), BEST_BEATEN_7(AchievementType.BEST_BEATEN, 7), 	
	
	AI_PAIRS_1(AchievementType.AI_PAIRS, 1), AI_PAIRS_2(AchievementType.AI_PAIRS, 2), 
	AI_PAIRS_3(AchievementType.AI_PAIRS, 3), AI_PAIRS_4(AchievementType.AI_PAIRS, 4), 
	AI_SEQUENCE_1(AchievementType.AI_SEQUENCE, 1), AI_SEQUENCE_2(AchievementType.AI_SEQUENCE, 2), 
	AI_SEQUENCE_3(AchievementType.AI_SEQUENCE, 3), AI_SEQUENCE_4(AchievementType.AI_SEQUENCE, 4),
	AI_SNAP_1(AchievementType.AI_SNAP, 1), AI_SNAP_2(AchievementType.AI_SNAP, 2), 
	AI_SNAP_3(AchievementType.AI_SNAP, 3), AI_SNAP_4(AchievementType.AI_SNAP, 4),
	;

	public enum AchievementType {
		/**
		 * SINGLE_PLR has a branch in getKey, but no constant carries it, so find with it always
		 * returns null.
		 */
		STAR, SINGLE_PLR, CONSEC_WINS, BEST_BEATEN, AI_PAIRS, AI_SEQUENCE, AI_SNAP
	};
	
	private AchievementType type;
	private int level;

	private Achievement(AchievementType type, int level) {
		this.type = type;
		this.level = level;
	}
	
	/**
	 * Any mode other than the three listed, including a null argument, maps to null.
	 */
	public static AchievementType forMode(GameMode mode){
		if(mode == GameMode.PAIRS){
			return AchievementType.AI_PAIRS;
		} else if(mode == GameMode.SEQUENCE){
			return AchievementType.AI_SEQUENCE;
		} else if(mode == GameMode.SNAP){
			return AchievementType.AI_SNAP;
		} else {
			return null;
		}
	}
	
	/**
	 * Scans values() in order and returns the first constant whose type and level both equal the
	 * arguments, or null when none does.
	 */
	public static Achievement find(AchievementType type, int level) {
		for (Achievement a : Achievement.values()) {
			if (a.type == type && a.level == level) {
				return a;
			}
		}
		return null;
	}

	public AchievementType getType() {
		return type;
	}
	
	/**
	 * The three AI categories label the value as a best score, and every other category uses the
	 * second wording; the value is inserted as given.
	 */
	public String formatProgress(String value){
		String msg;
		if(type == AchievementType.AI_PAIRS || 
				type == AchievementType.AI_SEQUENCE || 
				type == AchievementType.AI_SNAP ){
			msg = MessageFormat.format("Best Score Achieved: {0}", value);
		} else {
			msg = MessageFormat.format("Achieved Reached: {0}", value);
		}
		return msg;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Every constant's category has a branch here, so each constant gets a description; for
	 * example BEST_BEATEN_5 gives "Beaten a player rated at 5 stars".
	 */
	public String getDescription() {
		String msg = null;
		if(type == AchievementType.STAR){
			msg = MessageFormat.format("Reached {0} star online rating", level);
		} else if(type == AchievementType.CONSEC_WINS){
			msg = MessageFormat.format("Won {0} consecutive online matches", level);
		} else if(type == AchievementType.BEST_BEATEN){
			msg = MessageFormat.format("Beaten a player rated at {0} stars", level);
		} else if(type == AchievementType.AI_PAIRS){
			msg = MessageFormat.format("Won Pairs at skill {0}", level);
		} else if(type == AchievementType.AI_SEQUENCE){
			msg = MessageFormat.format("Won Sequence at skill {0}", level);
		} else if(type == AchievementType.AI_SNAP){
			msg = MessageFormat.format("Won Snap at skill {0}", level);
		}
		return msg;
	}
	
	/**
	 * Keys join a category prefix and the level, so STAR_3 yields "achieve_star3" and AI_SNAP_2
	 * yields "achieve_ai_snap2".
	 */
	public String getKey(){
		String key = "achieve_unknown";
		if(type == AchievementType.STAR){
			key = MessageFormat.format("achieve_star{0}", level);
		} else if(type == AchievementType.SINGLE_PLR){
			key = MessageFormat.format("achieve_single{0}", level);
		} else if(type == AchievementType.CONSEC_WINS){
			key = MessageFormat.format("achieve_consec{0}", level);
		} else if(type == AchievementType.BEST_BEATEN){
			key = MessageFormat.format("achieve_beaten{0}", level);
		} else if(type == AchievementType.AI_PAIRS){
			key = MessageFormat.format("achieve_ai_pairs{0}", level);
		} else if(type == AchievementType.AI_SEQUENCE){
			key = MessageFormat.format("achieve_ai_sequence{0}", level);
		} else if(type == AchievementType.AI_SNAP){
			key = MessageFormat.format("achieve_ai_snap{0}", level);
		}		
		return key;
	}
	
	/**
	 * Uses the enum name of the type, not the getKey prefix, so STAR_3 gives "user.STAR.3".
	 */
	public String getUserKey() {
		return "user." + getType().name() + "." + getLevel();
	}

}
