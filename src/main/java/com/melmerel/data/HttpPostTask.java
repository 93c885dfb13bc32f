/*
 * Base for sending a form-encoded HTTP POST and passing the reply to a ScoreListener. Callers set
 * query, which resolves against url, and body before calling execute(). execute() opens the
 * connection with a 6 s connect timeout and a 12 s read timeout, writes body, then reads the whole
 * reply as text.
 */
package com.melmerel.data;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class to encapsulate a HTTP POST request, with optional callback
 * to return the reply from the request.
 *
 */
public abstract class HttpPostTask {
	String query;
	URL url;
	String body;
	String gameName;
	String gameVersion;
	boolean debug = false;
	String response = "(no response)";
	ScoreListener listener;


	public HttpPostTask(URL url, String gameVersion, String gameName, ScoreListener listener) {
		this.url = url;
		this.gameVersion = gameVersion;
		this.gameName = gameName;
		this.listener = listener;
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first; masking with 0x0f removes sign
	 * extension, so byte -91 (0xa5) gives "a5".
	 */
	static String toHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i=0 ; i<data.length ; i++) {
			buf.append(Character.forDigit((data[i] >> 4) & 0x0f, 16));
			buf.append(Character.forDigit(data[i] & 0x0f, 16));
		}
		return buf.toString();
	}

	void execute() {
		// onStart is called before the request is sent; onMessage then gets the reply, or
		// onError gets the IOException.
		if (listener != null)
			listener.onStart();
		try {
			URLConnection url_connection = new URL(url, query).openConnection();

			url_connection.setConnectTimeout(6000);
            url_connection.setReadTimeout(12000);
			url_connection.setDoInput(true);
			url_connection.setDoOutput(true);
			url_connection.setUseCaches(false);
			url_connection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");

			// The body must be written and the writer closed before getInputStream(), which
			// completes the request and waits for the reply.
			PrintWriter pw = new PrintWriter(url_connection.getOutputStream());
			try {

				pw.print(body);

			} finally {
				pw.close();
			}

			// Get the response
			BufferedInputStream bis = new BufferedInputStream(url_connection.getInputStream());
			StringBuffer response = new StringBuffer();
			try {

				// Each byte becomes one char, with no charset decoding.
				int c = 0;
				do {
					c = bis.read();
					if (c >= 0)
						response.append((char)c);
				} while (c >= 0);

			} finally {
				bis.close();
			}

			if (listener != null)
				listener.onMessage(response.toString());

		}
		catch (IOException e) {
			if (listener != null)
				listener.onError(e);
		}

	}

	public void setQuery(String q) {
		query = q;
	}

}
