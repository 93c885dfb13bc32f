package com.melmerel.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Class to contain the hi-score table data for downloaded scores.
 *
 */
public class HiScoreTable {
	// Request for hi-scores
	private String name;
	private String game;
	private String version;
	private PlayerInfo player;
	private String year;
	private String month;
	private int recentDays;
	private int type;
	private int count;

	// State of this table
	public static final int STATE_NOT_STARTED = 0; // Not yet loaded
	public static final int STATE_RUNNING = 1; // Load is running
	public static final int STATE_READY = 2; // Load complete
	public static final int STATE_FAILED = 3; // Load complete, but failed
	public static final int STATE_PARTIAL = 4; // Only partial data
	private int state;

	// Actual data
	private Vector<HiScore> scores;
	private Map<String, String> parameters;

	private HiScoreTable(final String name, final String game, final String version,
			final PlayerInfo player, final String year, final String month,
			final int recentDays, final int type, final int count) {
		this.name = name;
		this.game = game;
		this.version = version;
		this.player = player;

		this.year = year;
		this.month = month;
		this.recentDays = recentDays;
		this.type = type;
		this.count = count;
		this.scores = new Vector<HiScore>(count);
		this.parameters = new HashMap<String, String>();
		this.state = STATE_NOT_STARTED;
	}

	/**
	 * Create a new HiScoreTable for a type of game.
	 *
	 * @param name The name for this table
	 * @param game Game name
	 * @param version Game version
	 * @param type Any value: type of game variant to load
	 * @return New score table object
	 */
	public static HiScoreTable createForType(final String name, final String game, final String version, int type) {
		// A negative recent-days or type value means no filter, and the loader leaves it out of
		// the query. Count is always 50 here.
		return new HiScoreTable(name, game, version, null, null, null, -1, type, 50);
	}

	/**
	 * Create a new HiScoreTable for recent scores of a game type.
	 *
	 * @param name The name for this table
	 * @param game Game name
	 * @param version Game version
	 * @param days Any value: number of days before today to load
	 * @param type Any value: type of game variant to load
	 * @return New score table object
	 */
	public static HiScoreTable createForTypeAndRecentDays(final String name, final String game, final String version, int days, int type) {
		return new HiScoreTable(name, game, version, null, null, null, days, type, 50);
	}

	/**
	 * Create a new HiScoreTable for recent scores of a game.
	 *
	 * @param name The name for this table
	 * @param game Game name
	 * @param version Game version
	 * @param days Any value: number of days before today to load
	 * @return New score table object
	 */
	public static HiScoreTable createForRecentDays(final String name, final String game, final String version, int days) {
		return new HiScoreTable(name, game, version, null, null, null, days, -1, 50);
	}

	/**
	 * Clears the set of scores and marks this object to be reloaded.
	 */
	public void clear() {
		scores.clear();
		state = STATE_NOT_STARTED;
	}

	/**
	 * Marks the table as partial if the given score is above the lowest
	 * score in the table, or the table holds fewer scores than its count.
	 *
	 * @param best The score to check against the table
	 */
	public void flagPartial(int best) {
		if (this.state != -1) {
			// Partial when the given score beats the lowest held score or the table is not full,
			// so an empty table always becomes partial.
			if (best > getLowestScore() || getSize() < getCount())
				this.state = STATE_PARTIAL;
		}
	}

	/**
	 * Inserts a score in the table.
	 *
	 * @param score The score to insert
	 */
	public void insertScore(HiScore score) {
		// Scores are kept best first and never exceed count. The walk moves up past entries
		// strictly below the new score, so an equal score goes after existing ones. With count 3
		// and [90,70,50], inserting 80 gives [90,80,70,50] and the last entry is removed.
		// Inserting 40 lands at index 3 and is dropped.
		int i = this.scores.size();
		int j = this.scores.size()-1;
		while (j >= 0 && score.compareScores(this.scores.elementAt(j)) > 0) {
			i = j;
			j--;
		}
		if (i < this.count)
			this.scores.insertElementAt(score, i);
		if (this.scores.size() > this.count)
			this.scores.removeElementAt(this.count);
	}

