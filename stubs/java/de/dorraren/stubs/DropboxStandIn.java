package de.dorraren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static de.dorraren.stubs.Json.object;

/**
 * Stands in for the Dropbox API v2 (RPC endpoints of api.dropboxapi.com, content endpoints of
 * content.dropboxapi.com) as dropbox-core-sdk 4.0.1 calls it for the app: users/get_current_account,
 * auth/token/revoke, files/list_folder, files/get_metadata, files/delete_v2,
 * files/create_folder_v2, files/upload and files/download. Paths are in the app folder, which is
 * the sub-folder DORRAREN of the served folder (see StandInServer). Any bearer token counts as
 * signed in (the sign-in pages are not rebuilt) until it is revoked.
 */
final class DropboxStandIn {

	/** The Dropbox app folder inside the served folder. */
	static final String APP_FOLDER = "DORRAREN";

	private final StandInServer server;
	private final Set<String> revoked = new HashSet<>();

	DropboxStandIn(StandInServer server) {
		this.server = server;
	}

	void handle(HttpExchange exchange, String path) throws IOException {
		exchange.getResponseHeaders().set("X-Dropbox-Request-Id", UUID.randomUUID().toString().replace("-", ""));
		if (!exchange.getRequestMethod().equals("POST")) {
			StandInServer.send(exchange, 405, "text/plain", "Only POST is allowed.");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : "";
		// Any non-empty bearer token passes here unless this server revoked it; Dropbox itself
		// answers 401 invalid_access_token for a token it never issued.
		if (token.isEmpty() || revoked.contains(token)) {
			StandInServer.sendJson(exchange, 401, object("error_summary", "invalid_access_token/",
					"error", object(".tag", "invalid_access_token")));
			return;
		}
		boolean content = path.equals("/2/files/upload") || path.equals("/2/files/download");
		byte[] body = StandInServer.readBody(exchange);
		Object arg;
		try {
			arg = Json.parse(content ? String.valueOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"))
					: new String(body, StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			StandInServer.send(exchange, 400, "text/plain", "Error in call to API function \"" + path.substring(3)
					+ "\": could not decode input as JSON");
			return;
		}
		String argPath = Json.string(arg, "path");
		File file = null;
		if (argPath == null && path.startsWith("/2/files/")) {
			StandInServer.send(exchange, 400, "text/plain", "Error in call to API function \"" + path.substring(3)
					+ "\": request body: missing required field 'path'");
			return;
		} else if (argPath != null) {
			// Only paths that start with "/" (or the empty root path) are taken here, so the "id:"
			// and "ns:" forms that Dropbox accepts get this 400.
			file = argPath.isEmpty() || argPath.startsWith("/") ? StandInServer.resolve(appFolder(), argPath) : null;
			if (file == null) {
				StandInServer.send(exchange, 400, "text/plain", "Error in call to API function \"" + path.substring(3)
						+ "\": request body: path: '" + argPath + "' did not match pattern '(/(.|[\\r\\n])*)?|id:.*|(ns:[0-9]+(/.*)?)'");
				return;
			}
		}
		switch (path) {
		case "/2/users/get_current_account":
			StandInServer.sendJson(exchange, 200, account());
			break;
		case "/2/auth/token/revoke":
			revoked.add(token);
			StandInServer.sendJson(exchange, 200, null);
			break;
		case "/2/files/list_folder":
			if (!file.exists()) {
				pathError(exchange, "path", "not_found");
			} else if (!file.isDirectory()) {
				pathError(exchange, "path", "not_folder");
			} else {
				List<Object> entries = new ArrayList<>();
				// The whole listing comes back in one answer with has_more false, and no endpoint
				// here takes the cursor; Dropbox may page large folders and expects
				// files/list_folder/continue with the cursor.
				list(file, Boolean.TRUE.equals(((Map<?, ?>) arg).get("recursive")), entries);
				StandInServer.sendJson(exchange, 200, object("entries", entries,
						"cursor", "cursor-" + UUID.randomUUID(), "has_more", false));
			}
			break;
		case "/2/files/get_metadata":
			if (file.equals(appFolder()))
				StandInServer.send(exchange, 400, "text/plain", "Error in call to API function \"files/get_metadata\": request body: path: The root folder is unsupported.");
			else if (!file.exists())
				pathError(exchange, "path", "not_found");
			else
				StandInServer.sendJson(exchange, 200, metadata(file, true));
			break;
		case "/2/files/delete_v2":
			if (!file.exists() || file.equals(appFolder())) {
				pathError(exchange, "path_lookup", "not_found");
			} else {
				Object metadata = metadata(file, true);
				StandInServer.deleteTree(file);
				StandInServer.sendJson(exchange, 200, object("metadata", metadata));
			}
			break;
		case "/2/files/create_folder_v2":
			if (file.exists()) {
				StandInServer.sendJson(exchange, 409, object("error_summary", "path/conflict/" + (file.isDirectory() ? "folder/" : "file/"),
						"error", object(".tag", "path", "path", object(".tag", "conflict",
								"conflict", object(".tag", file.isDirectory() ? "folder" : "file")))));
			} else {
				file.mkdirs();
				StandInServer.sendJson(exchange, 200, object("metadata", metadata(file, false)));
			}
			break;
		case "/2/files/upload":
			upload(exchange, (Map<?, ?>) arg, file, body);
			break;
		case "/2/files/download":
			String rev = Json.string(arg, "rev");
			// The rev is the file's modification time in hex, so only the current content exists;
			// Dropbox would serve an older revision named by rev, while this stub answers
			// not_found.
			if (!file.isFile() || (rev != null && !rev.equals(rev(file)))) {
				pathError(exchange, "path", file.isDirectory() ? "not_file" : "not_found");
			} else {
				exchange.getResponseHeaders().set("Dropbox-API-Result", Json.write(metadata(file, false)));
				StandInServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
			break;
		default:
			StandInServer.send(exchange, 400, "text/plain", "Unknown API function: \"" + path.substring(3) + "\"");
		}
	}

	/** Modes "add", "overwrite" and "update" (with the rev it must replace), as a string or tagged. */
	private void upload(HttpExchange exchange, Map<?, ?> arg, File file, byte[] body) throws IOException {
		Object mode = arg.get("mode");
		String tag = mode instanceof Map ? Json.string(mode, ".tag") : mode == null ? "add" : mode.toString();
		if (file.exists() && !tag.equals("overwrite")) {
			boolean sameRev = tag.equals("update") && file.isFile() && rev(file).equals(Json.string(mode, "update"));
			if (!sameRev && Boolean.TRUE.equals(arg.get("autorename")) && !file.isDirectory()) {
				String name = file.getName();
				int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
				for (int n = 1; file.exists(); n++)
					file = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
			} else if (!sameRev) {
				String conflict = file.isDirectory() ? "folder" : "file";
				StandInServer.sendJson(exchange, 409, object("error_summary", "path/conflict/" + conflict + "/",
						"error", object(".tag", "path", "reason", object(".tag", "conflict", "conflict", object(".tag", conflict)),
								"upload_session_id", "")));
				return;
			}
		}
		if (file.isDirectory()) {
			StandInServer.sendJson(exchange, 409, object("error_summary", "path/conflict/folder/",
					"error", object(".tag", "path", "reason", object(".tag", "conflict", "conflict", object(".tag", "folder")),
							"upload_session_id", "")));
			return;
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		StandInServer.sendJson(exchange, 200, metadata(file, false));
	}

	private File appFolder() {
		File folder = StandInServer.resolve(server.getFolder(), APP_FOLDER);
		folder.mkdirs();
		return folder;
	}

	private void list(File dir, boolean recursive, List<Object> entries) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			entries.add(metadata(f, true));
			if (recursive && f.isDirectory())
				list(f, true, entries);
		}
	}

	/** File or folder metadata; tagged where the SDK expects the subtype (lists, get_metadata, delete). */
	private Map<String, Object> metadata(File file, boolean tagged) {
		String display = StandInServer.relative(appFolder(), file);
		Map<String, Object> m = tagged ? object(".tag", file.isDirectory() ? "folder" : "file") : object();
		m.put("name", file.getName());
		m.put("id", "id:" + Integer.toHexString(display.toLowerCase().hashCode()));
		if (file.isFile()) {
			// Both times come from the file's modification time, and any client_modified sent with
			// an upload is ignored; file metadata here also lacks the content_hash that Dropbox
			// returns.
			String modified = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(file.lastModified() / 1000));
			m.put("client_modified", modified);
			m.put("server_modified", modified);
			m.put("rev", rev(file));
			m.put("size", file.length());
		}
		m.put("path_lower", display.toLowerCase());
		m.put("path_display", display);
		return m;
	}

	private static String rev(File file) {
		return String.format("%09x", file.lastModified());
	}

	private static void pathError(HttpExchange exchange, String tag, String reason) throws IOException {
		StandInServer.sendJson(exchange, 409, object("error_summary", tag + "/" + reason + "/",
				"error", object(".tag", tag, tag, object(".tag", reason))));
	}

	private static Object account() {
		return object("account_id", "dbid:AAD0standin000000000000000000000000",
				"name", object("given_name", "Bauleiter", "surname", "Test", "familiar_name", "Bauleiter",
						"display_name", "Bauleiter Test", "abbreviated_name", "BT"),
				"email", "bauleiter@example.org", "email_verified", true, "disabled", false, "country", "DE",
				"locale", "de", "referral_link", "https://db.tt/standin", "is_paired", false,
				"account_type", object(".tag", "basic"),
				"root_info", object(".tag", "user", "root_namespace_id", "1000", "home_namespace_id", "1000"));
	}
}
