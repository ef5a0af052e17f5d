package de.dorraren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static de.dorraren.stubs.Json.object;

/**
 * Stands in for the Microsoft identity platform v2.0 (login.microsoftonline.com: the authorize
 * page and the token endpoint) and for the Microsoft Graph v1.0 drive calls of a personal OneDrive
 * (graph.microsoft.com: me/drives, me/drive, me/drive/root[:/path[:]], :/children GET and POST,
 * :/content GET and PUT). The drive root is the served folder (see StandInServer).
 * <p>
 * The authorize page signs in at once: it answers with a redirect to redirect_uri with a code
 * (and the state). The token endpoint redeems codes and refresh tokens for bearer tokens, which
 * it remembers; Graph accepts only those, for an hour. Content downloads redirect to a
 * pre-authenticated URL below /dl/, as Graph does. Children are listed in pages of 200, the next
 * page named by "@odata.nextLink".
 */
final class MicrosoftStandIn {

	private static final String DRIVE_ID = "b5a7c0de00d1";
	private static final long TOKEN_LIFETIME_SECONDS = 3600;
	/** Children per listing page, as Graph's default. */
	private static final int PAGE_SIZE = 200;

	private final StandInServer server;
	/** code -> client_id, redirect_uri, scope */
	private final Map<String, String[]> codes = new HashMap<>();
	/** refresh token -> client_id, scope */
	private final Map<String, String[]> refreshTokens = new HashMap<>();
	/** access token -> expiry in milliseconds */
	private final Map<String, Long> accessTokens = new HashMap<>();
	/** pre-authenticated download key -> file */
	private final Map<String, File> downloads = new HashMap<>();

	MicrosoftStandIn(StandInServer server) {
		this.server = server;
	}

	String issueRefreshToken(String clientId, String scope) {
		String token = "M.R3_" + UUID.randomUUID();
		refreshTokens.put(token, new String[] { clientId, scope });
		return token;
	}

	// ---- identity platform: authorize, token ----

