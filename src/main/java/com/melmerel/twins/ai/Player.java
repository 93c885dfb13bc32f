/*
 * Holds one participant's id, name, type, skill, rating and user id, with static lookups over a
 * player array. Each lookup scans in array order and returns the first match or null. Match
 * indexes its arrays by id, so ids must equal array positions.
 */
package com.melmerel.twins.ai;

public class Player {
	public static enum PlayerType {
		COMPUTER,
		HUMAN_LOCAL,
		HUMAN_REMOTE
	}
	
	private int id;
	private String name;
	private PlayerType type;
	private int skill;
	private int rating;
	private long userId;
	
	
	public Player(int id, String name, PlayerType type, int skill, int rating, long userId) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.skill = skill;
		this.rating = rating;
		this.userId = userId;
	}

	public static Player findHumanLocal(Player[] players) {
		for (Player player : players) {
			if (player.getType() == PlayerType.HUMAN_LOCAL) {
				return player;
			}
		}
		return null;
	}

	public static Player findById(Player[] players, int id) {
		for (Player p : players) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Wraps from the last player to the first, so with a single player it returns that same
	 * player; a player not in the array gives null.
	 */
	public static Player findNextAfter(Player[] players, Player player) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == player) {
				if (i+1 < players.length) {
					return players[i+1];
				} else {
					return players[0];
				}
			}
		}
		return null;
	}

	public static Player findHumanRemote(Player[] players) {
		for (Player player : players) {
			if (player.getType() == PlayerType.HUMAN_REMOTE) {
				return player;
			}
		}
		return null;
	}
	
	public static Player findComputer(Player[] players) {
		for (Player player : players) {
			if (player.getType() == PlayerType.COMPUTER) {
				return player;
			}
		}
		return null;
	}

	/**
	 * Returns the first player not of type HUMAN_LOCAL, which may be a computer or a remote human.
	 */
	public static Player findNonLocal(Player[] players) {
		for (Player player : players) {
			if (player.getType() != PlayerType.HUMAN_LOCAL) {
				return player;
			}
		}
		return null;
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PlayerType getType() {
		return type;
	}
	
	public int getSkill() {
		return skill;
	}

	public int getRating() {
		return rating;
	}
	
	public long getUserId() {
		return userId;
	}
	
}
