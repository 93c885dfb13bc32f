/*
 * Submits a player's score to a server as a signed query string: submitScore builds the
 * parameters, signs them with an MD5 digest, stores the result as the inherited request body and
 * starts a background thread whose run posts it through the inherited execute.
 */
package com.melmerel.data;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ScoreSubmitter extends HttpPostTask implements Runnable {

	private static final String PRIVATE_KEY = "";

	/**
	 * Sent as the hashid parameter alongside the digest.
	 */
	private static final int SIGNATURE_VERSION = 2;

	public ScoreSubmitter(URL baseUrl, String gameName, String gameVersion,
			ScoreListener listener) {
		super(baseUrl, gameVersion, gameName, listener);
		// An empty query path; PropertiesSubmitter replaces it with its own script path through
		// the same setter.
		setQuery("");
	}

	private String buildSignedQuery(PlayerInfo player, int score, int level,
			String label, int type) {
		try {
			StringBuffer sb = new StringBuffer();
			// the parameters to send, signed below together with a secret key
			sb.append("game=" + gameName);
			sb.append("&version=" + gameVersion);
			sb.append("&time=" + System.currentTimeMillis() / 1000L);
			// add jvm vendor and version
			String jvmName = "";
			try {
				if (System.getProperty("java.version") == null
						|| System.getProperty("java.version").equals("0")) {
					jvmName = System.getProperty("java.vm.version");
				} else {
					jvmName = System.getProperty("java.vendor") + " "
							+ System.getProperty("java.version");
				}
			} catch (Exception ex) {
				// ignore errors getting this param
			}
			sb.append("&jvm=" + URLEncoder.encode(jvmName, "UTF-8"));
			String playerCountry = player.getCountry();
			if (playerCountry == null || playerCountry.length() == 0)
				playerCountry = Locale.getDefault().getCountry();
			sb.append("&country=" + playerCountry);
			sb.append("&name=" + URLEncoder.encode(player.getName(), "UTF-8"));
			sb.append("&userid=" + player.getUserId());
			sb.append("&score=" + score);
			sb.append("&level=" + level);
			// The info parameter is sent only when a label is given.
			if (label != null)
				sb.append("&info=" + URLEncoder.encode(label, "UTF-8"));
			sb.append("&type=" + type);
			sb.append("&hashid=" + SIGNATURE_VERSION);
			if (debug)
				sb.append("&debug=" + debug);

			// The digest is computed over the text built so far and appended last, so every
			// parameter before it is signed.
			sb.append("&digest=" + computeDigest(sb.toString()));

			// Substitution runs after signing, so the digest covers the text as it was before
			// substitution.
			return CharSubstitution.substitute(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the hex form, via the inherited toHex, of MD5 over the key's UTF-8 bytes followed by
	 * the data's.
	 */
	private static String computeDigest(String data) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {
		MessageDigest algorithm = MessageDigest.getInstance("MD5");
		algorithm.reset();
		algorithm.update(PRIVATE_KEY.getBytes("UTF-8"));
		algorithm.update(data.getBytes("UTF-8"));
		byte[] messageDigest = algorithm.digest();
		return toHex(messageDigest);
	}

	public boolean submitScore(PlayerInfo player, int score, int level, String label,
			int type) {
		String query = buildSignedQuery(player, score, level, label, type);
		this.body = query;
		if (query != null) {
			new Thread(this).start();
			return true;
		} else
			return false;
	}

	@Override
	public void run() {
		execute();
	}

}
