/*
 * Checks that ProfanityFilter.sanitize trims the name, cuts banned words out in any letter case
 * and shortens it to 16 characters. It also checks that PlayerInfo.setFilteredName shows "Player"
 * for an empty result while hasName stays false.
 */
package com.melmerel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The name filter the score and name dialogs pass the player's name through. */
public class ProfanityFilterTest {

	private final ProfanityFilter filter = new ProfanityFilter();

	@Test(timeout = 5000)
	public void aCleanNameIsKeptAsTyped() {
		assertFalse(filter.hasBannedWord("Ann"));
		assertEquals("Ann", filter.sanitize("Ann"));
		// The outer spaces are trimmed, but the space between the two words is kept.
		assertEquals("Ann Lee", filter.sanitize(" Ann Lee "));
		PlayerInfo player = new PlayerInfo(7L, null);
		assertFalse(player.hasName());
		player.setFilteredName("Ann", true);
		assertEquals("Ann", player.getName());
		assertTrue(player.hasName());
	}

	@Test(timeout = 5000)
	public void bannedWordsAreCutOutInAnyCaseAndLongNamesCutTo16() {
		assertEquals("Bob", filter.sanitize("Bob shit"));
		assertEquals("Head", filter.sanitize("ShItHead"));
		// A name made only of banned words sanitizes to an empty string.
		assertEquals("", filter.sanitize("fuckfuck"));
		assertEquals("abcdefghijklmnop", filter.sanitize("abcdefghijklmnopqrstuvwxyz"));
		PlayerInfo player = new PlayerInfo(7L, "Ann");
		player.setFilteredName("", true);
		// The empty name is replaced for display, yet hasName reports that no name is set.
		assertEquals("Player", player.getName());
		assertFalse(player.hasName());
	}
}
