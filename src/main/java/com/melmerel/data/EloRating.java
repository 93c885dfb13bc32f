package com.melmerel.data;

public class EloRating {
	private int playerRating;
	private int opponentRating;
	private int kFactor;

	public EloRating(int rating, int opponentRating, int kFactor) {
		this.playerRating = rating;
		this.opponentRating = opponentRating;
		this.kFactor = kFactor;
	}

	private float ratingStrength(int rating) {
		// 10^(rating / 400)
		return (float) (Math.pow(10., (double)rating/400));
	}

	/**
	 * Computes the new rating given the old rating and the result.
	 *
	 * @param result 0=loss, 1=draw, 2=win from player's point of view
	 *
	 * @return Revised rating for the player
	 */
	public int computeNewRating(int result) {
		float playerStrength = ratingStrength(this.playerRating);
		float opponentStrength = ratingStrength(this.opponentRating);

		// We = 10^(rating(A)/400) / [10^(rating(A)/400) + 10^(rating(B)/400)]
		float we = playerStrength / (playerStrength + opponentStrength);

		// result/2 maps 0, 1, 2 to 0, 0.5, 1. With both ratings at 1500, we is 0.5, so a win at
		// kFactor 32 gives 1500 + 32 * 0.5 = 1516.
		return Math.round(this.playerRating + kFactor * ((float)result / 2 - we));
	}
}
