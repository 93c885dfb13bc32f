package com.melmerel.twins;

import android.content.Context;

import com.melmerel.data.HiScoreFileReader;
import com.melmerel.data.HiScoreLoader;
import com.melmerel.data.HiScoreTable;
import com.melmerel.data.HiScoreWriter;
import com.melmerel.data.PlayerInfo;
import com.melmerel.data.PropertiesLoader;
import com.melmerel.data.PropertiesSubmitter;
import com.melmerel.data.ScoreListener;
import com.melmerel.data.ScoreSubmitter;
import com.melmerel.data.StatusListener;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Owns the ten hi-score tables. Personal bests are read from local per-type files; all other
 * tables are loaded from the score server.
 */
public class HiScoreHandler {
    /**
     * Game type codes. Each value is also the suffix of the local score file name built by
     * typeKey, so renumbering one orphans scores already saved under the old number.
     */
    public static int PAIRS = 0;
    public static int PAIRS_VS_ANDROID = 1;
    public static int SEQUENCE = 2;
    public static int SEQUENCE_VS_ANDROID = 3;
    public static int SNAP = 4;
    public static int SNAP_VS_ANDROID = 5;

	private HiScoreTable[] scores;
	
	private MainActivity activity;
	private long lastPropertiesLoad=0;
	
	public HiScoreHandler(MainActivity activity){
		this.activity = activity;
		// The index layout is fixed: three tables per game (personal best, recent best, recent
		// best versus Android) for Pairs, Sequence and Snap, then the ranked table at 9. loadScore
		// and applyProperties depend on these positions.
		scores = new HiScoreTable[10];
        scores[0] = HiScoreTable.createForType("Your best Pairs Time Trial", "twins_a", App.appVersion, PAIRS);
		scores[1] = HiScoreTable.createForTypeAndRecentDays("Recent best Pairs Time Trial", "twins_a", App.appVersion,30, PAIRS);
        scores[2] = HiScoreTable.createForTypeAndRecentDays("Recent best Pairs v Android", "twins_a", App.appVersion,30, PAIRS_VS_ANDROID);

        scores[3] = HiScoreTable.createForType("Your best Sequence Time Trial", "twins_a", App.appVersion, SEQUENCE);
        scores[4] = HiScoreTable.createForTypeAndRecentDays("Recent best Sequence Time Trial", "twins_a", App.appVersion,30, SEQUENCE);
        scores[5] = HiScoreTable.createForTypeAndRecentDays("Recent best Sequence v Android", "twins_a", App.appVersion,30, SEQUENCE_VS_ANDROID);

        scores[6] = HiScoreTable.createForType("Your best Snap Time Trial", "twins_a", App.appVersion, SNAP);
        scores[7] = HiScoreTable.createForTypeAndRecentDays("Recent best Snap Time Trial", "twins_a", App.appVersion,30, SNAP);
        scores[8] = HiScoreTable.createForTypeAndRecentDays("Recent best Snap v Android", "twins_a", App.appVersion,30, SNAP_VS_ANDROID);

		// Its game name is not "twins_a", so the onMessage handler in saveScore never flags this
		// table. applyProperties flags it instead.
		scores[9] = HiScoreTable.createForRecentDays("Play Online - Top ranked players", "twins_a_rank", App.appVersion,90);
	}

    /**
     * Example: type 2 gives the file name "twins_a_type_2".
     */
    private String typeKey(int type) {
        return "twins_a_type_" + type;
    }
	
	/**
	 * The argument indexes the table array (0 to 9) and is not a game type code. Values outside
	 * that range throw ArrayIndexOutOfBoundsException.
	 */
	public HiScoreTable getScore(int type){
		return scores[type];
	}
	
	/**
	 * Saves the hi-score locally and optionally submits it over the internet
	 * @param score The score
	 * @param label The result label (such as "7-5"), or null
	 * @param type an integer from PAIRS, SEQUENCE, SNAP or one of the _VS_ANDROID variants
	 * @param online If true, then attempt to upload the score
	 */

	public void saveScore(final PlayerInfo player, final int score, final int scoreFraction, final String label, final int type, final boolean online){
        // Must equal the game name the tables were created with, because onMessage matches tables
        // against it.
        final String game = "twins_a";
		try {
			URL url = new URL("http://games.example/");
			Logger2.debug("HiScoreHandler","saving score " + score + " " +  label + " " + type);
			String typeKey = typeKey(type);
			HiScoreWriter writer;
			try {
				// MODE_APPEND adds each score to the end of the type's file. This class only ever
				// appends to it.
				writer = new HiScoreWriter(activity.openFileOutput(typeKey, Context.MODE_APPEND), null);
				writer.write(player, score, scoreFraction, label, type);
				// The personal-best tables (0, 3 and 6) read this file: the one of this type is
				// flagged, so its next load rereads the file.
				for (int i=0;i<=6;i+=3){
					if (scores[i].getType() == type){
						scores[i].flagPartial(score);
					}
				}
			} catch (FileNotFoundException e) {
				Logger2.debug("HiScoreHandler","Unable to save local file: "+ e.getMessage());
			}
			if (online){
				// On a server message, every table with this type and game, both personal and
				// recent, is flagged with the new score (the personal one, already flagged by the
				// local write above, once more).
				new ScoreSubmitter(url, game, App.appVersion,new ScoreListener(){
					public void onStart() {
					}
					public void onError(Exception error) {
						Logger2.warn("HiScoreHandler", "Unable to submit hi-score", error);
					}
					public void onMessage(String text) {
						for (int i=0;i<scores.length;i++){
							if (scores[i].getType() == type){
								if (scores[i].getGame().equals(game)){
									scores[i].flagPartial(score);
								}
							}
						}
					}
				}).submitScore(player, score, scoreFraction, label, type);
			}
		} catch (MalformedURLException e) {
			// Reached only if the URL is malformed, and before the local write, so neither a local
			// nor an online save happens.
			Logger2.errorMessage("HiScoreHandler", "Unable to save hi-scores: "+ e.getMessage());
		}   
	}
	