	void handleIdentity(HttpExchange exchange, String endpoint) throws IOException {
		if (endpoint.equals("authorize") && exchange.getRequestMethod().equals("GET")) {
			Map<String, String> q = StandInServer.params(exchange.getRequestURI().getRawQuery());
			String clientId = q.get("client_id");
			String redirectUri = q.get("redirect_uri");
			if (clientId == null || clientId.isEmpty() || redirectUri == null || redirectUri.isEmpty()) {
				StandInServer.send(exchange, 400, "text/html", "<html><body>AADSTS900144: The request body must contain the following parameter: '"
						+ (clientId == null || clientId.isEmpty() ? "client_id" : "redirect_uri") + "'.</body></html>");
				return;
			}
			String answer;
			if (!"code".equals(q.get("response_type"))) {
				answer = "error=unsupported_response_type&error_description="
						+ enc("AADSTS70005: response_type '" + q.get("response_type") + "' is not enabled for the application.");
			} else {
				String code = "M.C" + UUID.randomUUID();
				codes.put(code, new String[] { clientId, redirectUri, q.getOrDefault("scope", "") });
				answer = "code=" + enc(code);
			}
			if (q.get("state") != null)
				answer += "&state=" + enc(q.get("state"));
			exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer);
			StandInServer.send(exchange, 302, null, new byte[0]);
		} else if (endpoint.equals("token") && exchange.getRequestMethod().equals("POST")) {
			token(exchange, StandInServer.params(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8)));
		} else {
			StandInServer.send(exchange, 404, "text/plain", "Not found");
		}
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
		String clientId = form.get("client_id");
		String grantType = form.getOrDefault("grant_type", "");
		String scope;
		if (clientId == null || clientId.isEmpty()) {
			tokenError(exchange, "invalid_request", "AADSTS900144: The request body must contain the following parameter: 'client_id'.");
			return;
		}
		if (grantType.equals("authorization_code")) {
			String[] code = codes.remove(form.getOrDefault("code", ""));
			// A code here is used once but never expires, and code_verifier is not checked; the
			// identity platform lets codes lapse after minutes and requires the verifier when the
			// authorize request sent a code_challenge.
			if (code == null || !code[0].equals(clientId) || !code[1].equals(form.get("redirect_uri"))) {
				tokenError(exchange, "invalid_grant", "AADSTS70000: The provided value for the 'code' parameter is not valid.");
				return;
			}
			scope = code[2];
		} else if (grantType.equals("refresh_token")) {
			String[] refresh = refreshTokens.get(form.getOrDefault("refresh_token", ""));
			if (refresh == null || !refresh[0].equals(clientId)) {
				tokenError(exchange, "invalid_grant", "AADSTS9002313: Invalid request. Request is malformed or invalid.");
				return;
			}
			scope = form.get("scope") == null || form.get("scope").isEmpty() ? refresh[1] : form.get("scope");
		} else {
			tokenError(exchange, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grantType + "'.");
			return;
		}
		String accessToken = "EwB" + UUID.randomUUID().toString().replace("-", "");
		accessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
		Map<String, Object> answer = object("token_type", "Bearer", "scope", scope, "expires_in", TOKEN_LIFETIME_SECONDS,
				"ext_expires_in", TOKEN_LIFETIME_SECONDS, "access_token", accessToken);
		List<String> scopes = Arrays.asList(scope.split(" "));
		if (scopes.contains("offline_access"))
			answer.put("refresh_token", issueRefreshToken(clientId, scope));
		if (scopes.contains("openid")) {
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			// The ID token carries alg none and no signature, unlike the identity platform, whose
			// ID tokens are signed.
			answer.put("id_token", b64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64.encodeToString(Json.write(object("aud", clientId, "iss", server.getUrl() + "/v2.0", "sub", "standin",
							"name", "Bauleiter Test", "preferred_username", "bauleiter@example.org")).getBytes(StandardCharsets.UTF_8)) + ".");
		}
		StandInServer.sendJson(exchange, 200, answer);
	}

	private static void tokenError(HttpExchange exchange, String error, String description) throws IOException {
		StandInServer.sendJson(exchange, 400, object("error", error, "error_description", description));
	}

	// ---- Graph ----

	void handleGraph(HttpExchange exchange, String path) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : "";
		Long expiry = accessTokens.get(token);
		if (expiry == null || expiry < System.currentTimeMillis()) {
			graphError(exchange, 401, "InvalidAuthenticationToken", token.isEmpty() ? "Access token is empty."
					: expiry == null ? "Access token validation failure." : "Lifetime validation failed, the token is expired.");
			return;
		}
		// Any live token issued by this server reaches every drive call, whatever its scope; Graph
		// answers 403 when the token lacks the needed permission.
		String method = exchange.getRequestMethod();
		if (path.equals("me/drives") && method.equals("GET")) {
			StandInServer.sendJson(exchange, 200, object("@odata.context", "https://graph.microsoft.com/v1.0/$metadata#drives",
					"value", List.of(drive())));
			return;
		}
		if (path.equals("me/drive") && method.equals("GET")) {
			StandInServer.sendJson(exchange, 200, drive());
			return;
		}
		String itemPath;
		String action;
		if (path.equals("me/drive/root") || path.equals("me/drive/root:")) {
			itemPath = "";
			action = "";
		} else if (path.startsWith("me/drive/root/")) {
			itemPath = "";
			action = path.substring("me/drive/root/".length());
		} else if (path.startsWith("me/drive/root:/")) {
			String rest = path.substring("me/drive/root:/".length());
			int end = rest.indexOf(":/");
			itemPath = end >= 0 ? rest.substring(0, end) : rest.endsWith(":") ? rest.substring(0, rest.length() - 1) : rest;
			action = end >= 0 ? rest.substring(end + 2) : "";
		} else {
			// Only paths below me/drive/root are served here; addressing by item id
			// (me/drive/items/...), which Graph supports, ends in this error.
			graphError(exchange, 400, "BadRequest", "Resource not found for the segment '" + path.split("/")[0] + "'.");
			return;
		}
		File root = server.getFolder();
		File item = StandInServer.resolve(root, itemPath);
		if (item == null) {
			graphError(exchange, 400, "invalidRequest", "Invalid path.");
		} else if (action.equals("") && method.equals("GET")) {
			if (item.exists())
				StandInServer.sendJson(exchange, 200, item(item));
			else
				notFound(exchange);
		} else if (action.equals("children") && method.equals("GET")) {
			if (!item.exists()) {
				notFound(exchange);
			} else {
				// Graph's pages of at most PAGE_SIZE children; "@odata.nextLink" asks for the next one.
				List<Object> value = new ArrayList<>();
				File[] files = item.listFiles();
				// The $skiptoken is a plain offset into the sorted listing and $top is ignored, so
				// items added or removed between pages shift the rest; Graph's skip tokens are
				// opaque, and Graph honours $top.
				int skip = Integer.parseInt(StandInServer.params(exchange.getRequestURI().getRawQuery()).getOrDefault("$skiptoken", "0"));
				Map<String, Object> answer = object("value", value);
				if (files != null) {
					Arrays.sort(files);
					for (int i = skip; i < files.length && i < skip + PAGE_SIZE; i++)
						value.add(item(files[i]));
					if (files.length > skip + PAGE_SIZE)
						answer.put("@odata.nextLink", server.getUrl() + exchange.getRequestURI().getRawPath() + "?$skiptoken=" + (skip + PAGE_SIZE));
				}
				StandInServer.sendJson(exchange, 200, answer);
			}
		} else if (action.equals("children") && method.equals("POST")) {
			newFolder(exchange, item);
		} else if (action.equals("content") && method.equals("GET")) {
			if (!item.isFile()) {
				notFound(exchange);
			} else {
				String key = UUID.randomUUID().toString();
				downloads.put(key, item);
				// The download key stays valid while this server runs, whereas Graph's
				// pre-authenticated URLs last only a short time.
				exchange.getResponseHeaders().set("Location", server.getUrl() + "/dl/" + key);
				StandInServer.send(exchange, 302, null, new byte[0]);
			}
		} else if (action.equals("content") && method.equals("PUT")) {
			upload(exchange, item);
		} else {
			graphError(exchange, 405, "invalidRequest", "The HTTP method '" + method + "' is not allowed here.");
		}
	}

	/** The pre-authenticated download URL that :/content redirects to; it needs no token. */
	void handleDownload(HttpExchange exchange, String key) throws IOException {
		File file = downloads.get(key);
		if (file == null || !file.isFile())
			StandInServer.send(exchange, 404, "text/plain", "Not found");
		else
			StandInServer.send(exchange, 200, mimeType(file), Files.readAllBytes(file.toPath()));
	}

	/** POST {"name":..,"folder":{}} to a folder's children; conflictBehavior fail (default), replace or rename. */
	private void newFolder(HttpExchange exchange, File parent) throws IOException {
		Object body;
		try {
			body = Json.parse(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			graphError(exchange, 400, "invalidRequest", "Invalid JSON body.");
			return;
		}
		String name = Json.string(body, "name");
		if (!parent.isDirectory()) {
			notFound(exchange);
		} else if (name == null || name.isEmpty() || name.contains("/") || name.equals("..") || name.equals(".")) {
			graphError(exchange, 400, "invalidRequest", "Invalid name.");
		} else if (!(((Map<?, ?>) body).get("folder") instanceof Map)) {
			graphError(exchange, 400, "invalidRequest", "Must provide one of the following facets to create an item: Bundle, File, Folder, RemoteItem");
		} else {
			File folder = StandInServer.resolve(parent, name);
			if (folder.exists()) {
				String behavior = Json.string(body, "@microsoft.graph.conflictBehavior");
				if ("replace".equals(behavior)) {
					StandInServer.deleteTree(folder);
				} else if ("rename".equals(behavior)) {
					folder = renamed(folder);
				} else {
					graphError(exchange, 409, "nameAlreadyExists", "The specified item name already exists.");
					return;
				}
			}
			folder.mkdir();
			StandInServer.sendJson(exchange, 201, item(folder));
		}
	}

	/** PUT content; the parent folders are made as needed; conflictBehavior replace (default), fail or rename. */
	private void upload(HttpExchange exchange, File file) throws IOException {
		byte[] body = StandInServer.readBody(exchange);
		String behavior = StandInServer.params(exchange.getRequestURI().getRawQuery())
				.getOrDefault("@microsoft.graph.conflictBehavior", "replace");
		boolean existed = file.exists();
		if (file.equals(server.getFolder()) || file.isDirectory() || (existed && behavior.equals("fail"))) {
			graphError(exchange, 409, "nameAlreadyExists", "The specified item name already exists.");
			return;
		}
		if (existed && behavior.equals("rename")) {
			file = renamed(file);
			existed = false;
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		StandInServer.sendJson(exchange, existed ? 200 : 201, item(file));
	}

	private static File renamed(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		File result = file;
		for (int n = 1; result.exists(); n++)
			result = new File(file.getParentFile(), name.substring(0, dot) + " " + n + name.substring(dot));
		return result;
	}

	private Map<String, Object> drive() {
		// The quota is fixed, with used always 0 whatever the folder holds; Graph reports the
		// drive's real usage.
		return object("id", DRIVE_ID, "driveType", "personal", "name", "OneDrive",
				"owner", object("user", object("id", DRIVE_ID, "displayName", "Bauleiter Test")),
				"quota", object("total", 5368709120L, "used", 0, "remaining", 5368709120L, "state", "normal"));
	}

	/** A driveItem: the folder or file facet, and parentReference.path like "/drive/root:/DORRAREN/SYNC". */
	private Map<String, Object> item(File file) {
		File root = server.getFolder();
		String relative = StandInServer.relative(root, file);
		String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
		// createdDateTime is the modification time as well, and no eTag or cTag is given, though
		// Graph includes both on drive items.
		Map<String, Object> m = object("id", id(relative), "name", file.equals(root) ? "root" : file.getName(),
				"createdDateTime", modified, "lastModifiedDateTime", modified,
				"size", file.isFile() ? file.length() : 0L);
		if (file.equals(root)) {
			m.put("parentReference", object("driveId", DRIVE_ID, "driveType", "personal"));
			m.put("root", object());
		} else {
			String parent = StandInServer.relative(root, file.getParentFile());
			m.put("parentReference", object("driveId", DRIVE_ID, "driveType", "personal", "id", id(parent),
					"path", "/drive/root:" + parent));
		}
		if (file.isDirectory()) {
			String[] children = file.list();
			m.put("folder", object("childCount", children == null ? 0 : children.length));
		} else {
			m.put("file", object("mimeType", mimeType(file)));
		}
		return m;
	}

	private static String id(String relative) {
		return DRIVE_ID.toUpperCase() + "!" + (relative.isEmpty() ? "101" : Integer.toHexString(relative.toLowerCase().hashCode()));
	}

	private static String mimeType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".xml"))
			return "application/xml";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return "image/jpeg";
		if (name.endsWith(".mp4") || name.endsWith(".m4a"))
			return "audio/mp4";
		return "application/octet-stream";
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		graphError(exchange, 404, "itemNotFound", "The resource could not be found.");
	}

	private static void graphError(HttpExchange exchange, int status, String code, String message) throws IOException {
		StandInServer.sendJson(exchange, status, object("error", object("code", code, "message", message,
				"innerError", object("date", Instant.now().toString().substring(0, 19), "request-id", UUID.randomUUID().toString()))));
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
