/*
 * Converts one comma-separated hi-score line into a HiScore, reading fields in the fixed order
 * date, name, country, user id, platform, score, label, type. Absent trailing fields keep the
 * defaults set below, and an empty line yields a record with a null date. An unparsable date or
 * user id rejects the line with null, while a bad score or type only prints a message and the
 * record is still returned.
 */
package com.melmerel.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Class to parse lines of hi-score data
 *
 */
public class HiScoreParser {
	/**
	 * SimpleDateFormat is not thread-safe, so parseLine parses while holding a lock on this shared
	 * instance.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// Parse items: date (yyyy-MM-dd HH:mm:ss), player name, country, userid, platform, score.fraction, label, type
	public static HiScore parseLine(String line) {
		Date date = null;
		String playerName = "";
		String country = "";
		long userId = -1;
		String platform = "";
		int score = -1;
		int scoreFraction = -1;
		String label = "";
		int type = 0;

		// StringTokenizer skips empty tokens, so each empty field such as ",," gets a space first
		// and keeps its column; trim() then gives "".
		StringTokenizer tokenizer = new StringTokenizer(line.replaceAll(",(?=,)", ", "), ",");
		if (tokenizer.hasMoreTokens()) {
			String dateStr = tokenizer.nextToken().trim();
			try {
				synchronized (dateFormat) {
					date = dateFormat.parse(dateStr);
				}
			}
			catch (Exception e) {
				System.out.println("HiScoreReader couldn't parse date in : "+ line);
				return null;
			}
		}

		if (tokenizer.hasMoreTokens())
			playerName = tokenizer.nextToken().trim();

		if (tokenizer.hasMoreTokens())
			country = tokenizer.nextToken().trim();

		if (tokenizer.hasMoreTokens()) {
			try {
				userId = Long.parseLong(tokenizer.nextToken().trim());
			}
			catch (NumberFormatException e) {
				System.out.println("HiScore couldn't parse userid in : "+ line);
				return null;
			}
		}
		if (tokenizer.hasMoreTokens()){
			platform = tokenizer.nextToken().trim();
			if (platform == null) {
				System.out.println("HiScore couldn't parse name in : "+ line);
				return null;
			}
		}

		if (tokenizer.hasMoreTokens()) {
			String numbStr = tokenizer.nextToken().trim();
			// The score token splits at '.': "1520.35" gives score 1520 and fraction 35, "1520"
			// leaves the fraction at -1, and "1.05" gives fraction 5, because the fraction is read
			// as a whole integer.
			StringTokenizer numbTokenizer = new StringTokenizer(numbStr, ".");
			try {
				if (numbTokenizer.hasMoreTokens())
					score = Integer.parseInt(numbTokenizer.nextToken());
				if (numbTokenizer.hasMoreTokens())
					scoreFraction = Integer.parseInt(numbTokenizer.nextToken());
			}
			catch (NumberFormatException e) {
				System.out.println("HiScore couldn't parse score in : "+ line);
			}
		}

		if (tokenizer.hasMoreTokens()) {
			label = tokenizer.nextToken().trim();
		}

		if (tokenizer.hasMoreTokens()) {
			try {
				type = Integer.parseInt(tokenizer.nextToken().trim());
			}
			catch (NumberFormatException e) {
				System.out.println("HiScore couldn't parse type in : "+ line);
			}
		}

		return new HiScore(date, playerName, country, userId, platform, score, scoreFraction, label, type);
	}
}
