/*
 * Keeps the player's stats, ratings and achievements in a UserProperties store mirrored in the
 * "userProperties" shared preferences. The constructor loads the store; the record and unlock
 * methods update counts and ratings and unlock achievements, showing a dialog for each new one;
 * saveProperties writes everything back and drops keys no longer present. saveTemporaryState
 * stores "temp.*" results as if the coming game were lost, recoverPrematureQuit applies them on a
 * later run when all three are present, and clearTemporaryState discards them.
 */
package com.melmerel.twins;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmerel.data.EloRating;
import com.melmerel.data.UserProperties;
import com.melmerel.twins.ai.Achievement;
import com.melmerel.twins.ai.GameMode;
import com.melmerel.twins.ai.Ratings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UserPropertiesLifecycle {

	private MainActivity activity;
	private UserProperties properties;
    /**
     * Unlock entries store the day in year-month-day form.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    public UserPropertiesLifecycle(MainActivity activity) {
		this.activity = activity;
		this.properties = new UserProperties();
		loadStoredProperties();
	}
	
	/**
	 * Retrieve the locally stored user properties 
	 */
	private void loadStoredProperties() {
		// Cleared first, so a reload does not keep entries that are no longer in preferences.
		properties.clear();
        SharedPreferences preferences = activity.getSharedPreferences("userProperties", Context.MODE_PRIVATE);
        Map<String, ?> entries = preferences.getAll();
        for (String key : entries.keySet()){
            // Every value is read as a string, the only form saveProperties writes.
            properties.parseAndPut(key, preferences.getString(key, null));
        }
	}
	
	/**
	 * Update the user properties to reflect a new game result
	 * @param playerScore The user score
	 * @param opponentScore The opponent score
	 * @param opponentSkill The opponent's skill, which finds the best-beaten achievement
	 * @param userRating The user rating
	 * @param opponentRating The opponent rating
	 * @return outcome. 0 - loss, 1 - draw, 2 - wins
	 */
	public int recordGameResult(int playerScore, int opponentScore, int localSkill, int opponentSkill, int userRating, int opponentRating, long opponentUserId) {
		// Counters start at 0 for a player with no stored entries.
		int played = properties.getInt("user.pld", 0);
		int won = properties.getInt("user.won",0);
		int draw = properties.getInt("user.drawn",0);
		int consecWins = properties.getInt("user.wonconsec",0);

        played ++;
		int outcome;

        // Outcome codes are 2 for a win, 1 for a draw and 0 for a loss. Any result other than a
        // win resets the streak, and a loss only adds to games played.
        if (playerScore>opponentScore) {
			outcome=2;	
            won++;
            consecWins++;
		} else if (playerScore==opponentScore) {
			outcome=1;	
            draw++;
            consecWins=0;
		} else {
            outcome=0;
            consecWins=0;
        }

        // The Elo result from both ratings and the outcome is stored as the main rating. The
        // provisional-penalty value derived from it, with the games-played count, sets the star
        // tier.
        EloRating eloRating = new EloRating(userRating,opponentRating,32);
        int newMainRating = eloRating.computeNewRating(outcome);
		int newModRating = Ratings.applyProvisionalPenalty(played, newMainRating);
		int newTier = Ratings.tierFromRating(newModRating);


        Logger2.info("UserPropertiesLifecycle", "GAME RESULT: outcome=" + outcome + " ratings=" + userRating + "," + opponentRating + " newRating=" + newMainRating);
		Date date = new Date();
        properties.putEntry("user.pld",  String.valueOf(played), date, false);
		properties.putEntry("user.won",  String.valueOf(won), date, false);
		properties.putEntry("user.drawn",  String.valueOf(draw), date, false);
		properties.putEntry("user.wonconsec", String.valueOf(consecWins), date, false);
		properties.putEntry("user.rating",  String.valueOf(newMainRating), date, false);
		properties.putEntry("user.ratingmod",  String.valueOf(newModRating), date, false);
		properties.putEntry("user.stars",  String.valueOf(newTier), date, false);

		properties.putEntry("user.lastoutcome",  String.valueOf(outcome), date, true);
		properties.putEntry("user.lastoppid",  String.valueOf(opponentUserId), date, true);

		Achievement achievement;

        // Add / Update Stars
		if (outcome >= 1) {
			achievement = Achievement.find(Achievement.AchievementType.STAR, newTier);
            if (achievement != null) {
                String key = achievement.getUserKey();
                if (!properties.hasEntry(key)) {
                    properties.putEntry(key, dateFormat.format(date), date, false);
                    Dialogs.showAchievementDialog(activity, achievement, true, null);
                }
            }
        }


		// Best beaten achievement
		if (outcome == 2) {
			// Chosen by the opponent's skill; nothing happens when Achievement.find has no entry
			// for that skill.
			achievement = Achievement.find(Achievement.AchievementType.BEST_BEATEN, opponentSkill);
            if (achievement != null) {
                String key = achievement.getUserKey();
                if (!properties.hasEntry(key)) {
                    properties.putEntry(key, dateFormat.format(date), date, false);
                    Dialogs.showAchievementDialog(activity, achievement, true, null);
                }
            }
        }


		// Update consecutive wins
		if (outcome == 2) {
			// The streak length picks the entry, so a third straight win looks up CONSEC_WINS for
			// 3.
			achievement = Achievement.find(Achievement.AchievementType.CONSEC_WINS, consecWins);
            if (achievement != null) {
                String key = achievement.getUserKey();
                if (!properties.hasEntry(key)) {
                    properties.putEntry(key, dateFormat.format(date), date, false);
                    Dialogs.showAchievementDialog(activity, achievement, true, null);
                }
            }
		}

        return outcome;
	}
	


	/**
	 * Update the user properties to reflect a game result against an external opponent
	 * @param gameMode The game mode
	 * @param playerScore The user score
	 * @param opponentScore The opponent score
	 * @param opponentSkill The opponent's skill, which finds the achievement
	 * @return outcome. 0 - loss, 1 - draw, 2 - wins
	 */
	public int recordOpponentResult(GameMode gameMode, int playerScore, int opponentScore, int opponentSkill) {
		int outcome;
		// Looked up before the scores are compared but used only on a win.
		Achievement achievement = Achievement.find(Achievement.forMode(gameMode), opponentSkill);
        if (playerScore>opponentScore) {
			outcome=2;
			Date date = new Date();
            if (achievement != null) {
                String key = achievement.getUserKey();
                // The value under this key is a best score rather than a date, and 0 when absent.
                int currentAggregate = properties.getInt(key, 0);
                // only update if this game's score is higher
                if (playerScore > currentAggregate) {
                    properties.putEntry(key, String.valueOf(playerScore), date, false);
                }
                // Unlock achievement if not previously achieved!
                if (currentAggregate == 0 && achievement != null) {
                    Dialogs.showAchievementDialog(activity, achievement, true, null);
                }
            }
			// A win here sets the last outcome to -1 and the opponent id to 0, unlike
			// recordGameResult, which stores the real values.
			properties.putEntry("user.lastoutcome",  "-1", date, true);
			properties.putEntry("user.lastoppid",  "0", date, true);
		} else if (playerScore==opponentScore) {
			outcome=1;	
		} else {
			outcome=0;
		}
		
		return outcome;
	}


    
    /**
	 * @return The user properties
	 */
	public UserProperties getProperties() {
		return properties;
	}

	public String describeAchievement(Achievement achievement) {
        String key = achievement.getUserKey();
        // Returns null when the achievement was never recorded; otherwise the stored date or best
        // score is formatted.
        String value = properties.getValue(key);
        if (value != null) {
            return achievement.formatProgress(value);
        } else {
            return null;
        }

    }

    public void setProperty(String key, String value) {
        // Uses parseAndMerge, whereas loadStoredProperties uses parseAndPut.
        properties.parseAndMerge(key, value);
    }


	/**
	 * Unlock single player achievements - no validation
	 * @param score not used
	 * @param level highest achievement level to unlock
	 * @return true if any achievement was newly unlocked
	 */
	public boolean unlockSinglePlayerAchievements(int score, int level) {
		// Checks levels 1 to level, and nothing happens when level is below 1. Example:
		// level 3 unlocks any of levels 1, 2 and 3 not yet held.
		boolean unlockedAny = false;
		for (int i = 1; i <= level; i++) {

			// Each missing level is unlocked with today's date and its own dialog, so one call can
			// show several dialogs.
			Achievement achievement = Achievement.find(Achievement.AchievementType.SINGLE_PLR, i);
            if (achievement != null) {

				// Achievement not unlocked yet!
				Date date = new Date();
                String key = achievement.getUserKey();
                if (!properties.hasEntry(key)) {
                    properties.putEntry(key, dateFormat.format(date), date, false);
                    Dialogs.showAchievementDialog(activity, achievement, true, null);
                    unlockedAny = true;
                }
			}
		}

		return unlockedAny;
	}


    public int getPropertyCount() {
        return properties.size();
    }


    public void saveTemporaryState(int userRating, int opponentRating) {
        // Counts the game in progress as already played.
        int played = properties.getInt("user.pld",0)+1;
        // compute for a loss
        EloRating eloRating = new EloRating(userRating,opponentRating,32);
        // Outcome 0 makes the stored rating and tier the result of a loss, so a quit game is later
        // counted as a loss.
        int newMainRating = eloRating.computeNewRating(0);
        int newModRating = Ratings.applyProvisionalPenalty(played, newMainRating);
        int newTier = Ratings.tierFromRating(newModRating);

        Date date = new Date();
        // These entries are written out by saveProperties like any other until clearTemporaryState
        // removes them.
        properties.putEntry("temp.pld",  String.valueOf(played), date,true);
        properties.putEntry("temp.rating",  String.valueOf(newMainRating), date,true);
        properties.putEntry("temp.stars",  String.valueOf(newTier), date,true);
    }

	public void saveProperties() {
        SharedPreferences preferences = activity.getSharedPreferences("userProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Every in-memory entry, including temp.* ones, is written in its serialized form.
        for (int i = 0; i < properties.size(); i++) {
            UserProperties.Entry entry = properties.getEntry(i);
            editor.putString(entry.getKey(), entry.serialize());
        }
        // Keys still in preferences but no longer in memory are removed, so removeEntry deletions
        // reach storage.
        for (String key : preferences.getAll().keySet()) {
            if (properties.getValue(key)==null) {
                editor.remove(key);
            }
        }
        // commit writes synchronously and blocks until the write completes.
        editor.commit();
	}

    public void markAllSaved() {
        properties.markAllSaved();
    }

    public void clearTemporaryState() {
        properties.removeEntry("temp.pld");
        properties.removeEntry("temp.rating");
        properties.removeEntry("temp.stars");
    }
	public boolean recoverPrematureQuit() {
        UserProperties.Entry pldTemp = properties.findEntry("temp.pld");
        UserProperties.Entry ratingTemp = properties.findEntry("temp.rating");
        UserProperties.Entry starsTemp =properties.findEntry("temp.stars");

		// All three entries are required; a partial set is ignored and left in place.
		if (pldTemp!=null && ratingTemp!=null && starsTemp!=null) {
			Logger2.info("UserPropertiesLifecycle", "Detected Previous Premature Quit");
			// Applies the loss: games played, rating and stars come from the temp entries with
			// their saved dates, and the streak resets to 0. Wins, draws and user.ratingmod are
			// left unchanged.
			properties.putEntry("user.pld",  pldTemp.getValue(), pldTemp.getDate(), false);
			properties.putEntry("user.rating",  ratingTemp.getValue(), ratingTemp.getDate(), false);
			properties.putEntry("user.stars", starsTemp.getValue(), starsTemp.getDate(), false);
			properties.putEntry("user.wonconsec", "0", pldTemp.getDate(), false);
			properties.removeEntry("temp.pld");
			properties.removeEntry("temp.rating");
			properties.removeEntry("temp.stars");
            // Saved at once, so the same quit is not applied again on a later run.
            saveProperties();
			return true;
		}
		return false;
	}


    public List<Achievement> getUnlockedAchievements() {
        List<Achievement> list = new ArrayList<Achievement>();
        // The list follows the order of Achievement.values().
        for (Achievement achievement : Achievement.values()) {
            String key = achievement.getUserKey();
            if (properties.hasEntry(key)) {
                list.add(achievement);
            }
        }
        return list;

    }

    public Properties toProperties() {
        return properties.toProperties();
    }
}
