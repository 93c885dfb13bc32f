/*
 * Fetches a properties file from a server script on a background thread and loads it into a
 * caller-supplied Properties object, reporting success or failure to an optional StatusListener.
 */
package com.melmerel.data;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class PropertiesLoader implements Runnable {

	private String SCRIPT_PATH = "cgi-bin/getproperties.pl";

	private StatusListener listener = null;
	private URL baseUrl;
	private String gameName;
	private String marketName;
	private PlayerInfo player;
	private Properties properties;
	private String gameVersion;

	public PropertiesLoader(URL baseUrl, String gameName, String version, String marketName,
			PlayerInfo player, Properties properties, StatusListener listener) {
		this.baseUrl = baseUrl;
		this.gameName = gameName;
		this.gameVersion = version;
		this.marketName = marketName;
		this.player = player;
		this.properties = properties;
		this.listener = listener;
	}

	private void loadProperties() {
		StringBuffer path = new StringBuffer(SCRIPT_PATH);
		path.append("?game=" + URLEncoder.encode(gameName));
		path.append("&version=" + URLEncoder.encode(gameVersion));
		if (marketName != null)
			path.append("&marketName=" + URLEncoder.encode(marketName));
		if (player != null)
			path.append("&userid=" + player.getUserId());
		try {
			// The script path is resolved relative to baseUrl; a malformed URL throws
			// MalformedURLException, which is an IOException, so it reaches the same error branch.
			URL url = new URL(baseUrl, path.toString());
			BufferedInputStream input = new BufferedInputStream(url.openStream(), 1024);

			try {
				// Keys read here are added to the shared Properties and replace same-named ones,
				// so callers should read it only after onLoaded.
				properties.load(input);
			} finally {
				input.close();
			}
			if (listener != null) {
				listener.onLoaded("");
			}
		} catch (IOException e) {
			if (listener != null) {
				listener.onMessage("Error reading properties from " + path.toString());
				listener.onError(e);
			}
		}
	}

	/**
	 * Each call starts a new thread that runs one load.
	 */
	public synchronized void startLoad() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		loadProperties();
	}

}
