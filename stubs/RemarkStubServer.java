/*
 * Stand-in for the remark server, which can't be had here. The app calls it as
 * http://remark-app.example/index.php?s=/... (login) and http://remark-server.example/index.php?s=/...
 * (the rest); runs and tests send both names here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * It keeps users and remarks in memory and answers every call from them.
 *
 * Run: java stubs/RemarkStubServer.java PORT [NEWER_VERSION APK_FILE]
 * With NEWER_VERSION and APK_FILE, Android/checkVersion offers that file to any older app version
 * and serves it under /apk/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemarkStubServer {
	private final Map<String, String> users = new HashMap<String, String>();
	private final List<Map<String, String>> remarks = new ArrayList<Map<String, String>>();
	private int nextId = 1;
	private final String newerVersion;
	private final File apk;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		RemarkStubServer stub = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
				args.length > 2 ? new File(args[2]) : null);
		System.out.println("remark stub server on port " + stub.port());
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one). */
	public static RemarkStubServer start(int port, String newerVersion, File apk) throws IOException {
		return new RemarkStubServer(port, newerVersion, apk);
	}

	private RemarkStubServer(int port, String newerVersion, File apk) throws IOException {
		this.newerVersion = newerVersion;
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/apk/") && apk != null && path.endsWith("/" + apk.getName())) {
				send(exchange, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			if (!path.equals("/index.php") || query == null || !query.startsWith("s=/")) {
				send(exchange, 404, "", "text/plain");
				return;
			}
			String[] parts = URLDecoder.decode(query.substring(3), "UTF-8").split("/", -1);
			Map<String, String> p = new HashMap<String, String>();
			for (int i = 2; i < parts.length; i += 2) {
				p.put(parts[i], i + 1 < parts.length ? parts[i + 1] : "");
			}
			if (exchange.getRequestMethod().equals("POST")) {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : form.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
								URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			String action = parts.length > 1 ? parts[0] + "/" + parts[1] : parts[0];
			String user = p.getOrDefault("userName", "");
			boolean known = !user.isEmpty() && users.containsKey(user) && users.get(user).equals(p.get("psw"));
			switch (action) {
			case "Extend/register":
				if (user.isEmpty() || p.getOrDefault("psw", "").isEmpty()) {
					send(exchange, 200, "0", "text/plain");
				} else if (users.containsKey(user)) {
					send(exchange, 200, "2", "text/plain");
				} else {
					users.put(user, p.get("psw"));
					send(exchange, 200, "1", "text/plain");
				}
				break;
			case "Extend/login":
				send(exchange, 200, !users.containsKey(user) ? "2" : known ? "1" : "0", "text/plain");
				break;
			case "Extend/getXmlRemInfos":
				if (!known) {
					send(exchange, 403, "", "text/plain");
					break;
				}
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><remarks>");
				for (Map<String, String> r : remarks) {
					if (r.get("userName").equals(user)) {
						xml.append("<info>");
						for (String tag : new String[] { "id", "content", "media", "repeat", "totime", "repeatNum", "ifDel" }) {
							xml.append('<').append(tag).append('>').append(escape(r.get(tag))).append("</").append(tag).append('>');
						}
						xml.append("</info>");
					}
				}
				send(exchange, 200, xml.append("</remarks>").toString(), "text/xml; charset=utf-8");
				break;
			case "Extend/addRemark":
				if (!known) {
					send(exchange, 200, "0", "text/plain");
					break;
				}
				Map<String, String> r = new HashMap<String, String>();
				for (String key : new String[] { "userName", "content", "totime", "ctime", "repeat", "repeatNum", "media" }) {
					r.put(key, p.getOrDefault(key, ""));
				}
				r.put("id", String.valueOf(nextId++));
				r.put("ifDel", "0");
				remarks.add(r);
				send(exchange, 200, "1", "text/plain");
				break;
			case "Extend/trueDelRemark":
			case "Extend/delRemark":
			case "Extend/updateIfopen":
				boolean done = false;
				for (Iterator<Map<String, String>> it = remarks.iterator(); known && it.hasNext();) {
					Map<String, String> remark = it.next();
					if (remark.get("userName").equals(user) && remark.get("id").equals(p.get("id"))) {
						if (action.equals("Extend/updateIfopen")) {
							remark.put("ifDel", "1");
						} else {
							it.remove();
						}
						done = true;
						break;
					}
				}
				send(exchange, 200, done ? "1" : "0", "text/plain");
				break;
			case "Extend/remarkRefresh":
				send(exchange, known ? 200 : 403, known ? "1" : "", "text/plain");
				break;
			case "Android/checkVersion":
				String url = "";
				if (newerVersion != null && compareVersions(newerVersion, p.getOrDefault("versionName", "")) > 0) {
					url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/" + apk.getName();
				}
				send(exchange, 200, url, "text/plain");
				break;
			default:
				send(exchange, 404, "", "text/plain");
			}
		} finally {
			exchange.close();
		}
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = number(x, i) - number(y, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
	}
}
