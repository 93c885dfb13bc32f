/*
 * Stand-in for the game's web server behind http://games.example/ (and the "secureServer" it
 * names). It serves what the app's callers in com.melmerel.data ask for:
 *   GET  cgi-bin/getproperties.pl   (PropertiesLoader)  settings + the player's user.* values
 *   POST /                          (ScoreSubmitter)    a CharSubstitution-encoded score form
 *   GET  cgi-bin/gethiscore3.pl     (HiScoreLoader)     score lines as HiScoreParser reads them
 *   POST cgi-bin/setproperties2.pl  (PropertiesSubmitter) the player's user.* values
 * Everything it is sent is kept in memory; nothing is canned. The app's URLs stay as they are:
 * start() points the JVM's standard proxy settings (http.proxyHost/http.proxyPort) at this
 * server, so requests for http://games.example/... arrive here as proxy requests with an
 * absolute URI, while requests for 127.0.0.1 (secureServer) go direct (the JDK's default
 * http.nonProxyHosts covers localhost|127.*).
 */
package com.melmerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

	/** The host the app's code names; proxied requests for any other host are refused. */
	public static final String HOST = "games.example";

	/** Date form of HiScoreParser.dateFormat and UserProperties.DATE_FORMAT (local time). */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** The tables of com.melmerel.data.CharSubstitution, reversed here to read a score post. */
	private static final String CONTROL = "abcdefghijklmnopqrstuvwxyz-+=@ABCDEFGHIJKLMNOPQRSTUVWXYZ%^&*";
	private static final String SUBSTITUTE = "mnopqrstuvwxyz-+=@ABCDEFGHIJKLMNOPQRSTUVWXYZ%^&*abcdefghijkl";

	/** Entries every getproperties.pl reply carries; tests and the start may change them. */
	public final Properties settings = new Properties();

	/** Every score posted, as its form fields plus "date" (when it arrived). */
	public final List<Properties> scores = Collections.synchronizedList(new ArrayList<Properties>());

	/** The user.* values posted to setproperties2.pl, by userid. */
	public final Map<String, Properties> users = Collections.synchronizedMap(new LinkedHashMap<String, Properties>());

	/** Per userid: name, country, game of the last post, and "date.<key>" for each user.* key. */
	private final Map<String, Properties> userInfo = Collections.synchronizedMap(new HashMap<String, Properties>());

	private final HttpServer server;
	private final ExecutorService executor;

	private GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "GameServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();

		settings.setProperty("adTypePri", "ADMOB:70,AMAZON:30");
		settings.setProperty("adInterstitialTypePri", "ADMOB:70,AMAZON:30");
		settings.setProperty("appsAvailable", "com.melmerel.blocks,com.melmerel.bunny,com.melmerel.daylight,"
				+ "com.melmerel.othello,com.melmerel.ghostmunch,com.melmerel.quiz,com.melmerel.snooker,"
				+ "com.melmerel.tiltsquish,com.melmerel.word,com.melmerel.yahtzee");
		settings.setProperty("recentChanges", "v1.29: Hi-score boards for every game"
				+ "|v1.30: Play online against other players|v1.31: Next version: more pictures");
		settings.setProperty("secureServer", "http://127.0.0.1:" + getPort() + "/");
	}

	/** Starts the server on a free port and routes the JVM's plain-HTTP proxy to it. */
	public static GameServer start() throws IOException {
		GameServer s = new GameServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	// ---- routing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();	// absolute (http://games.example/...) when proxied
			if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(HOST)) {
				reply(ex, 502, "text/plain", "Not a proxy for " + uri.getHost() + "\n");
				return;
			}
			String path = uri.getPath() == null ? "" : uri.getPath();
			while (path.startsWith("/"))
				path = path.substring(1);
			String method = ex.getRequestMethod();
			Map<String, String> query = parseForm(uri.getRawQuery());

			if (path.equals("cgi-bin/getproperties.pl") && method.equals("GET")) {
				getProperties(ex, query);
			} else if (path.equals("cgi-bin/gethiscore3.pl") && method.equals("GET")) {
				getHiScores(ex, query);
			} else if (path.equals("cgi-bin/setproperties2.pl") && method.equals("POST")) {
				setProperties(ex, parseForm(readBody(ex)));
			} else if (path.isEmpty() && method.equals("POST")) {
				submitScore(ex, parseForm(unsubstitute(readBody(ex))));
			} else {
				reply(ex, 404, "text/plain", "No " + method + " " + path + "\n");
			}
		} catch (IllegalArgumentException e) {	// bad %-escape or number
			reply(ex, 400, "text/plain", "Error: " + e.getMessage() + "\n");
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", "Error: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	// ---- cgi-bin/getproperties.pl?game=&version=&marketName=[&userid=] ----

	private void getProperties(HttpExchange ex, Map<String, String> q) throws IOException {
		if (q.get("game") == null) {
			reply(ex, 400, "text/plain", "Error: no game\n");
			return;
		}
		Properties out = new Properties();
		for (String key : settings.stringPropertyNames())
			out.setProperty(key, settings.getProperty(key));
		String userid = q.get("userid");
		Properties values = userid == null ? null : users.get(userid);
		Properties info = userid == null ? null : userInfo.get(userid);
		if (values != null && info != null) {
			// UserProperties.parseAndMerge takes "value,yyyy-MM-dd HH:mm:ss".
			for (String key : values.stringPropertyNames())
				out.setProperty(key, values.getProperty(key) + "," + info.getProperty("date." + key));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.store(bytes, "game server stand-in: " + q.get("game") + " " + q.get("version"));
		reply(ex, 200, "text/plain; charset=ISO-8859-1", bytes.toByteArray());
	}

	// ---- POST / : the score form, CharSubstitution-encoded ----

	private void submitScore(HttpExchange ex, Map<String, String> form) throws IOException {
		for (String required : new String[] { "game", "userid", "score" }) {
			if (form.get(required) == null) {
				reply(ex, 400, "text/plain", "Error: no " + required + "\n");
				return;
			}
		}
		Long.parseLong(form.get("userid"));
		Integer.parseInt(form.get("score"));
		Properties record = new Properties();
		record.putAll(form);
		record.setProperty("date", LocalDateTime.now().format(DATE));
		scores.add(record);
		// HttpPostTask reads the reply byte by byte as chars, so it stays ASCII.
		reply(ex, 200, "text/plain", "OK score " + form.get("score") + " saved\n");
	}

	// ---- POST cgi-bin/setproperties2.pl : plain form with user.* entries ----

	private void setProperties(HttpExchange ex, Map<String, String> form) throws IOException {
		String userid = form.get("userid");
		if (userid == null) {
			reply(ex, 400, "text/plain", "Error: no userid\n");
			return;
		}
		Long.parseLong(userid);
		String now = LocalDateTime.now().format(DATE);
		int count = 0;
		synchronized (users) {
			Properties values = users.computeIfAbsent(userid, k -> new Properties());
			Properties info = userInfo.computeIfAbsent(userid, k -> new Properties());
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (e.getKey().startsWith("user.")) {
					values.setProperty(e.getKey(), e.getValue());
					info.setProperty("date." + e.getKey(), now);
					count++;
				}
			}
			for (String key : new String[] { "name", "country", "game" })
				if (form.get(key) != null)
					info.setProperty(key, form.get(key));
		}
		reply(ex, 200, "text/plain", "OK " + count + " properties saved for " + userid + "\n");
	}

	// ---- cgi-bin/gethiscore3.pl?game=&version=[&count=][&userid=|&userids=][&year=][&month=]
	//      [&recentDays=][&type=] ----

	private void getHiScores(HttpExchange ex, Map<String, String> q) throws IOException {
		String game = q.get("game");
		if (game == null) {
			// HiScoreLoader ends the load on a "#Error:" line (table state FAILED).
			reply(ex, 200, "text/plain; charset=UTF-8", "#Error: no game\n");
			return;
		}
		int count = q.get("count") == null ? 50 : Integer.parseInt(q.get("count"));
		Integer type = q.get("type") == null ? null : Integer.valueOf(q.get("type"));
		LocalDateTime since = q.get("recentDays") == null ? null
				: LocalDateTime.now().minusDays(Integer.parseInt(q.get("recentDays")));
		Integer year = q.get("year") == null ? null : Integer.valueOf(q.get("year"));
		Integer month = q.get("month") == null ? null : Integer.valueOf(q.get("month"));
		List<String> ids = new ArrayList<String>();
		if (q.get("userid") != null)
			ids.add(q.get("userid"));
		if (q.get("userids") != null)
			for (String id : q.get("userids").split(","))
				ids.add(id.trim());

		// Rows: date, name, country, userid, platform, score, label, type. The app's views show
		// the platform column as the player's name (HiScoreWriter writes the name there), so the
		// name goes in both. ", " keeps an empty field a token of its own for StringTokenizer.
		List<Object[]> rows = new ArrayList<Object[]>();	// {date, name, country, userid, score, label, type}
		if (game.endsWith("_rank")) {
			// The ranking: players of the base game by their stored user.rating, best first;
			// the label is user.stars (shown starred on board 9).
			String base = game.substring(0, game.length() - "_rank".length());
			synchronized (users) {
				for (Map.Entry<String, Properties> e : users.entrySet()) {
					Properties values = e.getValue();
					Properties info = userInfo.get(e.getKey());
					String rating = values.getProperty("user.rating");
					if (rating == null || info == null || !base.equals(info.getProperty("game")))
						continue;
					rows.add(new Object[] { LocalDateTime.parse(info.getProperty("date.user.rating"), DATE),
							info.getProperty("name"), info.getProperty("country"), e.getKey(),
							Integer.parseInt(rating), values.getProperty("user.stars", ""), 0 });
				}
			}
		} else {
			synchronized (scores) {
				for (Properties s : scores) {
					if (!game.equals(s.getProperty("game")))
						continue;
					int t = Integer.parseInt(s.getProperty("type", "0"));
					if (type != null && t != type)
						continue;
					rows.add(new Object[] { LocalDateTime.parse(s.getProperty("date"), DATE),
							s.getProperty("name"), s.getProperty("country"), s.getProperty("userid"),
							Integer.parseInt(s.getProperty("score")), s.getProperty("info", ""), t });
				}
			}
		}
		// HiScoreTable keeps higher scores first for every board; equal scores keep arrival order.
		rows.sort((a, b) -> Integer.compare((Integer) b[4], (Integer) a[4]));

		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Object[] r : rows) {
			LocalDateTime date = (LocalDateTime) r[0];
			if (since != null && date.isBefore(since))
				continue;
			if (year != null && date.getYear() != year)
				continue;
			if (month != null && date.getMonthValue() != month)
				continue;
			if (!ids.isEmpty() && !ids.contains(r[3]))
				continue;
			if (n >= count)
				break;
			n++;
			String name = field(r[1]);
			sb.append(date.format(DATE)).append(", ").append(name).append(", ").append(field(r[2]))
					.append(", ").append(r[3]).append(", ").append(name).append(", ").append(r[4])
					.append(", ").append(field(r[5])).append(", ").append(r[6]).append('\n');
		}
		if (n == 0)
			sb.append("# no scores for ").append(game).append('\n');	// a comment: empty table
		reply(ex, 200, "text/plain; charset=UTF-8", sb.toString());
	}

	// ---- helpers ----

	/** A value that can't break a score line: no commas or line ends. */
	private static String field(Object value) {
		return value == null ? "" : value.toString().replaceAll("[,\\r\\n]", " ").trim();
	}

	/** The inverse of CharSubstitution.substitute. */
	static String unsubstitute(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			int p = SUBSTITUTE.indexOf(text.charAt(i));
			sb.append(p >= 0 ? CONTROL.charAt(p) : text.charAt(i));
		}
		return sb.toString();
	}

	/** k=v&k=v (URL-encoded) into a map; the last of a repeated key wins. */
	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (text == null)
			return form;
		for (String pair : text.trim().split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.put(key, value);
		}
		return form;
	}

	private static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
