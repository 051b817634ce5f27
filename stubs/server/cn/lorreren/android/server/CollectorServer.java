// Stand-in for the collector's profile server (/android/profile.json) and crash server (/ErAndroid): accepts their
// form posts, keeps the well formed ones in memory, prints them (profile data decoded) and answers
// {"code":"000","result":"success"}, else an error.
package cn.lorreren.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CollectorServer implements HttpHandler {
	private final HttpServer server;
	private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

	/** @param port 0 for any free port */
	public CollectorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts a server for the app's runs (port 0 for any free port); returns its URL, for the system property lorreren.server. */
	public static String start(int port) throws IOException {
		return new CollectorServer(port).getUrl();
	}

	/** Value for Config.server (system property lorreren.server). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The first kept post with the given fields ("path", query and form fields), waiting up to millis.
	 * @param nameValues name, value, name, value...
	 */
	public synchronized Map<String, String> waitForPost(long millis, String... nameValues) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (Map<String, String> post : posts) {
				boolean match = true;
				for (int i = 0; i < nameValues.length; i += 2) {
					match &= nameValues[i + 1].equals(post.get(nameValues[i]));
				}
				if (match) {
					return post;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	/** Reverses DeviceUtil.xorEncrypt(data, sessionId). */
	public static String decode(String data, String sessionId) {
		int v = 64222;
		for (byte b : sessionId.getBytes(StandardCharsets.UTF_8)) {
			v ^= b + ((v << 8) + (v >>> 3));
		}
		int k = v >> 3;
		byte[] in = Base64.getMimeDecoder().decode(data);
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (byte) (in[i] ^ k);
			k = in[i];
		}
		return new String(out, StandardCharsets.UTF_8);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> post = new HashMap<String, String>();
		post.put("path", exchange.getRequestURI().getPath());
		parse(exchange.getRequestURI().getRawQuery(), post);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), post);
		boolean ok = "POST".equals(exchange.getRequestMethod()) && wellFormed(post);
		if (ok) {
			synchronized (this) {
				posts.add(post);
				notifyAll();
			}
			String path = post.get("path"), data = post.get("data");
			System.out.println("Collector post " + path + (post.containsKey("type") ? " type " + post.get("type") : "")
					+ ": " + (path.endsWith("/profile.json") ? decode(data, post.get("session_id")) : data));
		}
		byte[] body = (ok ? "{\"code\":\"000\",\"result\":\"success\"}" : "{\"code\":\"400\",\"result\":\"bad request\"}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(ok ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_REQUEST, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static boolean wellFormed(Map<String, String> post) {
		String path = post.get("path");
		if (path.endsWith("/ErAndroid")) {
			return has(post, "session_id", "date", "deviceinfo", "data");
		}
		if (!path.endsWith("/profile.json") || !has(post, "type", "session_id", "date", "data")) {
			return false;
		}
		try {
			return decode(post.get("data"), post.get("session_id")).startsWith(post.get("session_id") + post.get("date"));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean has(Map<String, String> post, String... names) {
		for (String name : names) {
			String value = post.get(name);
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
