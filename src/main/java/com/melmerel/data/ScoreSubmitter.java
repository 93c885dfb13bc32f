package com.melmerel.data;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ScoreSubmitter extends HttpPostTask implements Runnable {

	private static final String PRIVATE_KEY = "";

	private static final int SIGNATURE_VERSION = 2;

	public ScoreSubmitter(URL baseUrl, String gameName, String dataPath,
			ScoreListener listener) {
		super(baseUrl, dataPath, gameName, listener);
		setQuery("");
	}

	private String buildSignedQuery(PlayerInfo player, int score, int level,
			String name, int version) {
		try {
			StringBuffer sb = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			// the parameters to send, signed below together with a secret key
			sb.append("game=" + contentType);
			sb.append("&version=" + this.userAgent);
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
			if (name != null)
				sb.append("&info=" + URLEncoder.encode(name, "UTF-8"));
			sb.append("&type=" + version);
			sb.append("&hashid=" + SIGNATURE_VERSION);
			if (finished)
				sb.append("&debug=" + finished);

			sb2.append(sb);
			sb2.append("&digest=" + computeDigest(sb2.toString()));

			return CharSubstitution.substitute(sb2.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String computeDigest(String data) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {
		MessageDigest algorithm = MessageDigest.getInstance("MD5");
		algorithm.reset();
		algorithm.update(new String(PRIVATE_KEY).getBytes("UTF-8"));
		algorithm.update(data.toString().getBytes("UTF-8"));
		byte[] messageDigest = algorithm.digest();
		return toHex(messageDigest);
	}

	public boolean submitScore(PlayerInfo player, int score, int level, String name,
			int version) {
		String query = buildSignedQuery(player, score, level, name, version);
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
