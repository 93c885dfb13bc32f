package com.melmerel.data;

import java.util.Date;

/**
 * Hi-Score record.
 *
 * Contains details of player's performance in a game.
 *
 */
public class HiScore implements Comparable {
	private Date date;
	private String playerName;
	private String country;
	private long userId;
	private String platform;
	private int score;
	private int scoreFraction;
	private String label;
	private int type;
	private int rank;


	public HiScore(Date date, String playerName, String country, long userId, String platform, int score, int scoreFraction, String label, int type) {
		this.date = date;
		this.playerName = playerName;
		this.country = country;
		this.userId = userId;
		this.platform = platform;
		this.score = score;
		this.scoreFraction = scoreFraction;
		this.label = label;
		this.type = type;
		// Rank stays 0 until HiScoreTable.assignRanks sets it.
		this.rank = 0;
	}

	/**
	 * Compares two scores by score, then by score fraction.
	 *
	 * @param that Hiscore to compare
	 *
	 * @return -1 if that score is higher than this score, 0 if equal, 1 if lower
	 */
	public int compareScores(HiScore that) {
		// Only score and then fraction are compared, and equal pairs give 0 whatever the other
		// fields hold. Returns 1 when this score is higher, so an ascending sort puts the lowest
		// score first.
		if (that.score > this.score || (that.score == this.score && that.scoreFraction > this.scoreFraction))
			return -1;
		else
		if (that.score < this.score || (that.score == this.score && that.scoreFraction < this.scoreFraction))
			return 1;
		else
			return 0;
	}

	public Date getDate() {
		return date;
	}

	public void setRank(int r) {
		rank = r;
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	@Override
	public int compareTo(Object obj){
		// Anything other than a HiScore throws ClassCastException, and null throws
		// NullPointerException.
		return compareScores((HiScore)obj);
	}

	public String getCountry() {
		return country;
	}

	public int getRank() {
		return rank;
	}

	public int getScore() {
		return score;
	}
	
	public String getPlatform() {
		return platform;
	}

	@Override
	public String toString() {
		return date + "," + playerName + "," + userId + "," + platform +"," +score +","+ label;
	}

};
