/*
 * Writes one hi-score line to a file stream, in the comma-separated field order that HiScoreParser
 * reads back. write() signals onStart, formats the player's details and score through
 * writeRecord(), closes the stream, then signals onMessage(null). An IOException goes to onError
 * instead.
 */
package com.melmerel.data;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HiScoreWriter {
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private ScoreListener listener;
	private OutputStreamWriter os;

	public HiScoreWriter(FileOutputStream os, ScoreListener listener) {
		this.os = new OutputStreamWriter(os);
		this.listener = listener;
	}
	

	private static String orEmpty(String s) {
		return (s == null ? "" : s);
	}
	
	/**
	 * A null date becomes the current time, a null name an empty string and a null country the
	 * default locale's country code. The parser trims away the ", " after each field, and score
	 * 1520 with fraction 35 is written as "1520.35".
	 */
	private void writeRecord(Date date, String name, String country, long userId, String platform, int score, int fraction, String label, int type) throws IOException {
		Date fdate = (date == null ? new Date() : date);
		String fname = (name == null ? "" : name);
		String fcountry = (country == null ? Locale.getDefault().getCountry() : country);
		
		this.os.write(dateTimeFormat.format(fdate)+", ");
		this.os.write(fname+", ");
		this.os.write(fcountry+", ");
		this.os.write(userId+", ");
		this.os.write(platform+", ");
		this.os.write(score+"."+fraction+", ");
		this.os.write(orEmpty(label)+", ");
		this.os.write(type+"\n");
	}
	
	public void write(PlayerInfo player, int score, int scoreFraction, String label, int type) {
		if (listener != null) {
			listener.onStart();
		}

		try {

			writeRecord(null, player.getName(), player.getCountry(), player.getUserId(), player.getName(), score, scoreFraction, label, type);
			
			this.os.close();
						
			if (listener != null) {
				listener.onMessage(null);
			}

		}
		catch (IOException e) {
			if (listener != null)
				listener.onError(e);
		}	
	}

	

}
