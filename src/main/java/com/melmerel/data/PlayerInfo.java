/*
 * Holds a player's user id, display name and optional info, country and tag; every name assignment
 * normalises the name, so it is never null.
 */
package com.melmerel.data;

/**
 * Holds the attributes of a player.
 */
public class PlayerInfo {

	private long userId;
	private String name;
	private String country;
	private String tag;
	private String info;

	public PlayerInfo(long userId, String name) {
		this(userId, name, null, null, null);
	}

	public PlayerInfo(long userId, String name, String info) {
		this(userId, name, info, null, null);
	}

	public PlayerInfo(long userId, String name, String info, String country, String tag) {
		this.userId = userId;
		setName(name);
		this.info = info;
		this.country = country;
		this.tag = tag;
	}

	public long getUserId() {
		return userId;
	}

	public void setName(String name) {
		// A null or empty name becomes "Player"; a whitespace-only name such as "  " is not empty,
		// so it trims to "".
		this.name = (name == null || name.length() == 0) ? "Player" : name.trim();
	}

	public void setFilteredName(String name, boolean strip) {
		this.name = (name == null || name.length() == 0) ? "Player" : new ProfanityFilter()
				.sanitize(name);
	}

	public String getName() {
		return name;
	}

	public String getCountry() {
		return country;
	}

	public String getTag() {
		return tag;
	}

	public boolean hasName() {
		// Case-insensitive, so a name of "player" also counts as no name.
		return !name.trim().equalsIgnoreCase("Player");
	}

}
