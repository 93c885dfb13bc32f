/*
 * Sends the player's changed "user." properties to a server script as a signed query, reusing the
 * background POST machinery of ScoreSubmitter: submitUserProperties builds the query, stores it as
 * the request body and starts a thread whose run calls the inherited execute.
 */
package com.melmerel.data;

import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Manages the background submission of the signed user properties to the server.
 */
public class PropertiesSubmitter extends ScoreSubmitter implements Runnable {

	/**
	 * Prefixed to the query text before hashing, so the digest depends on both.
	 */
	private static final String PRIVATE_KEY = "";

	public PropertiesSubmitter(URL baseUrl, String gameName, String gameVersion,
			ScoreListener listener) {
		super(baseUrl, gameName, gameVersion, listener);
		setQuery("cgi-bin/setproperties2.pl");
	}

	private String buildUserQuery(PlayerInfo player, Properties properties) {
		try {
			StringBuffer sb = new StringBuffer();
			// the parameters to send, signed below together with a secret key
			sb.append("game=" + gameName);
			sb.append("&version=" + gameVersion);
			// Seconds since the epoch, not milliseconds.
			sb.append("&time=" + System.currentTimeMillis() / 1000L);
			// add jvm vendor and version
			String jvmName = "";
			try {
				// When java.version is absent or "0", the VM version stands in for vendor and
				// version.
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
			// Only keys beginning with "user." are sent, in the Properties' own enumeration order,
			// and the digest covers them in that order.
			Enumeration<Object> enumeration = properties.keys();
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				if (key.startsWith("user.")) {
					String value = properties.getProperty(key);
					sb.append("&" + URLEncoder.encode(key, "UTF-8") + "="
							+ URLEncoder.encode(value, "UTF-8"));
				}
			}
			if (debug)
				sb.append("&debug=" + debug);

			// The digest is MD5 over the key bytes followed by everything appended so far, so it
			// is added last and never covers itself.
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(PRIVATE_KEY.getBytes("UTF-8"));
			algorithm.update(sb.toString().getBytes("UTF-8"));
			byte[] messageDigest = algorithm.digest();
			sb.append("&digest=" + toHex(messageDigest));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing MD5 provider, yields null and no request.
			return null;
		}
	}

	public synchronized boolean submitUserProperties(PlayerInfo player, Properties properties) {
		String query = buildUserQuery(player, properties);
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
