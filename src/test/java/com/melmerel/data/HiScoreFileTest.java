/*
 * Checks that scores appended to one file by HiScoreWriter come back through HiScoreFileReader
 * into a HiScoreTable of one type, best first, with equal results sharing a rank. Lines of another
 * type or with an unreadable date are left out, and comment lines go to the listener's onLoaded. A
 * second test parses a single line directly with HiScoreParser.
 */
package com.melmerel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local hi-score file: lines appended by HiScoreWriter, read back into a ranked table. */
public class HiScoreFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenScoresReadBackBestFirstWithRanks() throws IOException {
		File file = folder.newFile("twins_a_type_2");
		write(file, new PlayerInfo(11L, "Ann"), 120, 0, null, 2);
		write(file, new PlayerInfo(12L, "Bob", null, "NZ", null), 450, 0, "7-5", 2);
		// Type 4 differs from the table's type 2, so Cy's 900 must not appear.
		write(file, new PlayerInfo(13L, "Cy"), 900, 0, null, 4);	// another game's type
		write(file, new PlayerInfo(14L, "Dee"), 450, 0, null, 2);
		// Eve and Ann both score 120, but Eve's fraction of 5 is expected to put her first with
		// rank 3 and Ann at 4. Bob and Dee match in both score and fraction, so they share rank 1.
		write(file, new PlayerInfo(15L, "Eve"), 120, 5, null, 2);
		try (FileWriter w = new FileWriter(file, true)) {
			// Zed has type 2 and the top score, yet the table must hold four rows, so a line whose
			// first field is not a date is dropped. The "#" line is passed to onLoaded instead.
			w.write("# a comment\nnot a date, Zed, , 1, Zed, 999.0, , 2\n");
		}

		HiScoreTable table = HiScoreTable.createForType("Your best", "twins_a", "1.31", 2);
		StringBuilder comments = new StringBuilder();
		new HiScoreFileReader(new FileInputStream(file), table, new StatusListener() {
			public void onLoaded(String message) {
				comments.append(message);
			}
			public void onMessage(String message) {
			}
			public void onError(Exception error) {
			}
		}).load();

		assertEquals(HiScoreTable.STATE_READY, table.getState());
		// Only the comment line, with its newline, reaches onLoaded.
		assertEquals("# a comment\n", comments.toString());
		// Asks for five rows from rank 1 while only four exist, so the fifth slot is null.
		HiScore[] rows = table.getScores(1, 5);
		assertEquals(4, table.getSize());
		String[] names = { "Bob", "Dee", "Eve", "Ann" };
		int[] scores = { 450, 450, 120, 120 };
		int[] ranks = { 1, 1, 3, 4 };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], rows[i].getPlatform());
			assertEquals(scores[i], rows[i].getScore());
			assertEquals(ranks[i], rows[i].getRank());
			assertEquals(2, rows[i].getType());
		}
		assertEquals("7-5", rows[0].getLabel());
		assertEquals("NZ", rows[0].getCountry());
		// Dee was written with a null label and reads back as an empty string.
		assertEquals("", rows[1].getLabel());
		assertNull(rows[4]);
		assertTrue(rows[0].getDate() != null);
	}

	@Test
	public void anEmptyFieldLeavesTheFieldsAfterItInPlace() {
		// The doubled comma leaves the country empty without shifting the later fields. The score
		// 300.5 comes back as 300.
		HiScore row = HiScoreParser.parseLine("2024-05-01 10:00:00, Fay,, 16, Fay, 300.5, 7-5, 2");
		assertEquals("", row.getCountry());
		assertEquals("Fay", row.getPlatform());
		assertEquals(300, row.getScore());
		assertEquals("7-5", row.getLabel());
		assertEquals(2, row.getType());
	}

	/**
	 * Opens a new appending stream on each call, so every write adds a line after the earlier
	 * ones.
	 */
	private static void write(File file, PlayerInfo player, int score, int fraction, String label, int type)
			throws IOException {
		new HiScoreWriter(new FileOutputStream(file, true), null).write(player, score, fraction, label, type);
	}
}
