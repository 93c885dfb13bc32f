/*
 * Maps ratings to tiers and lowers a base value during provisional games.
 */
package com.melmerel.twins.ai;

public class Ratings {
	/**
	 * Each tier spans 200 points from 700, clamped to 0..7: 1150 gives 2, and 600 gives 0 because
	 * -100 / 200 truncates to 0.
	 */
	public static int tierFromRating(int rating) {
		int tier = (rating - 700) / 200;
		if (tier < 0) {
			tier = 0;
		}
		if (tier > 7) {
			tier = 7;
		}
		return tier;
	}

	/**
	 * The provisional period is 38 games, and each game short of it costs 16, so 30 games played
	 * lowers the base by 128.
	 */
	public static int applyProvisionalPenalty(int gamesPlayed, int base) {
		int rowSize = 16;
		int edgePenalty = 32;
		int provisionalGames = rowSize * 2 + 6;
		int r = base;
		if (gamesPlayed < provisionalGames) {
			r = r - (provisionalGames - gamesPlayed) * edgePenalty / 2;
		}
		return r;
	}
}
