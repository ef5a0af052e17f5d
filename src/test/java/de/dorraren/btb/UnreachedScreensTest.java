/*
 * Robolectric tests that launch the process detail, incident list and plan list screens directly
 * by intent through TestData.start. They check what each screen shows and what it writes back to
 * the example report XML. Every test starts from a freshly installed fixture, because install runs
 * before each one, and some tests first edit the XML to add media or incidents. VorkommnisHost
 * hosts the incident list fragment and records the last item it reports; the selection tests read
 * that record after deletes and recreations.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.dorraren.btb.helper.DateHelper;

/** Screens of another version that nothing in the app starts, started by intent: process detail and plan list. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {
	/**
	 * Item id of the example process that the detail tests open.
	 */
	private static final String VORGANG = "3f2a9c4e-0000-4000-8000-0000000000c1";
	/**
	 * Ids of the two incidents that insertVorkommnisse adds. In list order they follow the
	 * example's incident, at positions 1 and 2.
	 */
	private static final String V2 = "3f2a9c4e-0000-4000-8000-000000000202", V3 = "3f2a9c4e-0000-4000-8000-000000000203";
	private final Application app = RuntimeEnvironment.getApplication();
	private File xml;

	@Before
	public void install() throws Exception {
		TestData.install(app);
		// The report XML that tests edit before starting a screen and read back after it closes.
		xml = new File(TestData.tbFolder(app), "BTBTagesbericht.xml");
	}


	/**
	 * The cast means that id has to name a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void vorgangDetailShowsFieldsPhotosAndMemos() throws Exception {
		// The process gets the defect's photo and memo.
		String report = TestData.read(xml);
		// Cuts from the opening FotoGalerie tag through the end of the closing SprachMemoListe
		// tag: 18 is that closing tag's length, so the tag itself is included.
		String media = report.substring(report.indexOf("<FotoGalerie>"), report.indexOf("</SprachMemoListe>") + 18);
		// The copy lands just before the Bemerkungen that starts with Bewehrung, while the
		// original media block stays where it was.
		TestData.write(xml, report.replace("<Bemerkungen>Bewehrung", media + "<Bemerkungen>Bewehrung"));
		try (ActivityController<VorgangDetailActivity> c = TestData.start(VorgangDetailActivity.class, VORGANG)) {
			VorgangDetailActivity a = c.get();
			assertEquals("Bodenplatte betonieren", text(a, R.id.vorgang_detail));
			assertEquals("Rohbauarbeiten", text(a, R.id.vorgang_detail_auftrag_bez_value));
			assertEquals("Bau Schmidt GmbH", text(a, R.id.vorgang_detail_auftrag_firma_value));
			assertEquals(DateHelper.DateToString(a, DateHelper.getDate(2024, 5, 2)), text(a, R.id.vorgang_detail_termin_soll_von));
			assertEquals(DateHelper.DateToString(a, DateHelper.getDate(2024, 5, 3)), text(a, R.id.vorgang_detail_termin_begonnen_am));
			assertEquals("40", text(a, R.id.vorgang_detail_termin_erledigt_proz));
			// Begun with 40 % done: the box cannot be cleared (VorgangDetailFragment:170).
			CheckBox begonnen = a.findViewById(R.id.vorgang_detail_termin_begonnen_check);
			assertTrue(begonnen.isChecked());
			assertFalse(begonnen.isEnabled());
			// These captions come from the inserted photo and memo.
			assertEquals("Achse 3", text(a, R.id.listitem_foto_text));
			assertEquals("Hinweis Bauleiter", text(a, R.id.listitem_memo_text));
		}
	}

	@Test
	public void vorgangDetailSavesTheEndAndRemarksAndGoesUpToTheList() throws Exception {
		try (ActivityController<VorgangDetailActivity> c = TestData.start(VorgangDetailActivity.class, VORGANG)) {
			VorgangDetailActivity a = c.get();
			a.findViewById(R.id.vorgang_detail_imageview_beendet_am).performClick();
			// The icon click opens a date picker, which is picked up as the newest dialog.
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months start at 0, so month 4 is saved as 05 in IstEnde.
			picker.updateDate(2024, 4, 14);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the posted date callback before the views are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(((CheckBox) a.findViewById(R.id.vorgang_detail_termin_beendet_check)).isChecked());
			// Setting the end date ticks the ended box and raises the percentage to 100.
			assertEquals("100", text(a, R.id.vorgang_detail_termin_erledigt_proz));
			((EditText) a.findViewById(R.id.vorgang_detail_Bemerkungen)).setText("Bodenplatte fertig");

			// Home is the up action: the screen finishes and starts the process list with the
			// project folder as an extra.
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			assertTrue(a.isFinishing());
			Intent up = shadowOf(a).getNextStartedActivity();
			assertEquals(VorgangListActivity.class.getName(), up.getComponent().getClassName());
			assertEquals(TestData.projekt(app).getPath(), up.getStringExtra("folder_projekt"));
		}
		// The file is read after the controller has closed and destroyed the activity, so a save
		// made during teardown is included too.
		String saved = TestData.read(xml);
		// Status 2 is saved along with the set end date and 100 %.
		assertTrue(saved.contains("<Status>2</Status>"));
		assertTrue(saved.contains("<IstEnde>2024-05-14</IstEnde>"));
		assertTrue(saved.contains("<IstErledigtProzent>100"));
		assertTrue(saved.contains("<Bemerkungen>Bodenplatte fertig</Bemerkungen>"));
	}

	@Test
	public void vorgangDetailSavesOnBackAlsoAfterARecreation() throws Exception {
		try (ActivityController<VorgangDetailActivity> c = TestData.start(VorgangDetailActivity.class, VORGANG)) {
			// The activity is recreated first, so the save on back has to work from the restored
			// instance.
			c.recreate();
			VorgangDetailActivity a = c.get();
			((EditText) a.findViewById(R.id.vorgang_detail_Bemerkungen)).setText("Bodenplatte fertig");
			// Back is sent as a key press straight to onKeyDown.
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertTrue(TestData.read(xml).contains("<Bemerkungen>Bodenplatte fertig</Bemerkungen>"));
	}

	@Test
	public void vorgangDetailWithoutAnItemLeavesTheReportOnBack() throws Exception {
		String report = TestData.read(xml);
		// No item id is set, so there is no process to write into, and the edited remark must not
		// reach the file.
		try (ActivityController<VorgangDetailActivity> c = TestData.start(VorgangDetailActivity.class, null)) {
			VorgangDetailActivity a = c.get();
			((EditText) a.findViewById(R.id.vorgang_detail_Bemerkungen)).setText("Bodenplatte fertig");
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		// A full text comparison shows that nothing in the report changed.
		assertEquals(report, TestData.read(xml));
	}

	/** A host for the incident list, which no screen of this version hosts: it keeps the last reported item. */
	public static class VorkommnisHost extends FragmentActivity implements VorkommnisListFragment.Callbacks {
		/**
		 * Item id from the latest onItemSelected call; it stays null until one arrives.
		 */
		String reported;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The fragment is added only on first creation. After a recreation the fragment
			// manager restores it, and adding it again would put a second list into
			// android.R.id.content.
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VorkommnisListFragment()).commitNow();
		}

		/**
		 * Looks the fragment up each time, because after a recreation it is a different instance.
		 */
		VorkommnisListFragment list() {
			return (VorkommnisListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}

		@Override
		public void onItemSelected(TBVorkommnisListe liste, String itemId, boolean setDetailContent) {
			reported = itemId;
		}
	}

	/** Two more incidents after the example's one: V2 and V3. */
	private void insertVorkommnisse() throws Exception {
		// Inserted before the closing list tag, so V2 and V3 follow the existing incident. V2's
		// name carries $ and a backslash, which have special meaning in regex replacement strings,
		// and the delete dialog has to show them unchanged.
		TestData.write(xml, TestData.read(xml).replace("</ListeTBVorkommnisse>", "<TBVorkommnis guid=\"" + V2 + "\" id=\"100001\">"
				+ "<Bezeichnung>Kran 20 $ A\\B</Bezeichnung></TBVorkommnis><TBVorkommnis guid=\"" + V3 + "\" id=\"100002\">"
				+ "<Bezeichnung>Sturm</Bezeichnung></TBVorkommnis></ListeTBVorkommnisse>"));
	}

	@Test
	public void vorkommnisDeleteAsksWithTheNameAndTheSelectionStaysOnItsItem() throws Exception {
		insertVorkommnisse();
		try (ActivityController<VorkommnisHost> c = TestData.start(VorkommnisHost.class, V3)) {
			VorkommnisListFragment list = c.get().list();
			list.setActivateOnItemClick(true);
			// Cleared so that only reports caused by the delete are counted.
			c.get().reported = null;
			ListView lv = list.getListView();
			// Binds the row at position 1, which is V2, and clicks its delete icon.
			lv.getAdapter().getView(1, null, lv).findViewById(R.id.listItem_vorkommnis_image_delete).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Soll das Vorkommnis „Kran 20 $ A\\B“ gelöscht werden?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The list was started with V3 selected. After V2 is gone it still reports V3, and V3
			// has moved from position 2 to 1.
			assertEquals(V3, c.get().reported);
			assertEquals(1, lv.getCheckedItemPosition());
		}
	}

	@Test
	public void vorkommnisSelectionSurvivesARecreation() throws Exception {
		insertVorkommnisse();
		try (ActivityController<VorkommnisHost> c = TestData.start(VorkommnisHost.class, null)) {
			// Position 2 is V3, the second inserted incident.
			c.get().list().getListView().performItemClick(null, 2, 0);
			c.recreate();
			// The assertion follows this call on the restored fragment, so the selection has to
			// come back from the saved state.
			c.get().list().setActivateOnItemClick(true);
			assertEquals(V3, c.get().reported);
		}
	}

	@Test
	public void planListShowsThePlansAndOkReturnsTheTickKeptOnRebinding() {
		// An empty item id is still set in the state, unlike null.
		try (ActivityController<BTBPlanListActivity> c = TestData.start(BTBPlanListActivity.class, "")) {
			BTBPlanListActivity a = c.get();
			ListView list = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.btbplan_list)).getListView();
			// The example project has one plan, so the list shows one row.
			assertEquals(1, list.getChildCount());
			BTBPlanListItemView row = (BTBPlanListItemView) list.getChildAt(0);
			assertEquals("Grundriss EG", ((TextView) row.findViewById(R.id.listitem_btbplan_name)).getText().toString());
			assertEquals("A-101 - Grundriss Erdgeschoss", ((TextView) row.findViewById(R.id.listitem_btbplan_text)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.listitem_btbplan_image)).getDrawable());

			// Ticking the row's checkbox marks that plan for the result.
			row.findViewById(R.id.listItem_btbplan_image_checkbox).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Scrolling binds the row again (recycled); the tick stays.
			list.getAdapter().getView(0, row, list);
			// OK finishes with RESULT_OK and puts the ticked plan's GUID in the PlanGuids extra.
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btbplan_liste_ok)));
			ShadowActivity shadow = shadowOf(a);
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_OK, shadow.getResultCode());
			assertEquals("9a8b7c6d-0000-4000-8000-000000000001", shadow.getResultIntent().getStringExtra("PlanGuids"));
		}
	}

	@Test
	public void planListKeepsItsPlansOnRecreationAndCancelReturnsNothing() {
		try (ActivityController<BTBPlanListActivity> c = TestData.start(BTBPlanListActivity.class, "")) {
			// recreate returns the controller, so get yields the new instance.
			BTBPlanListActivity a = c.recreate().get();
			// The new instance loads the plan again: one entry.
			assertEquals(1, ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.btbplan_list)).getListAdapter().getCount());
			assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_btbplan_liste_cancel)));
			assertTrue(a.isFinishing());
			// Cancel finishes with no result intent.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			assertNull(shadowOf(a).getResultIntent());
		}
	}
}