	/**
	 * Submits the user property changes to the server.
	 * @param properties The properties to update
	 */
	public void applyProperties(final Properties properties){
		try {
			// A malformed properties URL means nothing is sent.
			URL url = new URL(activity.getSecureServer());
    		PropertiesSubmitter submitter = new PropertiesSubmitter(url, "twins_a", App.appVersion, new ScoreListener(){
				public void onStart() {
				}
				public void onError(Exception error) {
					Logger2.info("HiScoreHandler", "Error saving properties " + error.getMessage());
				}
				public void onMessage(String text) {
					Logger2.info("HiScoreHandler", "results: " +  text);
					// Defaults to 0 when user.ratingmod is absent. A non-numeric value throws
					// NumberFormatException out of this callback.
					int ratingMod=0;
					if (properties.getProperty("user.ratingmod")!=null){
						ratingMod = Integer.parseInt(properties.getProperty("user.ratingmod"));
					}
					scores[9].flagPartial(ratingMod);
					// Pending local property entries are cleared only after the server has
					// replied.
					activity.getPlayerSession().markAllSaved();
				}
			});
			submitter.submitUserProperties(activity.getPlayerInfo(), properties);
		} catch (MalformedURLException e) {
			Logger2.errorMessage("HiScoreHandler", "Unable to load Properties: "+ e.getMessage());
		}   

	}
	
	public HiScoreTable[] getScores() {
		return scores;
	}
	
	/**
	 * Trigger an asynchronous refresh of properties from the server.
	 */
	public synchronized void refreshProperties(){
		// No refresh while an online game is running.
		if (activity.getMultiplayerService()!=null) {
			return;
		}
		// At most one load every 60 seconds. The time is stamped before loading, so a failed load
		// also waits out the full minute.
		if (System.currentTimeMillis() - lastPropertiesLoad > 60000){
			lastPropertiesLoad = System.currentTimeMillis();
			final Properties properties = new Properties();
			try {
				URL url = new URL("http://games.example/");
				// The player is sent only when there are no local property entries; otherwise null
				// is passed.
				final PlayerInfo player = activity.getPlayerSession().getPropertyCount()==0?activity.getPlayerInfo():null;
				PropertiesLoader urlReader = new PropertiesLoader(
                        url, "twins_a", App.appVersion, App.marketName, player,
                        properties, new StatusListener(){
                    @Override
                    public void onError(Exception error) {
                        Logger2.info("HiScoreHandler", "PropertiesURLReader error: " + error.getMessage());
                    }
                    @Override
                    public void onLoaded(String message) {
                        Logger2.info("HiScoreHandler", "PropertiesURLReader readComplete:\n" + message);
                        // The filled properties reach the activity only on a completed load;
                        // errors leave them unused.
                        activity.applyServerProperties(properties);
                    }

                    @Override
                    public void onMessage(String message) {
                        Logger2.info("HiScoreHandler", "PropertiesURLReader message:" + message);
                    }

                });
				urlReader.startLoad();
			} catch (MalformedURLException e) {
				Logger2.errorMessage("HiScoreHandler", "Unable to load Properties: "+ e.getMessage());
			}
		}
	}

    /**
     * index: 0 - personal best score, 1 - recent best score, 2 recent best score vs android
     * 3 - personal best score,4 - recent best score, 5 recent best score vs android
     * 6 - personal best score,7 - recent best score, 8 recent best score vs android
     * 9 online score (ranked)
     * @param tableIndex index of the score table to load
     */

    public synchronized void loadScore(int tableIndex){
        HiScoreTable hiScoreTable = scores[tableIndex];
        // A table that is not ready is still loading, so this call does not restart it.
        if (!hiScoreTable.needsLoad()) return; // busy
        try {
            URL url = new URL("http://games.example/");
            // Cleared before either branch fills it, so a failed load leaves the table empty.
            hiScoreTable.clear();

            // Personal bests are read from local files - otherwise read from net
            if (tableIndex == 0 || tableIndex == 3 || tableIndex == 6 ){
                if (hiScoreTable.getType() >=0) {
                    String typeKey = typeKey(hiScoreTable.getType());
                    try {
                        HiScoreFileReader reader = new HiScoreFileReader(activity.openFileInput(typeKey), hiScoreTable, new StatusListener() {
                            @Override
                            public void onLoaded(String message) {

                            }

                            @Override
                            public void onMessage(String message) {

                            }

                            @Override
                            public void onError(Exception error) {

                            }
                        });
                        reader.load();
                    } catch (FileNotFoundException e) {
                        // Having no file is normal before the first save. The table is marked
                        // complete so it shows as empty.
                        hiScoreTable.markComplete();   // no local file
                        Logger2.debug("HiScoreHandler",typeKey + " not found");
                    }
                }
            } else {
                HiScoreLoader loader = new HiScoreLoader(url, hiScoreTable, null);
                loader.start();
            }
        } catch (MalformedURLException e) {
            Logger2.errorMessage("HiScoreHandler", "Unable to load hi-scores: "+ e.getMessage());
        }
    }

}
