/*
 * Stand-in for two servers that can't be had here: the Facebook Graph API and the game's CDN. One
 * HTTPS server on this machine (127.0.0.1:443; the tests' JVM maps the names to it through its
 * hosts file and trusts its certificate). The Graph (graph.localhost) is served from
 * stubs/data/graph.json; the CDN (any other name) from the files under stubs/data/cdn/<host>/.
 */
package com.melrilio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
	private static StandInServer sServer;

	private JSONObject mGraph;

	/** Starts the server once for this JVM and loads the graph afresh. */
	public static synchronized StandInServer start() throws Exception {
		if (sServer == null) {
			sServer = new StandInServer();
			char[] password = System.getProperty("standin.server.password").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(System.getProperty("standin.server.keystore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newFixedThreadPool(2));
			server.createContext("/", exchange -> sServer.handle(exchange));
			server.start();
		}
		sServer.mGraph = new JSONObject(new String(Files.readAllBytes(new File(DATA, "graph.json").toPath()), StandardCharsets.UTF_8));
		return sServer;
	}

	/** The app requests that the Graph holds now. */
	public synchronized JSONArray requests() {
		return mGraph.optJSONArray("apprequests");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			if (host.equals("graph.localhost")) {
				synchronized (this) {
					graph(exchange);
				}
			} else {
				cdn(exchange, host);
			}
		} catch (Exception e) {
			send(exchange, 500, e.toString());
		}
	}

	private void cdn(HttpExchange exchange, String host) throws IOException {
		// The raw path names the file, so an encoded slash stays inside one name.
		String path = exchange.getRequestURI().getRawPath();
		File file = new File(new File(DATA, "cdn/" + host), path);
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "Not Found");
		} else {
			send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
	}

	private void graph(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		double version = 2.2;
		if (path.matches("/v\\d+\\.\\d+/.*")) {
			version = Double.parseDouble(path.substring(2, path.indexOf('/', 1)));
			path = path.substring(path.indexOf('/', 1));
		}
		path = path.substring(1);
		// Only the one token in graph.json is accepted here; the Graph API accepts any valid token
		// for the user.
		if (!mGraph.getString("access_token").equals(params.get("access_token"))) {
			sendError(exchange, "Invalid OAuth access token.", "OAuthException", 190);
			return;
		}
		JSONObject me = mGraph.getJSONObject("me");
		String[] fields = params.containsKey("fields") ? params.get("fields").split("\\s*,\\s*") : null;
		if (path.equals("me")) {
			send(exchange, 200, select(me, fields).toString());
		} else if (path.equals("me/friends") || (path.equals("me/invitable_friends") && version >= 2.0)) {
			JSONArray all = mGraph.getJSONArray(path.substring(3));
			int offset = Integer.parseInt(params.containsKey("offset") ? params.get("offset") : "0");
			int limit = Integer.parseInt(params.containsKey("limit") ? params.get("limit") : "0");
			// A missing or zero limit returns the whole list here, while the Graph API applies a
			// default page size.
			int end = limit > 0 ? Math.min(all.length(), offset + limit) : all.length();
			JSONArray page = new JSONArray();
			for (int i = offset; i < end; i++) {
				page.put(select(all.getJSONObject(i), fields));
			}
			// Pages carry only "data" here; the Graph API also returns a "paging" object with
			// cursors or next links.
			send(exchange, 200, new JSONObject().put("data", page).toString());
		} else if (path.equals("me/apprequests")) {
			send(exchange, 200, new JSONObject().put("data", requests()).toString());
		} else if (path.indexOf('/') < 0 && findRequest(path) >= 0) {
			int index = findRequest(path);
			if (exchange.getRequestMethod().equals("DELETE")) {
				JSONArray kept = new JSONArray();
				for (int i = 0; i < requests().length(); i++) {
					if (i != index) {
						kept.put(requests().get(i));
					}
				}
				mGraph.put("apprequests", kept);
				send(exchange, 200, "true");
			} else {
				send(exchange, 200, select(requests().getJSONObject(index), fields).toString());
			}
		} else if (path.indexOf('/') < 0) {
			sendError(exchange, "Unsupported " + exchange.getRequestMethod().toLowerCase() + " request. Object with ID '" + path
					+ "' does not exist", "GraphMethodException", 100);
		} else {
			sendError(exchange, "Unknown path components: /" + path, "OAuthException", 2500);
		}
	}

	// A request is found by its id, or by the part of it before "_".
	private int findRequest(String id) throws JSONException {
		JSONArray requests = requests();
		for (int i = 0; i < requests.length(); i++) {
			String requestId = requests.getJSONObject(i).getString("id");
			if (requestId.equals(id) || requestId.startsWith(id + "_")) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject select(JSONObject object, String[] fields) throws JSONException {
		if (fields == null) {
			return object;
		}
		JSONObject selected = new JSONObject().put("id", object.get("id"));
		for (String field : fields) {
			if (object.has(field)) {
				selected.put(field, object.get(field));
			}
		}
		return selected;
	}

	private static void sendError(HttpExchange exchange, String message, String type, int code) throws IOException, JSONException {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
		send(exchange, 400, new JSONObject().put("error", error).toString());
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
