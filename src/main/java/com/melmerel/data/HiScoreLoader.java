/*
 * Downloads a hi-score table over HTTP on a background thread. start() marks the table running and
 * launches a thread only if a load is not already running; run() calls loadScores(). loadScores()
 * builds the query from the table's request fields, reads the UTF-8 reply line by line through
 * processLine(), then assigns ranks. On success the table is set ready and the collected '#' notes
 * go to onLoaded. An IOException, including one raised for a server error line, sets the table
 * failed and goes to onError instead.
 */
package com.melmerel.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Class to load hi-scores from network asynchronously.
 *
 * start() runs the load on a new thread.
 */
public class HiScoreLoader implements Runnable {
	private String marketName;
	private StatusListener listener = null;
	private HiScoreParser parser = new HiScoreParser();
	private String path = "cgi-bin/gethiscore3.pl";
	private URL baseUrl;
	private HiScoreTable table;

	public HiScoreLoader(final URL url, HiScoreTable table, StatusListener listener) {
		this.baseUrl = url;
		this.table = table;
		this.listener = listener;
	}

	private void loadScores() {
		// Build the query path
		StringBuffer path = new StringBuffer(this.path);
		path.append("?game="+URLEncoder.encode(table.getGame()));
		path.append("&version="+URLEncoder.encode(table.getVersion()));
		if (this.marketName != null)
			path.append("&marketName="+URLEncoder.encode(marketName));
		// A negative count, recentDays or type leaves that parameter out, so a table made by
		// createForRecentDays, whose type is -1, sends no type filter.
		if (table.getCount() >= 0)
			path.append("&count="+table.getCount());
		if (table.getPlayer() != null)
			path.append(table.getPlayer().getTag() != null ? "&userids=" + table.getPlayer().getUserId() + "," + URLEncoder.encode(table.getPlayer().getTag()) : "&userid=" + table.getPlayer().getUserId());
		if (table.getYear() != null)
			path.append("&year="+URLEncoder.encode(table.getYear()));
		if (table.getMonth() != null)
			path.append("&month="+URLEncoder.encode(table.getMonth()));
		if (table.getRecentDays() >= 0)
			path.append("&recentDays="+table.getRecentDays());
		if (table.getType() >= 0)
			path.append("&type="+table.getType());
		
		if (listener != null) {
			listener.onMessage("url: "+path.toString());
		}
		
		int lines = 0;
		String line = null;
		StringBuffer comments = new StringBuffer();

		try {
			// Values are URL-encoded above. The path resolves against baseUrl, so a base not
			// ending in '/' has its last segment replaced.
			URL url = new URL(this.baseUrl, path.toString());
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"), 4096);
			try {
				do {
					line = reader.readLine();
					if (line != null) {
						lines++;
						processLine(line, comments);
					}
				} while (line != null);
			}
			finally {
				reader.close();
			}
			table.assignRanks();
			if (listener != null) {
				listener.onMessage("Read game="+table.getGame()+" lines_read="+lines+" table_size="+table.getSize()+"");
			}
		}
		catch (IOException ex) {
			if (listener != null) {
				listener.onMessage("Error reading hi-scores (line "+lines+")\n" + line);
			}
			table.setState(HiScoreTable.STATE_FAILED);
			if (listener != null) {
				listener.onError(ex);
			}
			return;
		}

		table.setState(HiScoreTable.STATE_READY);
		if (listener != null)
			listener.onLoaded(comments.toString());
	}

	/**
	 * Only STATE_RUNNING blocks a new thread, so a table that ended ready or failed can be loaded
	 * again, while a second call during a load does nothing.
	 */
	public synchronized void start() {
		if (table.getState() != HiScoreTable.STATE_RUNNING) {
			table.setState(HiScoreTable.STATE_RUNNING);
			new Thread(this).start();
		}
	}
    
    void processLine(String line, StringBuffer comments) throws IOException {
        // This test must come before the plain '#' branch, since an error line also starts with
        // '#'; the exception ends the read in loadScores and fails the table.
        if (line.startsWith("#Error:")) {
            throw new IOException("Received Error Response");
        }
        else
        if (line.startsWith("#Param:")) {
            // Process extra parameters sent back by server
            String params = line.substring(7);
            // substring(7) drops "#Param:", text after the first ';' is ignored and a pair without
            // '=' is skipped, so "#Param: total = 120; x" stores key "total" with value "120".
            if (params.indexOf(';') >= 0)
                params = params.substring(0, params.indexOf(';'));
            String[] b = params.split("=");
            if (b != null && b.length >= 2) {
                this.table.putParameter(b[0].trim(), b[1].trim());
            }
        }
        else
        if (line.startsWith("#")) { // Note and error messages
            comments.append(line);
            comments.append('\n');
        }
        else { // Process score data
		    HiScore sc = this.parser.parseLine(line);
		    if (sc != null)
			    this.table.insertScore(sc);
        }

    }

	@Override
	public void run() {
		loadScores();
	}
}