	/**
	 * Adds a key-value pair to the table's parameters
	 *
	 * @param key Key value
	 * @param value Value paired to the key
	 */
	public void putParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * Marks the table as ready for use
	 */
	public void markComplete() {
		this.state = STATE_READY;
	}

	/**
	 * Gets scores in range specified. Indexes start at 1.
	 *
	 * @param since Starting index in the range of scores requested
	 * @param upto Last index in the range of scores requested
	 *
	 * @return Array of scores (may contain less than the range requested)
	 */
	public HiScore[] getScores(int since, int upto) {
		if (since > upto || since < 1)
			return new HiScore[0];
		// The array always has upto-since+1 slots, and slots past the stored scores stay null.
		// With three scores, getScores(2, 5) gives the second, the third, null and null.
		HiScore[] r = new HiScore[upto-since+1];
		int k=0;
		for (int i=since-1 ; i <= upto-1 ; i++)
			if (i < this.scores.size())
				r[k++] = this.scores.elementAt(i);
		return r;
	}

	public void setState(int newState) {
		this.state = newState;
	}

	/**
	 * Returns the score at a given rank.
	 *
	 * Ranks start at 1, not zero
	 *
	 * @param rank Rank to return score for
	 *
	 * @return Score
	 */
	public int getScoreAtRank(int rank) {
		// Returns the first score holding the rank, and 0 when none does. Before assignRanks every
		// rank is 0.
		for (int i=0 ; i<this.scores.size() ; i++) {
			HiScore score = this.scores.elementAt(i);

			if (score.getRank() == rank) {
				return score.getScore();
			}
		}
		return 0;
	}

	/**
	 * Assigns ranks to the various scores by computing order position in list.
	 *
	 * Scores which are equal are assigned an equal rank, with the next score
	 * assigned a rank after its position in the list.
	 * eg 1,1,3,...
	 *
	 */
	public void assignRanks() {
		// Rank is 1 plus the number of earlier entries that are strictly better, which relies on
		// best-first order: 90, 90, 80 get 1, 1, 3.
		for (int i=0 ; i<this.scores.size() ; i++) {
			HiScore score = this.scores.elementAt(i);
			int rank = 1;
			for (int j=0 ; j < i ; j++) {
				if (this.scores.elementAt(j).compareScores(score) > 0)
					rank++;
			}
			score.setRank(rank);
		}
	}

	/**
	 * Returns true if the table has not been loaded yet or holds only
	 * partial data.
	 *
	 * @return True if table is not started or partial
	 */
	public boolean needsLoad() {
		// True means a load is still needed; a READY, RUNNING or FAILED table returns false.
		return this.state == STATE_NOT_STARTED || this.state == STATE_PARTIAL;
	}

	public int getState() {
		return this.state;
	}

	public String getName() {
		return this.name;
	}

	public String getGame() {
		return this.game;
	}

	public String getVersion() {
		return this.version;
	}

	public PlayerInfo getPlayer() {
		return this.player;
	}

	public String getYear() {
		return this.year;
	}

	public String getMonth() {
		return this.month;
	}

	public int getRecentDays() {
		return this.recentDays;
	}

	public int getType() {
		return this.type;
	}

	public int getCount() {
		return this.count;
	}

	public int getSize() {
		return this.scores.size();
	}

	/**
	 * Returns the lowest score held, or -1 when empty; for 90, 70, 50 it gives 50.
	 */
	public int getLowestScore() {
		int lowest = -1;
		for (int i=0 ; i<this.scores.size() ; i++) {
			HiScore score = this.scores.elementAt(i);

			if (i==0 || score.getScore() < lowest) {
				lowest = score.getScore();
			}
		}
		return lowest;
	}

}
