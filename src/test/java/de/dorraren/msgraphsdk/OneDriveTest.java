package de.dorraren.msgraphsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.dorraren.btb.BTBSettings;
import de.dorraren.btb.CloudDrive;
import de.dorraren.btb.TestData;
import de.dorraren.btb.helper.DateHelper;

/** CloudDrive's OneDrive jobs against a small local server that answers like the token endpoint and Graph. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
	private static final String BTB = "/v1.0/me/drive/root:/Bau Akten/DORRAREN/SYNC/BTB";
	private static final String[] NOT_FOUND = {"404", "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"not found\"}}"};
	private static final String[] CREATED = {"201", "{\"id\":\"1\"}"};

	private final Map<String, String[]> routes = new HashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final AtomicInteger done = new AtomicInteger();
	private HttpServer server;
	private String base;
	private Activity activity;
	private File root;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("btb.msgraph.authority", base + "/auth/");
		System.setProperty("btb.msgraph.graph", base + "/v1.0/");
		route("POST /auth/token", 200, "{\"access_token\":\"a1\",\"refresh_token\":\"r2\"}");
		route("GET " + BTB, 200, "{\"name\":\"BTB\",\"folder\":{}}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = TestData.root(activity);
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("btb.msgraph.authority");
		System.clearProperty("btb.msgraph.graph");
	}

	@Test
	public void downloadRestoresTheSessionAndImportsNewItems() throws Exception {
		String report = "P4711_d20240102030405_BTBTagesbericht_abc";
		route("GET " + BTB + ":/children", 200, children("BTB", "file", "BTBProjekt_4711_d20240102030405.xml", "folder", "TBUpload"));
		route("GET " + BTB + "/TBUpload:/children", 200, children("TBUpload", "folder", report));
		route("GET " + BTB + "/TBUpload/" + report + ":/children", 200, children(report, "file", "BTBTagesbericht.xml"));
		route("GET " + BTB + "/BTBProjekt_4711_d20240102030405.xml:/content", 302, base + "/dl/1");
		route("GET /dl/1", 200, new String(Files.readAllBytes(Paths.get(getClass().getResource("/export/BTBProjekt_4711.xml").toURI())), UTF_8));
		route("GET " + BTB + "/TBUpload/" + report + "/BTBTagesbericht.xml:/content", 200, "<BTBTagesbericht/>");
		CloudDrive drive = oneDrive("r1");

		drive.DownLoad();
		await(drive);

		assertFalse(drive.getErrorMessage(), drive.hasErrors());
		assertTrue(new File(root, "Projekt_4711/Projektbeteiligte/Projektbeteiligte.xml").exists());
		assertEquals("<BTBTagesbericht/>", TestData.read(new File(root, "Projekt_4711/Bautagebuch/BTBTagesbericht_abc/BTBTagesbericht.xml")));
		assertEquals("2024-01-02", DateHelper.DateToXml(new BTBSettings(activity).getLastImportDate()));
		assertTrue(requests.contains("POST /auth/token null client_id=YOUR_MS_GRAPH_CLIENT_ID&refresh_token=r1&scope=openid+offline_access&grant_type=refresh_token"));
		assertTrue(requests.contains("GET " + BTB + ":/children Bearer a1 "));
		assertTrue(requests.contains("GET /dl/1 null "));
		assertEquals("r2", prefs().getString("refresh_token", null));
	}

	@Test
	public void uploadCreatesTheMissingFoldersAndPutsEveryFile() throws Exception {
		TestData.install(activity);
		CloudDrive drive = oneDrive("r1");

		drive.Upload(TestData.tbFolder(activity).getPath());
		await(drive);

		assertFalse(drive.getErrorMessage(), drive.hasErrors());
		String tb = BTB + "/BTBTagesbericht_" + TestData.TB_GUID;
		assertTrue(requests.contains("POST " + BTB + ":/children Bearer a1 {\"name\":\"BTBTagesbericht_" + TestData.TB_GUID + "\",\"folder\":{}}"));
		assertTrue(requests.contains("POST " + tb + ":/children Bearer a1 {\"name\":\"images\",\"folder\":{}}"));
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("PUT " + tb + "/BTBTagesbericht.xml:/content?@microsoft.graph.conflictBehavior=replace Bearer a1 #CX@")));
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("PUT " + tb + "/images/Foto_100001.jpg:/content")));
	}

	@Test
	public void loginExchangesTheCodeOfTheAuthorizePage() throws Exception {
		route("GET /auth/authorize", 302, OAuth.REDIRECT_URI + "?code=c1");
		CloudDrive drive = oneDrive(null);

		drive.login();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		await(drive);

		assertFalse(drive.getErrorMessage(), drive.hasErrors());
		assertFalse(dialog.isShowing());
		assertTrue(requests.contains("POST /auth/token null client_id=YOUR_MS_GRAPH_CLIENT_ID&code=c1&redirect_uri="
				+ "https%3A%2F%2Flogin.microsoftonline.com%2Fcommon%2Foauth2%2Fnativeclient&grant_type=authorization_code"));
		assertEquals("r2", prefs().getString("refresh_token", null));
	}

	@Test
	public void failedListingOrUploadEndsTheRunWithAnError() throws Exception {
		CloudDrive drive = oneDrive("r1");
		drive.DownLoad();
		await(drive);
		assertTrue(drive.getErrorMessage().startsWith("itemNotFound: not found"));

		TestData.install(activity);
		route("PUT " + BTB + "/BTBTagesbericht_" + TestData.TB_GUID + "/BTBTagesbericht.xml:/content", 507,
				"{\"error\":{\"code\":\"quotaLimitReached\",\"message\":\"full\"}}");
		drive.Upload(TestData.tbFolder(activity).getPath());
		await(drive);
		assertEquals("quotaLimitReached: full", drive.getErrorMessage());
	}

	/** A CloudDrive on OneDrive with folder "Bau Akten/DORRAREN/SYNC/BTB" and, unless null, a stored refresh token. */
	private CloudDrive oneDrive(String refreshToken) {
		BTBSettings settings = new BTBSettings(activity);
		settings.setImportAccountName("OneDrive");
		settings.setImportAccountFolder("Bau Akten/DORRAREN/SYNC/BTB");
		settings.save();
		if (refreshToken != null)
			prefs().edit().putString("refresh_token", refreshToken).putString("scope", "openid offline_access").commit();
		CloudDrive drive = new CloudDrive(activity, null);
		CloudDriveListener listener = new CloudDriveListener();
		drive.setCloudDriveLoginListener(listener);
		drive.setCloudDriveDownloadListener(listener);
		drive.setCloudDriveUploadListener(listener);
		return drive;
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("de.dorraren.msgraphsdk", Context.MODE_PRIVATE);
	}

	/** Idles the main looper until the next completion, then checks that no second one follows. */
	private void await(CloudDrive drive) throws InterruptedException {
		int before = done.get();
		for (int n = 0; n < 1000 && done.get() == before; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, done.get());
	}

	private void route(String request, int status, String body) {
		routes.put(request, new String[] {String.valueOf(status), body});
	}

	/** A children listing: pairs of facet ("file" or "folder") and name, all below parent. */
	private static String children(String parent, String... items) {
		StringBuilder json = new StringBuilder("{\"value\":[");
		for (int n = 0; n < items.length; n += 2)
			json.append(n == 0 ? "" : ",").append("{\"name\":\"").append(items[n + 1]).append("\",\"").append(items[n])
					.append("\":{},\"parentReference\":{\"path\":\"/drive/root:/Bau Akten/DORRAREN/SYNC/").append(parent).append("\"}}");
		return json.append("]}").toString();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		requests.add(key + (query == null || key.contains("authorize") ? "" : "?" + query) + " "
				+ exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		String[] answer = routes.getOrDefault(key, key.startsWith("GET") ? NOT_FOUND : CREATED);
		int status = Integer.parseInt(answer[0]);
		byte[] body = status == 302 ? new byte[0] : answer[1].getBytes(UTF_8);
		if (status == 302)
			exchange.getResponseHeaders().add("Location", answer[1]);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private class CloudDriveListener implements CloudDrive.CloudDriveLoginListener, CloudDrive.CloudDriveDownloadListener,
			CloudDrive.CloudDriveUploadListener {
		@Override public void OnLoginCompleted(CloudDrive source) { done.incrementAndGet(); }
		@Override public void OnDownloadCompleted(CloudDrive source) { done.incrementAndGet(); }
		@Override public void OnDownloadProgress(CloudDrive source, int current, int total, String message) {}
		@Override public void OnUploadCompleted(CloudDrive source) { done.incrementAndGet(); }
		@Override public void OnUploadProgress(CloudDrive source, int current, int total, String message) {}
	}
}
