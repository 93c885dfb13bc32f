/*
 * Reads hi-score records from a local file stream into a HiScoreTable and reports through an
 * optional StatusListener. load() marks the table running, collects '#' lines as comment text and
 * parses every other line with HiScoreParser. It then assigns ranks, marks the table ready and
 * passes the comments to onLoaded.
 */
package com.melmerel.data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class to read HiScores from a file, one record per line.
 * Lines starting with '#' are collected as comments.
 *
 */
public class HiScoreFileReader {
	private FileInputStream input;
	private HiScoreTable table;
	private StatusListener listener = null;

	public HiScoreFileReader(FileInputStream in, HiScoreTable table, StatusListener listener) {
		this.input = in;
		this.table = table;
		this.listener = listener;
	}

	public void load() {
		table.setState(HiScoreTable.STATE_RUNNING);
		int lines = 0;
		String line = null;
		StringBuffer comments = new StringBuffer();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input), 4096);
			try {
				do {
					line = reader.readLine();
					if (line != null) {
						lines++;
						if (line.startsWith("#")) {
							comments.append(line);
							comments.append('\n');
						}
						else {
							HiScore hiscore = HiScoreParser.parseLine(line);
							// Null from the parser means a rejected line. A record is kept only if
							// the table's type is negative, which accepts any type, or equals the
							// record's type.
							if (hiscore != null)
								if (table.getType() < 0 || table.getType() == hiscore.getType())
									table.insertScore(hiscore);
						}
					}
				} while (line != null);
			}
			finally {
				reader.close();
			}
			table.assignRanks();
			if (listener != null) {
				listener.onMessage("Read file lines_read="+lines+" table_size="+table.getSize()+"");
			}
		}
		catch (IOException ex) {
			if (listener != null) {
				listener.onMessage("Error reading hi-scores (line "+lines+")\n" + line);
				listener.onError(ex);
			}
			// On a read error the table is marked failed and onLoaded is never called.
			table.setState(HiScoreTable.STATE_FAILED);
			return;
		}

		table.setState(HiScoreTable.STATE_READY);
		if (listener != null)
			listener.onLoaded(comments.toString());
	}


}
