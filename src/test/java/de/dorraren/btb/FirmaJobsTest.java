/*
 * Tests the report's companies on site: the list in FirmaListActivity, its add panel, the delete
 * dialog, FirmaDetailActivity, the two-pane layout chosen by the large-land qualifier, and the
 * TBFirmenListe model on its own. Every test starts from the files installed in @Before, where the
 * report holds two TBFirma elements, F1 and F2. Persistence is judged by reading
 * BTBTagesbericht.xml back. Several tests rewrite that XML with regular expressions before opening
 * the screen, to set up the case they need. A row's subtitle is the firm's total staff, the sum of
 * its count fields, as the detail test traces from 3 to 8.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The companies on site ("Personal") of the example report: list, add, delete, detail, menu. */
@RunWith(RobolectricTestRunner.class)
public class FirmaJobsTest {
	/**
	 * Robolectric's application, used for the data folders and for granting or checking state.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private File xml;

	@Before
	public void install() throws Exception {
		TestData.install(app);
		xml = new File(TestData.tbFolder(app), "BTBTagesbericht.xml");
	}

	/** As the drawer opens the screen: project folder, number and report. */
	private ActivityController<FirmaListActivity> startList() {
		// A null item opens the list with no particular entry requested.
		return TestData.start(FirmaListActivity.class, null);
	}

	private static ListView list(FirmaListActivity a) {
		return a.findViewById(android.R.id.list);
	}

