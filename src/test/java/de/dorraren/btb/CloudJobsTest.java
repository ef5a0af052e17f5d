/*
 * Robolectric tests that drive the cloud download, upload and sign-in jobs through the real
 * screens against a StandInServer that serves a per-test copy of the cloud data. Each test runs
 * start() first, which installs the seed data, grants storage permissions and starts the server,
 * and stop() last. The jobs run off the main thread and report through dialogs and listeners
 * posted to the main looper. So the tests poll with await(), which idles that looper between
 * probes, and read each job's final message with answer(). account() puts the settings and stored
 * tokens in place before a screen is built, so the screen finds an existing sign-in.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.FileHelper;
import de.dorraren.stubs.StandInServer;

/** The cloud jobs through the screens, against the Dropbox and OneDrive stand-in on a copy of stubs/seed. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	/**
	 * The same scope goes to server.signIn and is saved under "scope" in the OneDrive preferences,
	 * so the stored refresh token and stored scope match.
	 */
	private static final String SCOPE = "openid offline_access https://graph.microsoft.com/files.readwrite";
	/**
	 * The report folder that the downloaded project 4711 must contain; assertDownloaded checks its
	 * XML and a photo inside it.
	 */
	private static final String REPORT = "BTBTagesbericht_5b8e1d20-7c3a-4f19-8e62-9d4c3b2a1f00";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every helper for preferences, settings, permissions and the started-activity
	 * queue.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	/**
	 * root is the app's data root from TestData.install; btb is the sync folder inside the
	 * server's temp tree, where tests place remote files and look for uploaded ones.
	 */
	private File root, btb;

	@Before
	public void start() throws Exception {
		root = TestData.install(app);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// TemporaryFolder is new for each test, so uploads and deletions in one test never reach
		// the server data of another.
		server = new StandInServer(0, TestData.cloud(tmp.getRoot()));
		server.pointAppHere();
		btb = new File(tmp.getRoot(), "DORRAREN/SYNC/BTB");
	}

	@After
	public void stop() {
		// AuthActivity.result is static, so a Dropbox sign-in result set in one test would
		// otherwise still be there in the next.
		AuthActivity.result = null;
		server.stop();
	}

	/** The account in Settings.xml, signed in (a stored token) unless login is false, and the last import ("" = never). */
	private void account(String name, boolean login, String lastImport) {
		BTBSettings s = new BTBSettings(app);
		s.setImportAccountName(name);
		// An empty lastImport leaves the stored import date and time as they are.
		if (lastImport.length() > 0) {
			// The form is "yyyy-MM-dd HH:mm:ss": "2024-05-07 17:00:00" gives the date "2024-05-07"
			// from substring(0, 10) and the time "17:00:00" from substring(11), which skips the
			// space.
			s.setLastImportDate(DateHelper.DateFromXml(lastImport.substring(0, 10)));
			s.setLastImportTime(DateHelper.TimeFromXml(lastImport.substring(11)));
		}
		s.save();
		// Dropbox counts as signed in through a stored access token "t1", the same token
		// dropboxAnswer later probes; OneDrive counts as signed in through a refresh token that
		// the server issues for the scope.
		if (login && name.equals("Dropbox"))
			dropboxPrefs().edit().putString("dbx-access-token", "t1").commit();
		else if (login)
			oneDrivePrefs().edit().putString("refresh_token", server.signIn("YOUR_MS_GRAPH_CLIENT_ID", SCOPE)).putString("scope", SCOPE).commit();
	}

	private SharedPreferences dropboxPrefs() {
		// The Dropbox token is kept in the app's own preference file, named by a string resource.
		return app.getSharedPreferences(app.getString(R.string.SHARED_PREFERENCE_FILE_KEYS), Context.MODE_PRIVATE);
	}

	private SharedPreferences oneDrivePrefs() {
		// The OneDrive tokens are kept in a separate preference file named after the msgraphsdk
		// package.
		return app.getSharedPreferences("de.dorraren.msgraphsdk", Context.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs every task queued on the main looper; the job listeners and their dialogs only
		// arrive there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until probe gives neither null nor false. */
	private static <T> T await(Supplier<T> probe) throws InterruptedException {
		// At most 500 rounds of idle, probe and a 20 ms sleep, so a job gets about 10 seconds (500
		// × 20 ms) before the test fails.
		for (int i = 0; i < 500; i++) {
			idle();
			T t = probe.get();
			// Null and Boolean.FALSE both mean "not yet"; any other value ends the wait and is
			// returned, so boolean probes yield TRUE and object probes yield the object.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			// The sleep gives the background job thread time to advance between idles.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The message of the dialog that ends a job (not the progress dialog), which is then closed. */
	private static String answer() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so it is excluded by name. Only a dialog still
		// showing counts, which skips a dialog that an earlier answer() has already closed.
		Dialog d = await(() -> {
			Dialog l = ShadowDialog.getLatestDialog();
			return l instanceof AlertDialog && !(l instanceof ProgressDialog) && l.isShowing() ? l : null;
		});
		// Closing the dialog matters: it can stay the latest dialog, and the isShowing test above
		// then keeps the next answer() from returning it again.
		d.dismiss();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private Intent started(Class<?> screen) throws InterruptedException {
		// getNextStartedActivity removes each intent it returns, so intents for other screens are
		// dropped until one for the wanted class shows up.
		return await(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()) ? i : null;
		});
	}

	/** The date dialog's OK, with the date changed first unless it is null. */
	private static void dateDialogOK(java.util.Date date) {
		// Idles first so that a dialog opened by a menu click is actually shown.
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof DownLoadDateDialog);
		// With null the date field keeps whatever the dialog put there.
		if (date != null)
			((TextView) d.findViewById(R.id.dialog_download_date_edit_value)).setText(DateHelper.DateToString(d.getContext(), date));
		d.findViewById(R.id.dialog_download_date_button_OK).performClick();
	}

	private TagesberichtDetailActivity detail() {
		return TestData.start(TagesberichtDetailActivity.class, null).get();
	}

	/**
	 * Checks both projects 4711 and 4712 and the stored import stamp. The report XML must start
	 * with "<?xml", so it is stored as plain XML, unlike the uploaded copy that assertUploaded
	 * checks.
	 */
	private void assertDownloaded(String lastImport) throws Exception {
		assertTrue(new File(root, "Projekt_4712/Projekt.xml").exists());
		assertTrue(new File(root, "Projekt_4711/Bauzeitenplaene/Bauzeitenplan_B1/Vorgaenge.xml").exists());
		assertTrue(TestData.read(new File(root, "Projekt_4711/Bautagebuch/" + REPORT + "/BTBTagesbericht.xml")).startsWith("<?xml"));
		assertTrue(new File(root, "Projekt_4711/Bautagebuch/" + REPORT + "/images/Foto_100001.jpg").exists());
		BTBSettings s = new BTBSettings(app);
		// The stamp is compared in the same "date time" form that account() takes.
		assertEquals(lastImport, DateHelper.DateToXml(s.getLastImportDate()) + " " + DateHelper.TimeToXml(s.getLastImportTime()));
	}

	/** Dropbox by the Dropbox app's sign-in, then OneDrive by its sign-in page; each switch signs the old account out. */
	@Test
	public void accountSwitchesSignInAndTheOldAccountOut() throws Exception {
		// setup() runs the screen through create, start and resume, so its switches are wired up
		// before the clicks.
		ActivityController<BTBOptionsActivity> c = Robolectric.buildActivity(BTBOptionsActivity.class).setup();
		Switch dropbox = c.get().findViewById(R.id.btb_options_sync_cloud_account_dropbox_switch);
		Switch oneDrive = c.get().findViewById(R.id.btb_options_sync_cloud_account_onedrive_switch);
		EditText folder = c.get().findViewById(R.id.btb_options_sync_edit_cloud_sub_folder);

		dropbox.performClick();
		started(AuthActivity.class);
		// The result is set before the pause and resume, so the resumed screen finds a completed
		// Dropbox sign-in that carries the token "t1".
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "t1").putExtra("UID", "1");
		// Pausing and resuming plays the return from the Dropbox sign-in screen.
		c.pause().resume();
		assertEquals("t1", dropboxPrefs().getString("dbx-access-token", ""));
		assertEquals("Dropbox", new BTBSettings(app).getImportAccountName());
		// With Dropbox the sub-folder shows "Apps" and is locked; with OneDrive it becomes
		// editable again.
		assertEquals("Apps", folder.getText().toString());
		assertFalse(folder.isEnabled());

		oneDrive.performClick();
		// Turning OneDrive on turns Dropbox off and clears its stored token at once.
		assertFalse(dropbox.isChecked());
		assertEquals("", dropboxPrefs().getString("dbx-access-token", ""));
		// The revoke at Dropbox runs in the background; the wait ends once the server turns "t1"
		// away with 401.
		await(() -> dropboxAnswer("t1") == 401);
		idle();
		// The sign-in dialog's content view holds the WebView as its first child.
		WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in page is fetched directly without following redirects, so its Location header
		// holds the redirect the page would send the WebView to.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		// Handing that redirect to the WebViewClient plays the browser's navigation. True means
		// the client took the URL over and did not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		// The code exchange runs in the background; it is done once a refresh token is stored.
		await(() -> oneDrivePrefs().contains("refresh_token"));
		assertEquals("OneDrive", new BTBSettings(app).getImportAccountName());
		assertTrue(folder.isEnabled());

		// A second click on the checked OneDrive switch signs out, which removes the refresh token
		// and clears the account name.
		oneDrive.performClick();
		await(() -> !oneDrivePrefs().contains("refresh_token"));
		assertEquals("", new BTBSettings(app).getImportAccountName());
		c.recreate();
		// After recreate the screen must hold exactly one fragment.
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
	}

	/**
	 * Sends the Dropbox account query with a Bearer token and returns the HTTP status; 401 means
	 * the token is no longer accepted.
	 */
	private int dropboxAnswer(String token) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/2/users/get_current_account").openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Authorization", "Bearer " + token);
			return c.getResponseCode();
		} catch (java.io.IOException e) {
			// Supplier.get cannot throw checked exceptions, so the IOException is wrapped for use
			// inside await().
			throw new AssertionError(e);
		}
	}

	@Test
	public void settingsFromTheDrawerKeepFolderAndAutoDownloadAndUpReturns() throws Exception {
		TagesberichtListActivity list = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		ListView drawer = list.findViewById(R.id.navigation_drawer_tagesbericht);
		// The drawer's last entry opens the settings screen.
		drawer.performItemClick(null, drawer.getCount() - 1, 0);
		// The settings screen is built from the intent the list actually started.
		BTBOptionsActivity a = Robolectric.buildActivity(BTBOptionsActivity.class, started(BTBOptionsActivity.class)).setup().get();

		View panel = a.findViewById(R.id.btb_options_sync_data_panel);
		// The panel starts visible: the first click hides it, the second shows it again.
		a.findViewById(R.id.btb_options_sync_header_expand).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		a.findViewById(R.id.btb_options_sync_header_expand).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		a.findViewById(R.id.btb_options_sync_data_panel_auto_download_switch).performClick();
		// The switch writes the setting right away; no save step is needed.
		assertTrue(new BTBSettings(app).getImportAutoDownloadProjekt());
		((EditText) a.findViewById(R.id.btb_options_sync_edit_cloud_sub_folder)).setText(" /Bau Akten/ ");

		// Going up stores the sub-folder: " /Bau Akten/ " is trimmed, its slashes are dropped and
		// "DORRAREN/SYNC/BTB" is added, giving "Bau Akten/DORRAREN/SYNC/BTB".
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals("Bau Akten/DORRAREN/SYNC/BTB", new BTBSettings(app).getImportAccountFolder());
		// Going up starts the list again and finishes the settings screen.
		started(TagesberichtListActivity.class);
		assertTrue(a.isFinishing());
	}

	/** OneDrive: the session is restored at start; then the menu's download finds nothing newer. */
	@Test
	public void autoDownloadAtStartBringsTheProjectsIntoTheChooser() throws Exception {
		// Signed in to OneDrive with no import yet, so everything on the server counts as new.
		account("OneDrive", true, "");
		BTBSettings s = new BTBSettings(app);
		s.setImportAutoDownloadProjekt(true);
		s.save();
		// The automatic download at start finishes the first list and starts a new one.
		TagesberichtListActivity first = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		Intent restart = started(TagesberichtListActivity.class);
		assertTrue(first.isFinishing());
		assertDownloaded("2024-05-07 17:00:00");

		// The list rebuilt from the restart intent must now offer both downloaded projects.
		TagesberichtListActivity list = Robolectric.buildActivity(TagesberichtListActivity.class, restart).setup().get();
		idle();
		Spinner chooser = (Spinner) list.getSupportFragmentManager().findFragmentById(R.id.projekt_choice).getView();
		assertEquals(2, chooser.getCount());
		// The joined entries are passed as the assertion message, so a failure shows what the
		// chooser held.
		String shown = chooser.getItemAtPosition(0) + "|" + chooser.getItemAtPosition(1);
		assertTrue(shown, shown.contains("Sanierung Turnhalle & Mensa"));

		// A menu download with the dialog's date finds nothing newer than the stored stamp. The
		// message template gets "DORRAREN" for the folder and "OneDrive" for the account.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_projekt_download));
		dateDialogOK(null);
		assertEquals(app.getString(R.string.cloud_access_no_download_files).replace("#download_ordner#", "DORRAREN")
				.replace("#cloud_konto#", "OneDrive"), answer());
	}

	/** OneDrive lists a folder in pages; the project exports after 200 other files are on the second. */
	@Test
	public void oneDriveDownloadReadsEveryPageOfTheFolder() throws Exception {
		account("OneDrive", true, "");
		// 200 files named Archiv_1000 to Archiv_1199 fill the listing, so the project exports only
		// turn up after the server's first page.
		for (int i = 0; i < 200; i++)
			TestData.write(new File(btb, "Archiv_" + (1000 + i) + ".txt"), "alt");
		Robolectric.buildActivity(BTBOptionsActivity.class).setup().get().findViewById(R.id.projekt_download).performClick();
		assertEquals(app.getString(R.string.projekt_download_dialog_succes_message), answer());
		assertDownloaded("2024-05-07 17:00:00");
	}

	/** Dropbox: the download icon signs in through the Dropbox app; later the menu finds nothing newer. */
	@Test
	public void settingsDownloadSignsInToDropboxAndImports() throws Exception {
		// Dropbox without a stored token, so the download icon first opens the Dropbox sign-in.
		account("Dropbox", false, "");
		ActivityController<BTBOptionsActivity> c = Robolectric.buildActivity(BTBOptionsActivity.class).setup();
		c.get().findViewById(R.id.projekt_download).performClick();
		started(AuthActivity.class);
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "t1").putExtra("UID", "1");
		c.pause().resume();
		assertEquals(app.getString(R.string.projekt_download_dialog_succes_message), answer());
		assertDownloaded("2024-05-07 17:00:00");

		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_einstellungen_projekt_download));
		dateDialogOK(null);
		// Only the fixed start of the message is checked; the rest names the folder and account.
		assertTrue(answer().startsWith("Keine neuen Download-Dateien auf: "));
	}

	/** An earlier date in the dialog brings the report of 7 May back, not the older projects; the list restarts with it. */
	@Test
	public void reportsSinceTheChosenDateShowAfterTheRestart() throws Exception {
		// The last import is 2024-05-07 17:00:00; the dialog then picks an earlier date.
		account("OneDrive", true, "2024-05-07 17:00:00");
		TagesberichtListActivity list = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_download));
		dateDialogOK(DateHelper.getDate(2024, 5, 6));
		Intent restart = started(TagesberichtListActivity.class);

		// A report download brings only reports, so project 4712 stays absent.
		assertFalse(new File(root, "Projekt_4712").exists());
		list = Robolectric.buildActivity(TagesberichtListActivity.class, restart).setup().get();
		idle();
		ListView reports = ((androidx.fragment.app.ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.tagesbericht_list)).getListView();
		// The restarted list shows two reports.
		assertEquals(2, reports.getCount());
	}

	/** OneDrive, from the detail icon: the folders are created and the files put, the XML encoded. */
	@Test
	public void uploadFromTheDetailIconToOneDrive() throws Exception {
		account("OneDrive", true, "");
		detail().findViewById(R.id.tagesbericht_detail_cloud_upload).performClick();
		assertUploaded();
	}

	/** Dropbox, from the menu: the remote report folder is replaced. */
	@Test
	public void uploadFromTheMenuReplacesTheDropboxFolder() throws Exception {
		account("Dropbox", true, "");
		// A file in the remote report folder that the local report does not have; the upload must
		// remove it.
		File stale = new File(btb, "BTBTagesbericht_" + TestData.TB_GUID + "/alt.txt");
		TestData.write(stale, "alt");
		detail().onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_upload));
		assertUploaded();
		assertFalse(stale.exists());
	}

	/**
	 * Shared by both upload tests: a success message, an encoded XML on the server, and the media
	 * files in their subfolders.
	 */
	private void assertUploaded() throws Exception {
		assertEquals(app.getString(R.string.tagesbericht_upload_dialog_success_message), answer());
		File up = new File(btb, "BTBTagesbericht_" + TestData.TB_GUID);
		File xml = new File(up, "BTBTagesbericht.xml");
		// The uploaded XML starts with the "#CX@" marker rather than "<?xml".
		assertTrue(TestData.read(xml).startsWith("#CX@"));
		// decryptFile rewrites the file in place; the result must equal the local report XML
		// exactly.
		new FileHelper().decryptFile(xml.getPath());
		assertEquals(TestData.read(new File(TestData.tbFolder(app), "BTBTagesbericht.xml")), TestData.read(xml));
		assertTrue(new File(up, "images/Foto_100001.jpg").exists() && new File(up, "audio/SprachNotiz_100001.mp4").exists());
	}

	@Test
	public void withoutNetworkEveryCloudJobSaysSo() throws Exception {
		// With no active network each job must stop with its own no-internet message. answer()
		// closes each dialog, so the next check finds the next job's dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BTBOptionsActivity settings = Robolectric.buildActivity(BTBOptionsActivity.class).setup().get();
		settings.findViewById(R.id.btb_options_sync_cloud_account_onedrive_switch).performClick();
		assertEquals(app.getString(R.string.cloud_account_login_dialag_error_message_no_internet_access), answer());
		settings.findViewById(R.id.projekt_download).performClick();
		assertEquals(app.getString(R.string.projekt_download_dialag_error_message_no_internet_access), answer());

		TagesberichtListActivity list = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_projekt_download));
		assertEquals(app.getString(R.string.projekt_download_dialag_error_message_no_internet_access), answer());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_download));
		assertEquals(app.getString(R.string.tagesbericht_download_dialag_error_message_no_internet_access), answer());
		detail().findViewById(R.id.tagesbericht_detail_cloud_upload).performClick();
		assertEquals(app.getString(R.string.tagesbericht_upload_dialag_error_message_no_internet_access), answer());
	}

	/** No account; a OneDrive folder that is not there; a refused upload (a folder where the XML should go). */
	@Test
	public void cloudErrorsEndTheJobWithTheirMessage() throws Exception {
		// No account() call, so no cloud account is set.
		TagesberichtListActivity list = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_download));
		assertEquals(app.getString(R.string.cloud_access_no_account), answer());

		account("OneDrive", true, "");
		BTBSettings s = new BTBSettings(app);
		// A folder whose first segment does not exist on the server; the message names that folder
		// and OneDrive.
		s.setImportAccountFolder("Nirgends/DORRAREN/SYNC/BTB");
		s.save();
		Robolectric.buildActivity(BTBOptionsActivity.class).setup().get().findViewById(R.id.projekt_download).performClick();
		assertEquals(app.getString(R.string.cloud_access_folder_not_found).replace("#download_ordner#", "Nirgends/DORRAREN/SYNC/BTB")
				.replace("#cloud_konto#", "OneDrive"), answer());

		s.setImportAccountFolder("DORRAREN/SYNC/BTB");
		s.save();
		// mkdirs makes a directory with the XML file's name at the upload target, so the server
		// refuses the file. The job shows the server's error code and message as they come.
		new File(btb, "BTBTagesbericht_" + TestData.TB_GUID + "/BTBTagesbericht.xml").mkdirs();
		detail().findViewById(R.id.tagesbericht_detail_cloud_upload).performClick();
		assertEquals("nameAlreadyExists: The specified item name already exists.", answer());
	}
}
