package de.dorraren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the outside servers the app talks to and that cannot be had here, all on one HTTP
 * port on 127.0.0.1:
 * <ul>
 * <li>Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com), see DropboxStandIn;</li>
 * <li>the Microsoft identity platform (login.microsoftonline.com, authorize and token) and
 * Microsoft Graph (graph.microsoft.com, OneDrive drive items), see MicrosoftStandIn;</li>
 * <li>OpenWeatherMap current weather (api.openweathermap.org), see WeatherStandIn.</li>
 * </ul>
 * The cloud drive is a plain local folder; every call works on it. One folder serves both
 * providers: it is the OneDrive root (the app's folder setting "DORRAREN/SYNC/BTB" is
 * {@code <folder>/DORRAREN/SYNC/BTB}), and its sub-folder {@code DORRAREN} is the Dropbox app
 * folder (the app's "/SYNC/BTB" is {@code <folder>/DORRAREN/SYNC/BTB} as well). Path look-ups
 * ignore letter case, as both services do. stubs/seed is such a folder; copy it before use,
 * because uploads and deletes change the folder.
 * <p>
 * Start alone (after {@code mvn test-compile}):
 * {@code java -cp target/test-classes de.dorraren.stubs.StandInServer <port> <folder>}
 * (port 0 = any free port). The app is pointed at it by the system properties
 * {@code btb.dropbox.host=http://127.0.0.1:<port>},
 * {@code btb.msgraph.authority=http://127.0.0.1:<port>/common/oauth2/v2.0/},
 * {@code btb.msgraph.graph=http://127.0.0.1:<port>/v1.0/} and
 * {@code btb.weather.url=http://127.0.0.1:<port>}; {@link #pointAppHere()} sets them in-process.
 */
public class StandInServer {

	private final HttpServer server;
	private final ExecutorService executor;
	private final File folder;
	private final DropboxStandIn dropbox;
	private final MicrosoftStandIn microsoft;
	private final WeatherStandIn weather;
	private boolean log;

	/** Serves folder (created if missing) on the given port; 0 picks a free one. */
	public StandInServer(int port, File folder) throws IOException {
		this.folder = folder.getCanonicalFile();
		this.folder.mkdirs();
		dropbox = new DropboxStandIn(this);
		microsoft = new MicrosoftStandIn(this);
		weather = new WeatherStandIn();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java -cp target/test-classes de.dorraren.stubs.StandInServer <port> <folder>");
			System.exit(2);
		}
		StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		standIn.log = true;
		String url = standIn.getUrl();
		System.out.println("Stand-in for Dropbox, Microsoft identity/Graph and OpenWeatherMap on " + url
				+ ", cloud drive " + standIn.folder);
		System.out.println("  -Dbtb.dropbox.host=" + url + " -Dbtb.msgraph.authority=" + url + "/common/oauth2/v2.0/"
				+ " -Dbtb.msgraph.graph=" + url + "/v1.0/ -Dbtb.weather.url=" + url);
	}

	/** "http://127.0.0.1:port" */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Sets the system properties that send the app's Dropbox, OneDrive and weather requests here. */
	public void pointAppHere() {
		System.setProperty("btb.dropbox.host", getUrl());
		System.setProperty("btb.msgraph.authority", getUrl() + "/common/oauth2/v2.0/");
		System.setProperty("btb.msgraph.graph", getUrl() + "/v1.0/");
		System.setProperty("btb.weather.url", getUrl());
	}

	/**
	 * A refresh token as a finished sign-in at the authorize page leaves it (the page itself is
	 * not rebuilt), for a client that restores its session without UI.
	 */
	public String signIn(String clientId, String scope) {
		return microsoft.issueRefreshToken(clientId, scope);
	}

	/** Stops the server and clears the system properties that point here. */
	public void stop() {
		for (String key : new String[] { "btb.dropbox.host", "btb.msgraph.authority", "btb.msgraph.graph", "btb.weather.url" })
			if (System.getProperty(key, "").startsWith(getUrl()))
				System.clearProperty(key);
		server.stop(0);
		executor.shutdownNow();
	}

	File getFolder() {
		return folder;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (log)
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		try {
			if (path.startsWith("/2/"))
				dropbox.handle(exchange, path);
			else if (path.startsWith("/v1.0/"))
				microsoft.handleGraph(exchange, path.substring("/v1.0/".length()));
			else if (path.contains("/oauth2/v2.0/"))
				microsoft.handleIdentity(exchange, path.substring(path.indexOf("/oauth2/v2.0/") + "/oauth2/v2.0/".length()));
			else if (path.startsWith("/dl/"))
				microsoft.handleDownload(exchange, path.substring("/dl/".length()));
			else if (path.equals("/data/2.5/weather"))
				weather.handle(exchange);
			else
				send(exchange, 404, "text/plain", "Not found: " + path);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/**
	 * The file at a "/"-separated path below base. Each segment matches an existing entry in any
	 * letter case, else it is taken as written (for new files). Null for "." or "..".
	 */
	static File resolve(File base, String path) {
		File file = base;
		for (String segment : path.split("/")) {
			if (segment.isEmpty())
				continue;
			if (segment.equals(".") || segment.equals("..") || segment.indexOf('\\') >= 0)
				return null;
			File next = new File(file, segment);
			if (!next.exists()) {
				String[] names = file.list();
				if (names != null) {
					for (String name : names) {
						if (name.equalsIgnoreCase(segment)) {
							next = new File(file, name);
							break;
						}
					}
				}
			}
			file = next;
		}
		return file;
	}

	/** "/A/b.xml" for base/A/b.xml, "" for base itself; the names as they are on disk. */
	static String relative(File base, File file) {
		String path = "";
		for (File f = file; f != null && !f.equals(base); f = f.getParentFile())
			path = "/" + f.getName() + path;
		return path;
	}

	static boolean deleteTree(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteTree(f);
		return file.delete();
	}

	static byte[] readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(bytes);
		}
		return bytes.toByteArray();
	}

	/**
	 * Query or form parameters, decoded as UTF-8; the first value of each name counts. Raw UTF-8
	 * bytes (a client may send "Köln" unescaped) reach here as ISO-8859-1 chars and are read back.
	 */
	static Map<String, String> params(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw != null) {
			raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			for (String pair : raw.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.putIfAbsent(name, value);
			}
		}
		return params;
	}

	static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
		send(exchange, status, "application/json", Json.write(json));
	}
}