	/**
	 * Builds a fresh row view from the adapter (convertView null) instead of reading an on-screen
	 * child, so it works before or without layout.
	 */
	private static String row(FirmaListActivity a, int position, int textId) {
		ListView lv = list(a);
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(textId)).getText().toString();
	}

	@Test
	public void listShowsTheReportsFirmsWithStaffCount() {
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			// The example report has Bau Schmidt GmbH (F1, 7 staff) and Elektro Weber (F2, 3
			// staff) in that order.
			assertEquals(2, list(a).getAdapter().getCount());
			assertEquals("Bau Schmidt GmbH", row(a, 0, R.id.listItem_firma_tv_title));
			assertEquals("Arbeitskräfte gesamt: 7", row(a, 0, R.id.listItem_firma_tv_subtitle));
			assertEquals("Arbeitskräfte gesamt: 3", row(a, 1, R.id.listItem_firma_tv_subtitle));
			// GregorianCalendar months start at 0, so 4 is May; the header must end with 6 May
			// 2024 in the device's short date format.
			String date = android.text.format.DateFormat.getDateFormat(a).format(new GregorianCalendar(2024, 4, 6).getTime());
			String header = ((TextView) a.findViewById(R.id.firma_list_header_Bezeichnung)).getText().toString();
			assertTrue(header, header.endsWith(date));
		}
	}

	@Test
	public void addOffersTheMissingContractorAndSavesIt() throws Exception {
		String report = TestData.read(xml);
		// The non-greedy .*? stops at F2's own closing tag, so only Elektro Weber is removed. It
		// is then the one contractor not yet on site, offered as "KurzBez - Sparte".
		TestData.write(xml, report.replaceAll("<TBFirma id=\"F2\">.*?</TBFirma>", ""));
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_firmen_list_add));
			assertEquals(View.VISIBLE, a.findViewById(R.id.firma_add_data_panel).getVisibility());
			ListView offer = a.findViewById(R.id.firma_add_listview_firmen);
			assertEquals(1, offer.getAdapter().getCount());
			assertEquals("Elektro Weber - Elektro", offer.getAdapter().getItem(0));

			// Nothing chosen: nothing added.
			a.findViewById(R.id.firma_add_button_add).performClick();
			assertEquals(1, list(a).getAdapter().getCount());

			offer.setItemChecked(0, true);
			a.findViewById(R.id.firma_add_button_add).performClick();
			// The checked offer is added as the second row and disappears from the offer list,
			// which drops to 0.
			assertEquals(2, list(a).getAdapter().getCount());
			assertEquals("Elektro Weber", row(a, 1, R.id.listItem_firma_tv_title));
			assertEquals(0, offer.getAdapter().getCount());
		}
		// The re-added firm gets id F2 again and stores its short name and trade as the first
		// child elements.
		assertTrue(TestData.read(xml).contains("<TBFirma id=\"F2\"><KurzBez>Elektro Weber</KurzBez><Sparte>Elektro</Sparte>"));
	}

	/** A negative position appends, so several firms keep their given order. */
	@Test
	public void firmsAddedAtANegativePositionAreAppendedInOrder() throws Exception {
		// "F." matches F plus one character, so both F1 and F2 are removed. The model is then
		// loaded from an empty company list and fed every contractor at position -1.
		TestData.write(xml, TestData.read(xml).replaceAll("<TBFirma id=\"F.\">.*?</TBFirma>", ""));
		TBFirmenListe liste = new TBFirmenListe(TestData.projekt(app).getPath(), TestData.TB_GUID);
		liste.load();
		liste.addNewFirma(liste.getAvaFirmenListe().ITEMS, -1);
		// Appending keeps the contractor list's order, so the ids come out F1 then F2.
		assertEquals("F1", liste.ITEMS.get(0).getId());
		assertEquals("F2", liste.ITEMS.get(1).getId());
	}

	@Test
	public void deleteAsksAndRemovesTheFirm() throws Exception {
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			ListView lv = list(a);
			// The delete icon of a row built by the adapter carries its own listener, so clicking
			// it works without the row being attached.
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.listItem_firma_image_delete).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog names the firm inside German quotes „…“.
			assertTrue(shadowOf(dialog).getMessage().toString().contains("„Bau Schmidt GmbH“"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the confirmation's posted work and the list refresh before the count is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, lv.getAdapter().getCount());
			assertEquals("Elektro Weber", row(a, 0, R.id.listItem_firma_tv_title));
		}
		String saved = TestData.read(xml);
		assertFalse(saved.contains("<TBFirma id=\"F1\""));
		assertTrue(saved.contains("<TBFirma id=\"F2\""));
	}

	@Test
	public void deleteAsksForAFirmWithDollarAndBackslashInItsName() throws Exception {
		// The Java literal gives the name Bau A\B 20 $; backslash and dollar are the two
		// characters that String.replaceAll-style replacement treats specially, and the dialog
		// must still show the name verbatim.
		TestData.write(xml, TestData.read(xml).replace("<KurzBez>Bau Schmidt GmbH</KurzBez>", "<KurzBez>Bau A\\B 20 $</KurzBez>"));
		try (ActivityController<FirmaListActivity> c = startList()) {
			ListView lv = list(c.get());
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.listItem_firma_image_delete).performClick();
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("„Bau A\\B 20 $“"));
		}
	}

	@Test
	public void detailActivityEditsCountsAndTheRowShowsTheNewTotal() throws Exception {
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			ListView lv = list(a);
			// In single pane, tapping Elektro Weber starts FirmaDetailActivity; the captured
			// intent is used to build that activity.
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(FirmaDetailActivity.class.getName(), started.getComponent().getClassName());

			try (ActivityController<FirmaDetailActivity> d = Robolectric.buildActivity(FirmaDetailActivity.class, started).setup()) {
				EditText helfer = d.get().findViewById(R.id.firma_detail_edit_AnzHelfer);
				// F2 stores Inhaber 1, Facharbeiter 2 and Helfer 0. Setting Helfer to 5 gives 1 +
				// 0 + 2 + 5 + 0 = 8.
				assertEquals("0", helfer.getText().toString());
				assertEquals("1", ((EditText) d.get().findViewById(R.id.firma_detail_edit_AnzInhaber)).getText().toString());
				helfer.setText("5");
				((EditText) d.get().findViewById(R.id.firma_detail_edit_Bemerkungen)).setText("Kabeltrassen");
				assertTrue(d.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
				assertTrue(d.get().isFinishing());
			}
			// Pausing and resuming the list shows the change saved by the detail activity in the
			// row's subtitle.
			c.pause().resume();
			assertEquals("Arbeitskräfte gesamt: 8", row(a, 1, R.id.listItem_firma_tv_subtitle));
		}
		String saved = TestData.read(xml);
		// The element order checked here is the order in which the saved TBFirma children are
		// written, with AnzGesamt recomputed as 8.
		assertTrue(saved.contains("<Bemerkungen>Kabeltrassen</Bemerkungen><AnzInhaber>1</AnzInhaber><AnzVorarbeiter>0</AnzVorarbeiter>"
				+ "<AnzFacharbeiter>2</AnzFacharbeiter><AnzHelfer>5</AnzHelfer><AnzSonstige>0</AnzSonstige><AnzGesamt>8</AnzGesamt>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneDetailUpdatesTheRowAndSavesOnLeaving() throws Exception {
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			// Idling lets the detail fragment for the first firm attach beside the list.
			shadowOf(Looper.getMainLooper()).idle();
			// The first firm is selected and shown beside the list.
			assertEquals("Bau Schmidt GmbH", ((TextView) a.findViewById(R.id.firma_detail_tv_KurzBez)).getText().toString());
			((EditText) a.findViewById(R.id.firma_detail_edit_AnzSonstige)).setText("3");
			// Setting Sonstige to 3 raises the first firm's total from 7 to 10, and the row shows
			// it at once, before anything is saved.
			assertEquals("Arbeitskräfte gesamt: 10", row(a, 0, R.id.listItem_firma_tv_subtitle));
			// Leaving through Up and closing the controller write the two-pane edit, which the
			// check after the block finds in the file.
			a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		}
		assertTrue(TestData.read(xml).contains("<AnzSonstige>3</AnzSonstige><AnzGesamt>10</AnzGesamt>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void twoPaneDeleteOfTheShownFirmShowsTheNextOne() {
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			ListView lv = list(a);
			// Deleting the firm shown in the detail pane must move the pane to the next remaining
			// firm.
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.listItem_firma_image_delete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Elektro Weber", ((TextView) a.findViewById(R.id.firma_detail_tv_KurzBez)).getText().toString());
		}
	}

	@Test
	public void menuUploadsOpensSettingsAndTheDrawer() {
		try (ActivityController<FirmaListActivity> c = startList()) {
			FirmaListActivity a = c.get();
			// No cloud account: the upload ends at once with the uploader's error dialog.
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tagesbericht_upload)));
			shadowOf(Looper.getMainLooper()).idle();
			// Without a cloud account the upload stops at once, and the dialog shows the
			// no-account message.
			assertEquals(a.getString(R.string.cloud_access_no_account),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings)));
			Intent settings = shadowOf(a).getNextStartedActivity();
			assertEquals(BTBOptionsActivity.class.getName(), settings.getComponent().getClassName());
			// BTBInstanceState reads the extras back, proving the settings intent carries the
			// calling screen and the report guid so the settings screen can return here.
			BTBInstanceState state = new BTBInstanceState();
			state.fromIntent(settings);
			assertEquals(FirmaListActivity.class.getName(), state.getCallerActivityClassName());
			assertEquals(TestData.TB_GUID, state.getTBGuid());

			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			// The drawer slides in frame by frame.
			Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				a.getWindow().getDecorView().draw(canvas);
			}
			assertTrue(((DrawerLayout) a.findViewById(R.id.navigation_drawer_layout_firma_list)).isDrawerOpen(GravityCompat.START));
		}
	}
}
