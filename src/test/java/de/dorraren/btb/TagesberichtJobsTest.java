/*
 * Robolectric tests for the daily-report screens: the project spinner and project delete on the
 * list, adding, selecting and deleting reports with and without the detail pane, editing the
 * detail, the weather download and the weather switches in the options. Each test starts from
 * TestData.install with storage permissions granted. Many tests read BTBTagesbericht.xml right
 * after back or up, so those actions must write the file before they return. Weather tests point
 * the app at a local StandInServer and wait for the request's progress dialog to close, and the
 * After method stops that server. Dialogs are read through ShadowDialog after idling the main
 * looper, which runs the work posted to it.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.stubs.StandInServer;

/** Daily reports: project choice and delete, report list, report detail, weather download, weather settings. */
@RunWith(RobolectricTestRunner.class)
public class TagesberichtJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File xml;
	/**
	 * Set only by startWeatherDownload and null in the other tests, so stopWeather checks it.
	 */
	private StandInServer weather;

	@Before
	public void install() throws Exception {
		TestData.install(app);
		xml = new File(TestData.tbFolder(app), "BTBTagesbericht.xml");
		// Storage permissions are granted before each test; location permission is granted only
		// where a test does so itself.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopWeather() {
		// Stops the server a weather test started so that it does not outlive its test.
		if (weather != null)
			weather.stop();
	}

	private static void idle() {
		// Runs everything queued on the main looper, such as dialog callbacks and list updates,
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A second project, 0815, with one report "Abbruch" (as in LauncherTest). */
	private void addProjekt0815() throws Exception {
		File root = TestData.root(app);
		File liste = new File(root, "projekte.xml");
		// Appends the project id to projekte.xml, then writes the project file and one report file
		// into the layout Projekt_<id>/Bautagebuch/BTBTagesbericht_<guid>.
		TestData.write(liste, TestData.read(liste).replace("</AvaProjektListe>", "<AvaProjekt id=\"0815\"/></AvaProjektListe>"));
		TestData.write(new File(root, "Projekt_0815/Projekt.xml"), "<Projekt id=\"0815\"><Nummer>2024-020</Nummer><Bezeichnung>Umbau Rathaus</Bezeichnung></Projekt>");
		TestData.write(new File(root, "Projekt_0815/Bautagebuch/BTBTagesbericht_g0815/BTBTagesbericht.xml"),
				"<BTBTagesbericht projektid=\"0815\" tbguid=\"g0815\"><Bezeichnung>Abbruch</Bezeichnung><Datum>2024-06-03</Datum></BTBTagesbericht>");
	}

	private static TagesberichtListActivity startList() {
		// setup takes the activity from create through resume; idling afterwards lets the work
		// posted during start-up finish.
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		idle();
		return activity;
	}

	private static Spinner projekte(TagesberichtListActivity activity) {
		// The root view of the project choice fragment is the spinner itself.
		return (Spinner) activity.getSupportFragmentManager().findFragmentById(R.id.projekt_choice).getView();
	}

	private static ListView reports(TagesberichtListActivity activity) {
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tagesbericht_list)).getListView();
	}

	private static View row(ListView list, int position) {
		// Inflates a new row view on each call, so the view reflects the adapter's data at that
		// moment.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Looks the view up from the window's decor view, which also finds views inside fragments.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static AlertDialog latestDialog() {
		idle();
		// Idles first, so a dialog shown by posted work is already the latest one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		// AlertDialog puts its message in the framework's android.R.id.message TextView.
		return text(dialog.getWindow().getDecorView(), android.R.id.message);
	}

	private void confirm(String messagePart) {
		AlertDialog dialog = latestDialog();
		// The full message serves as the failure text, so a mismatch shows what the dialog said.
		assertTrue(message(dialog), message(dialog).contains(messagePart));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String shown(Date date) {
		// Formats a date the way the app shows it, so the expected texts match whatever format the
		// app uses.
		return DateHelper.DateToString(app, date);
	}

	private static void back(Activity activity) {
		// Sends only the key-down event of the back key, straight to the activity; the tests read
		// the file right after it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private TagesberichtDetailActivity startDetail() {
		return TestData.start(TagesberichtDetailActivity.class, null).get();
	}

	/** Today's report on the detail screen, the weather stand-in running, the download icon clicked. */
	private TagesberichtDetailActivity startWeatherDownload() throws Exception {
		// The download icon is visible only for a report dated today; for the installed report,
		// dated 2024-05-06, detailEditsAreSavedOnBack finds it invisible.
		TestData.reportToday(app);
		// The server serves the cloud folder under the test data root, and pointAppHere makes the
		// app send its requests there.
		weather = new StandInServer(0, new File(TestData.root(app), "cloud"));
		weather.pointAppHere();
		TagesberichtDetailActivity activity = startDetail();
		View download = activity.findViewById(R.id.tagesbericht_detail_imageview_wetter_download);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		return activity;
	}

	/** Waits for the request to end: the confirmation follows the progress dialog. */
	private static AlertDialog awaitWeather() throws InterruptedException {
		// Polls at most 500 times with 20 ms sleeps, about ten seconds in all. Sleeping gives the
		// request time, and idling delivers its result. The loop ends as soon as the latest dialog
		// is no longer a ProgressDialog that is showing.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		return latestDialog();
	}

	private static Location location(String provider, double lat, double lon, float accuracy) {
		// Each fix gets the current time, so both look fresh and only their accuracy tells them
		// apart.
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Asks for the weather by location; the device stands in Hamburg (GPS, 20 m) and Berlin (network, 500 m). */
	private void locateInHamburg() {
		BTBSettings settings = new BTBSettings(app);
		// Stores the choice of location over address before the detail screen reads the settings.
		settings.setWheatherRequestByLocationRequest(true);
		settings.save();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A lower accuracy value means a tighter fix: the GPS fix in Hamburg has 20 m against 500
		// m for the network fix in Berlin, so a choice by accuracy picks Hamburg.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 53.55, 10.0, 20));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 52.52, 13.4, 500));
	}

	@Test
	public void chosenProjectComesBackAtTheNextStartWithItsReports() throws Exception {
		addProjekt0815();
		// The first list instance only selects position 1 and is then taken down through pause,
		// stop and destroy, as when the app is left.
		ActivityController<TagesberichtListActivity> first = Robolectric.buildActivity(TagesberichtListActivity.class).setup();
		projekte(first.get()).setSelection(1);
		idle();
		first.pause().stop().destroy();

		// A fresh instance must come back with the project chosen before and that project's
		// report, so the choice is kept outside the activity.
		TagesberichtListActivity activity = startList();
		assertEquals("Umbau Rathaus", projekte(activity).getSelectedItem().toString());
		View row = row(reports(activity), 0);
		assertEquals("Abbruch", text(row, R.id.listItem_tagesbericht_tv_title));
		// The subtitle is "vom " plus the report date as the app formats it.
		assertEquals("vom " + shown(DateHelper.DateFromXml("2024-06-03")), text(row, R.id.listItem_tagesbericht_tv_subtitle));
	}

	@Test
	public void deletingProjectsShowsTheNextAndTheLastDeactivatesTheDrawer() throws Exception {
		addProjekt0815();
		TagesberichtListActivity activity = startList();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_projekt_delete));
		// The question quotes the number and name of the shown project; after yes, its folder is
		// gone and the spinner moves to the other project.
		confirm("„2024-017 - Neubau Kita Sonnenweg“");
		assertFalse(TestData.projekt(app).exists());
		assertEquals("Umbau Rathaus", projekte(activity).getSelectedItem().toString());
		assertEquals("g0815", ((BTBTagesberichtListe.BTBTagesberichtItem) reports(activity).getItemAtPosition(0)).getId());

		// Deleting the remaining project empties the report list.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_projekt_delete));
		confirm("Umbau Rathaus");
		assertEquals(0, reports(activity).getCount());
		// only the report list (first) and the settings (last) stay enabled
		ListView drawer = activity.findViewById(R.id.navigation_drawer_tagesbericht);
		// i runs from 1 to count minus 2, which skips the first and the last entry.
		for (int i = 1; i < drawer.getCount() - 1; i++)
			assertFalse(drawer.getItemAtPosition(i).toString(), drawer.getAdapter().isEnabled(i));
		assertTrue(drawer.getAdapter().isEnabled(0));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneAddsSelectsAndDeletesReportsBesideTheList() throws Exception {
		TagesberichtListActivity activity = startList();
		View detail = activity.findViewById(R.id.tagesbericht_detail_container);
		String today = shown(new Date()), example = shown(DateHelper.DateFromXml("2024-05-06"));
		// In two-pane mode the detail beside the list shows the first report at start.
		assertEquals(example, text(detail, R.id.tagesbericht_detail_datum));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_list_addTagesbericht));
		idle();
		ListView list = reports(activity);
		// The new report goes to the top and is checked, and the detail switches to it, dated
		// today.
		assertEquals(2, list.getCount());
		assertEquals(0, list.getCheckedItemPosition());
		assertEquals(today, text(detail, R.id.tagesbericht_detail_datum));
		String neu = ((BTBTagesberichtListe.BTBTagesberichtItem) list.getItemAtPosition(0)).getId();
		// Adding a report also creates its own BTBTagesbericht_<id> folder, with a report file,
		// under the project's Bautagebuch folder.
		assertTrue(new File(TestData.projekt(app), "Bautagebuch/BTBTagesbericht_" + neu + "/BTBTagesbericht.xml").exists());

		// Selecting the older report at position 1 brings its date into the detail pane.
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals(example, text(detail, R.id.tagesbericht_detail_datum));

		row(list, 1).findViewById(R.id.listItem_tagesbericht_image_delete).performClick();
		// The question quotes the title and the formatted date. After yes, that report's folder is
		// deleted and the detail falls back to today's report, the only one left.
		confirm("„Tagesbericht“ vom " + example);
		assertFalse(TestData.tbFolder(app).exists());
		assertEquals(1, list.getCount());
		assertEquals(today, text(detail, R.id.tagesbericht_detail_datum));
		// With a single report left, its delete icon is hidden but keeps its space (INVISIBLE, not
		// GONE).
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.listItem_tagesbericht_image_delete).getVisibility());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneDeletingTheShownReportShowsTheNextOne() throws Exception {
		TagesberichtListActivity activity = startList();
		View detail = activity.findViewById(R.id.tagesbericht_detail_container);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_list_addTagesbericht));
		idle();
		((TextView) activity.findViewById(R.id.tagesbericht_detail_ac_textview_bezeichnung)).setText("Gerüst 120$");
		ListView list = reports(activity);
		row(list, 0).findViewById(R.id.listItem_tagesbericht_image_delete).performClick();
		confirm("„Gerüst 120$“ vom " + shown(new Date()));
		assertEquals(1, list.getCount());
		// Deleting the report shown in the detail moves the detail to the remaining report, dated
		// 2024-05-06.
		assertEquals(shown(DateHelper.DateFromXml("2024-05-06")), text(detail, R.id.tagesbericht_detail_datum));
	}

	@Test
	public void singlePaneTapOpensTheDetailScreen() {
		TagesberichtListActivity activity = startList();
		// Without a second pane a tap starts the detail activity instead of filling a pane; the
		// test builds that activity from the captured intent itself.
		reports(activity).performItemClick(null, 0, 0);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TagesberichtDetailActivity.class.getName(), next.getComponent().getClassName());
		TagesberichtDetailActivity detail = Robolectric.buildActivity(TagesberichtDetailActivity.class, next).setup().get();
		// The start time 07:00 comes from the installed report.
		assertEquals("07:00", text(detail, R.id.tagesbericht_detail_zeit_von));
	}

	@Test
	public void detailEditsAreSavedOnBack() throws Exception {
		TagesberichtDetailActivity activity = startDetail();
		// The weather download icon is invisible here because the installed report is not dated
		// today.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tagesbericht_detail_imageview_wetter_download).getVisibility());
		View panel = activity.findViewById(R.id.tagesbericht_detail_data_panel_wetter);
		// The weather panel starts open: the first click on its header collapses it and the second
		// expands it again.
		activity.findViewById(R.id.tagesbericht_detail_header_wetter_expand).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		activity.findViewById(R.id.tagesbericht_detail_header_wetter_expand).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		AutoCompleteTextView bezeichnung = activity.findViewById(R.id.tagesbericht_detail_ac_textview_bezeichnung);
		bezeichnung.setText("Bau");
		// Suggestions are filtered asynchronously, so this waits up to 100 rounds of 10 ms for the
		// three matches for "Bau" before opening the drop-down.
		for (int i = 0; i < 100 && bezeichnung.getAdapter().getCount() != 3; i++) {
			Thread.sleep(10);
			idle();
		}
		bezeichnung.showDropDown();
		idle();
		// The third suggestion, index 2, is Baubesprechung.
		bezeichnung.setListSelection(2);
		bezeichnung.performCompletion();
		assertEquals("Baubesprechung", bezeichnung.getText().toString());

		activity.findViewById(R.id.tagesbericht_detail_imageview_zeit_von).performClick();
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		// 6:45 becomes 06:45:00 in the file, while the untouched end time stays 16:30:00.
		picker.updateTime(6, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((TextView) activity.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_temperatur)).setText("9");

		back(activity);
		String saved = TestData.read(xml);
		assertTrue(saved, saved.contains("<Bezeichnung>Baubesprechung</Bezeichnung>") && saved.contains("<Temperatur>9</Temperatur>"));
		assertTrue(saved, saved.contains("<ZeitVon>06:45:00</ZeitVon>") && saved.contains("<ZeitBis>16:30:00</ZeitBis>"));
	}

	@Test
	public void detailSavesOnBackAlsoAfterARecreation() throws Exception {
		// The detail is recreated before any edit, so the rebuilt instance handles back and must
		// still save to the same report.
		TagesberichtDetailActivity activity = TestData.start(TagesberichtDetailActivity.class, null).recreate().get();
		((TextView) activity.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_temperatur)).setText("9");
		back(activity);
		assertTrue(TestData.read(xml).contains("<Temperatur>9</Temperatur>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneDescriptionShowsInTheListAtOnceAndUpSavesIt() throws Exception {
		TagesberichtListActivity activity = startList();
		((TextView) activity.findViewById(R.id.tagesbericht_detail_ac_textview_bezeichnung)).setText("Rohbau EG");
		// Typing the title in the detail pane updates the list row at once, before any save.
		assertEquals("Rohbau EG", text(row(reports(activity), 0), R.id.listItem_tagesbericht_tv_title));

		// Up writes the title to the file right away.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(TestData.read(xml).contains("<Bezeichnung>Rohbau EG</Bezeichnung>"));
	}

	@Test
	public void weatherByAddressFillsTheFieldsOnYes() throws Exception {
		TagesberichtDetailActivity activity = startWeatherDownload();
		awaitWeather();
		// Lookup by address is the default, and the dialog names Berlin; yes copies the values
		// into the fields, and back saves the wind along with them.
		confirm("Aktuelles Wetter für Berlin (DE)");

		assertEquals("heiter", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_sonne_wolken));
		assertEquals("niederschlagsfrei", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_niederschlag));
		assertEquals("14", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_temperatur));
		assertEquals("62", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_luftfeuchtigkeit));
		back(activity);
		assertTrue(TestData.read(xml).contains("<Wind>schwacher Wind, SW</Wind>"));
	}

	@Test
	public void weatherTimeWithAWesternOffsetKeepsMinuteAndSecond() {
		// The hour stays 15 as given, and the minutes and seconds, 30 and 20, must not shift with
		// the -05:00 offset.
		assertEquals("15:30:20", DateHelper.TimeToXml(DateHelper.TimeFromDateTimeString("2024-06-03T15:30:20-05:00")));
	}

	@Test
	public void weatherByLocationUsesTheMoreAccurateFix() throws Exception {
		locateInHamburg();
		// With fine location permission and locateInHamburg, the message names Hamburg and the
		// coordinates of the GPS fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		startWeatherDownload();

		assertTrue(message(awaitWeather()).startsWith("Aktuelles Wetter für Hamburg (DE)\nKoordinaten: 53.55° N, 10° E"));
	}

	@Test
	public void withoutPermissionAProjectWithoutAddressAsksFor11011Berlin() throws Exception {
		locateInHamburg();
		File projekt = new File(TestData.projekt(app), "Projekt.xml");
		// Removes the Adresse element; the regex has no DOTALL flag, so it matches within one line
		// only.
		TestData.write(projekt, TestData.read(projekt).replaceAll("<Adresse>.*</Adresse>", ""));
		startWeatherDownload();

		// Without location permission the location setting does not lead to the fixes, and without
		// an address the request still names Berlin.
		assertTrue(message(awaitWeather()).startsWith("Aktuelles Wetter für Berlin (DE)"));
	}

	@Test
	public void weatherWithoutNetworkShowsWhyAndASecondRequestIsIgnored() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the download click ends in the no-internet message instead of a
		// request.
		shadowOf(cm).setActiveNetworkInfo(null);
		TagesberichtDetailActivity activity = startWeatherDownload();
		assertEquals(app.getString(R.string.tb_wetter_dialag_error_message_no_internet_access), message(latestDialog()));

		shadowOf(cm).setActiveNetworkInfo(network);
		View download = activity.findViewById(R.id.tagesbericht_detail_imageview_wetter_download);
		// Two quick clicks after the network is back must start only one request.
		download.performClick();
		download.performClick();
		assertTrue(message(awaitWeather()).startsWith("Aktuelles Wetter für Berlin"));
		int progress = 0;
		// getShownDialogs holds every dialog of this test; exactly one ProgressDialog means
		// neither the failed first attempt nor the second click opened another.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress++;
		assertEquals(1, progress);
	}

	@Test
	public void weatherSwitchesAreStoredAndReadBack() {
		ActivityController<BTBOptionsActivity> c = Robolectric.buildActivity(BTBOptionsActivity.class).setup();
		Switch byLocation = c.get().findViewById(R.id.btb_options_wheather_data_panel_location_request_switch);
		Switch byAddress = c.get().findViewById(R.id.btb_options_wheather_data_panel_address_request_switch);
		// Defaults: location off, address on.
		assertTrue(!byLocation.isChecked() && byAddress.isChecked());
		byLocation.performClick();
		// The two switches exclude each other, and a click is stored in BTBSettings at once,
		// without leaving the screen.
		assertFalse(byAddress.isChecked());
		assertTrue(new BTBSettings(app).getWheatherRequestByLocationRequest());
		c.pause().stop().destroy();

		// A new instance reads the stored choice back into both switches.
		c = Robolectric.buildActivity(BTBOptionsActivity.class).setup();
		byLocation = c.get().findViewById(R.id.btb_options_wheather_data_panel_location_request_switch);
		byAddress = c.get().findViewById(R.id.btb_options_wheather_data_panel_address_request_switch);
		assertTrue(byLocation.isChecked() && !byAddress.isChecked());
		byAddress.performClick();
		// Turning address on stores location as false.
		assertFalse(new BTBSettings(app).getWheatherRequestByLocationRequest());
	}
}
