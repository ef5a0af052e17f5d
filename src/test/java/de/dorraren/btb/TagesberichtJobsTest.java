package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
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

import de.dorraren.stubs.StandInServer;

/** The daily report screens: project choice, report list, report detail, weather download and its settings. */
@RunWith(RobolectricTestRunner.class)
public class TagesberichtJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File xml;
	private StandInServer weather;

	@Before
	public void install() throws Exception {
		TestData.install(app);
		xml = new File(TestData.tbFolder(app), "BTBTagesbericht.xml");
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopWeather() {
		if (weather != null)
			weather.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A second project, 0815, with one report "Abbruch". */
	private void addProjekt0815() throws Exception {
		File root = TestData.root(app);
		File liste = new File(root, "projekte.xml");
		TestData.write(liste, TestData.read(liste).replace("</AvaProjektListe>", "<AvaProjekt id=\"0815\"/></AvaProjektListe>"));
		TestData.write(new File(root, "Projekt_0815/Projekt.xml"), "<Projekt id=\"0815\"><Nummer>2024-020</Nummer><Bezeichnung>Umbau Rathaus</Bezeichnung></Projekt>");
		TestData.write(new File(root, "Projekt_0815/Bautagebuch/BTBTagesbericht_g0815/BTBTagesbericht.xml"),
				"<BTBTagesbericht projektid=\"0815\" tbguid=\"g0815\"><Bezeichnung>Abbruch</Bezeichnung><Datum>2024-06-03</Datum></BTBTagesbericht>");
	}

	private static Spinner projekte(TagesberichtListActivity activity) {
		return (Spinner) activity.getSupportFragmentManager().findFragmentById(R.id.projekt_choice).getView();
	}

	private static ListView reports(TagesberichtListActivity activity) {
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tagesbericht_list)).getListView();
	}

	private static TagesberichtListItemView row(ListView list, int position) {
		return (TagesberichtListItemView) list.getAdapter().getView(position, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static AlertDialog latestDialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private ActivityController<TagesberichtDetailActivity> startDetail() {
		BTBInstanceState state = new BTBInstanceState();
		state.setFolderProjekt(TestData.projekt(app).getPath());
		state.setTBGuid(TestData.TB_GUID);
		Intent intent = new Intent(app, TagesberichtDetailActivity.class);
		state.toIntent(intent);
		return Robolectric.buildActivity(TagesberichtDetailActivity.class, intent).setup();
	}

	/** Today's report on the detail screen, the weather stand-in running, the download icon clicked. */
	private ActivityController<TagesberichtDetailActivity> startWeatherDownload() throws Exception {
		TestData.reportToday(app);
		weather = new StandInServer(0, new File(TestData.root(app), "cloud"));
		weather.pointAppHere();
		ActivityController<TagesberichtDetailActivity> c = startDetail();
		View download = c.get().findViewById(R.id.tagesbericht_detail_imageview_wetter_download);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		return c;
	}

	/** The answer of the weather request: the confirmation dialog after the progress dialog. */
	private static AlertDialog awaitWeather() throws InterruptedException {
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
		return latestDialog();
	}

	private void setLocationRequest(boolean byLocation) {
		BTBSettings settings = new BTBSettings(app);
		settings.setWheatherRequestByLocationRequest(byLocation);
		settings.save();
	}

	@Test
	public void chosenProjectComesBackAtTheNextStartWithItsReports() throws Exception {
		addProjekt0815();
		ActivityController<TagesberichtListActivity> first = Robolectric.buildActivity(TagesberichtListActivity.class).setup();
		projekte(first.get()).setSelection(1);
		idle();
		first.pause().stop().destroy();

		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		idle();
		assertEquals("Umbau Rathaus", projekte(activity).getSelectedItem().toString());
		TagesberichtListItemView row = row(reports(activity), 0);
		assertEquals("Abbruch", text(row, R.id.listItem_tagesbericht_tv_title));
		assertEquals(app.getString(R.string.listitem_tagesbericht_sub_title).replace("#tbdate#",
				android.text.format.DateFormat.getDateFormat(app).format(row.getTagesberichtItem().getTBDate())), text(row, R.id.listItem_tagesbericht_tv_subtitle));
	}

	@Test
	public void deletingProjectsShowsTheNextAndTheLastDeactivatesTheDrawer() throws Exception {
		addProjekt0815();
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		idle();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_projekt_delete));
		AlertDialog confirm = latestDialog();
		assertTrue(message(confirm).contains("„2024-017 - Neubau Kita Sonnenweg“"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(TestData.projekt(app).exists());
		assertEquals("Umbau Rathaus", projekte(activity).getSelectedItem().toString());
		assertEquals("g0815", ((BTBTagesberichtListe.BTBTagesberichtItem) reports(activity).getItemAtPosition(0)).getId());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_projekt_delete));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, reports(activity).getCount());
		ListView drawer = activity.findViewById(R.id.navigation_drawer_tagesbericht);
		assertTrue(drawer.getAdapter().isEnabled(0));
		for (int i = 1; i < drawer.getCount() - 1; i++)
			assertFalse(drawer.getItemAtPosition(i).toString(), drawer.getAdapter().isEnabled(i));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneAddsSelectsAndDeletesReportsBesideTheList() throws Exception {
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		idle();
		View detail = activity.findViewById(R.id.tagesbericht_detail_container);
		assertEquals("Tagesbericht", text(detail, R.id.tagesbericht_detail_ac_textview_bezeichnung));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_list_addTagesbericht));
		idle();
		ListView list = reports(activity);
		assertEquals(2, list.getCount());
		assertEquals(0, list.getCheckedItemPosition());
		String today = android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date());
		assertEquals(today, text(detail, R.id.tagesbericht_detail_datum));
		String neu = ((BTBTagesberichtListe.BTBTagesberichtItem) list.getItemAtPosition(0)).getId();
		assertTrue(new File(TestData.projekt(app), "Bautagebuch/BTBTagesbericht_" + neu + "/BTBTagesbericht.xml").exists());

		list.performItemClick(null, 1, 1);
		idle();
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals(DateFormatOf("2024-05-06"), text(detail, R.id.tagesbericht_detail_datum));

		row(list, 1).findViewById(R.id.listItem_tagesbericht_image_delete).performClick();
		AlertDialog confirm = latestDialog();
		assertTrue(message(confirm).contains("„Tagesbericht“"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(TestData.tbFolder(app).exists());
		assertEquals(1, list.getCount());
		assertEquals(today, text(detail, R.id.tagesbericht_detail_datum));
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.listItem_tagesbericht_image_delete).getVisibility());
	}

	private String DateFormatOf(String xmlDate) {
		return android.text.format.DateFormat.getDateFormat(app).format(de.dorraren.btb.helper.DateHelper.DateFromXml(xmlDate));
	}

	@Test
	public void singlePaneTapOpensTheDetailScreen() {
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		idle();
		assertNull(activity.findViewById(R.id.tagesbericht_detail_container));
		reports(activity).performItemClick(null, 0, 0);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TagesberichtDetailActivity.class.getName(), next.getComponent().getClassName());
		TagesberichtDetailActivity detail = Robolectric.buildActivity(TagesberichtDetailActivity.class, next).setup().get();
		assertEquals("Tagesbericht", text(detail, R.id.tagesbericht_detail_ac_textview_bezeichnung));
	}

	@Test
	public void detailEditsAreSavedOnBack() throws Exception {
		TagesberichtDetailActivity activity = startDetail().get();
		AutoCompleteTextView bezeichnung = activity.findViewById(R.id.tagesbericht_detail_ac_textview_bezeichnung);
		AutoCompleteTextView temperatur = activity.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_temperatur);
		assertEquals("07:00", text(activity, R.id.tagesbericht_detail_zeit_von));
		// not today's report: no weather download
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tagesbericht_detail_imageview_wetter_download).getVisibility());

		View panel = activity.findViewById(R.id.tagesbericht_detail_data_panel_wetter);
		activity.findViewById(R.id.tagesbericht_detail_header_wetter_expand).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		activity.findViewById(R.id.tagesbericht_detail_header_wetter_expand).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		bezeichnung.setText("Bau");
		for (int i = 0; i < 100 && bezeichnung.getAdapter().getCount() != 3; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(3, bezeichnung.getAdapter().getCount());
		bezeichnung.showDropDown();
		bezeichnung.setListSelection(2);
		bezeichnung.performCompletion();
		assertEquals("Baubesprechung", bezeichnung.getText().toString());
		activity.findViewById(R.id.tagesbericht_detail_imageview_zeit_von).performClick();
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		picker.updateTime(6, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		temperatur.setText("9");
		((TextView) activity.findViewById(R.id.tagesbericht_detail_ac_textview_wetter_niederschlag)).setText("Nieselregen");

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		String saved = TestData.read(xml);
		assertTrue(saved, saved.contains("<Bezeichnung>Baubesprechung</Bezeichnung>"));
		assertTrue(saved, saved.contains("<ZeitVon>06:45:00</ZeitVon>") && saved.contains("<ZeitBis>16:30:00</ZeitBis>"));
		assertTrue(saved, saved.contains("<Temperatur>9</Temperatur>") && saved.contains("<Niederschlag>Nieselregen</Niederschlag>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneDescriptionShowsInTheListAtOnceAndUpSavesIt() throws Exception {
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		idle();
		((TextView) activity.findViewById(R.id.tagesbericht_detail_ac_textview_bezeichnung)).setText("Rohbau EG");
		assertEquals("Rohbau EG", text(row(reports(activity), 0), R.id.listItem_tagesbericht_tv_title));

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(TestData.read(xml).contains("<Bezeichnung>Rohbau EG</Bezeichnung>"));
	}

	@Test
	public void weatherByAddressFillsTheFieldsOnYes() throws Exception {
		TagesberichtDetailActivity activity = startWeatherDownload().get();
		AlertDialog confirm = awaitWeather();
		assertTrue(message(confirm), message(confirm).startsWith("Aktuelles Wetter für Berlin (DE)"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("heiter", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_sonne_wolken));
		assertEquals("niederschlagsfrei", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_niederschlag));
		assertEquals("schwacher Wind, SW", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_wind));
		assertEquals("14", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_temperatur));
		assertEquals("62", text(activity, R.id.tagesbericht_detail_ac_textview_wetter_luftfeuchtigkeit));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(TestData.read(xml).contains("<Wind>schwacher Wind, SW</Wind>"));
	}

	/** GPS (20 m) in Hamburg is more accurate than the network fix (500 m) in Berlin. */
	@Test
	public void weatherByLocationUsesTheMoreAccurateFix() throws Exception {
		setLocationRequest(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 53.55, 10.0, 20));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 52.52, 13.4, 500));
		startWeatherDownload();

		AlertDialog confirm = awaitWeather();
		assertTrue(message(confirm), message(confirm).startsWith("Aktuelles Wetter für Hamburg (DE)\nKoordinaten: 53.55° N, 10° E"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Location location(String provider, double lat, double lon, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Without location permission the address is used; a project without address asks for 11011 Berlin. */
	@Test
	public void withoutPermissionAnEmptyAddressFallsBackToBerlin() throws Exception {
		setLocationRequest(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 53.55, 10.0, 20));
		File projekt = new File(TestData.projekt(app), "Projekt.xml");
		TestData.write(projekt, TestData.read(projekt).replaceAll("<Adresse>.*</Adresse>", ""));
		startWeatherDownload();

		assertTrue(message(awaitWeather()).startsWith("Aktuelles Wetter für Berlin (DE)"));
	}

	@Test
	public void weatherErrorPathsNoNetworkAndSecondRequest() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		TagesberichtDetailActivity activity = startWeatherDownload().get();
		assertEquals(app.getString(R.string.tb_wetter_dialag_error_message_no_internet_access), message(latestDialog()));

		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		View download = activity.findViewById(R.id.tagesbericht_detail_imageview_wetter_download);
		download.performClick();
		download.performClick();
		awaitWeather();
		int progress = 0, confirms = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog)
				progress++;
			else if (d.isShowing())
				confirms++;
		}
		assertEquals(1, progress);
		assertEquals(2, confirms); // the no-network dialog and one confirmation
	}

	@Test
	public void weatherSwitchesAreStoredAndReadBack() {
		ActivityController<BTBOptionsActivity> c = Robolectric.buildActivity(BTBOptionsActivity.class).setup();
		Switch byLocation = c.get().findViewById(R.id.btb_options_wheather_data_panel_location_request_switch);
		Switch byAddress = c.get().findViewById(R.id.btb_options_wheather_data_panel_address_request_switch);
		assertTrue(!byLocation.isChecked() && byAddress.isChecked());
		byLocation.performClick();
		assertFalse(byAddress.isChecked());
		assertTrue(new BTBSettings(app).getWheatherRequestByLocationRequest());
		c.pause().stop().destroy();

		c = Robolectric.buildActivity(BTBOptionsActivity.class).setup();
		byLocation = c.get().findViewById(R.id.btb_options_wheather_data_panel_location_request_switch);
		byAddress = c.get().findViewById(R.id.btb_options_wheather_data_panel_address_request_switch);
		assertTrue(byLocation.isChecked() && !byAddress.isChecked());
		byAddress.performClick();
		assertFalse(new BTBSettings(app).getWheatherRequestByLocationRequest());
	}
}
