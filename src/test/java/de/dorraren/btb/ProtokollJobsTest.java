/*
 * Robolectric tests that work the minutes screens through their views and menu items, then check
 * the rows shown and the report XML written to disk. Each test starts from the data that
 * TestData.install puts in place before it. Most tests read BTBTagesbericht.xml only after the
 * try-with-resources block has closed the activity controller, so the assertions cover anything
 * the activity writes as it closes. Tests marked large-land run the list with the detail pane
 * beside it, and the others use the separate detail activity. The last two tests load the
 * open-instruction list directly, without any activity.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.dorraren.btb.TBProtokollListe.TBProtokollItem;
import de.dorraren.btb.helper.DateHelper;

/** Minutes with their instructions (drawer entry Protokoll), and the order of the open instructions. */
@RunWith(RobolectricTestRunner.class)
public class ProtokollJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File xml;

	@Before
	public void install() throws Exception {
		TestData.install(app);
		// Path of the report file that the list and detail screens load and save; tests compare
		// its text after the activity is gone.
		xml = new File(TestData.tbFolder(app), "BTBTagesbericht.xml");
	}

	/**
	 * Starts the minutes list activity through TestData.start, which returns the controller that
	 * each test closes to end the activity.
	 */
	private ActivityController<ProtokollListActivity> startList() {
		return TestData.start(ProtokollListActivity.class, "");
	}

	/**
	 * The minutes are rows of the ListFragment held in R.id.protokoll_list; its ListView gives
	 * both the items and the views of the rows.
	 */
	private static ListView list(ProtokollListActivity a) {
		return ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.protokoll_list)).getListView();
	}

	/**
	 * Adapter items are TBProtokollItem objects for minutes and instructions alike; getItemArt
	 * tells them apart.
	 */
	private static TBProtokollItem row(ProtokollListActivity a, int position) {
		return (TBProtokollItem) list(a).getAdapter().getItem(position);
	}

	@Test
	public void listShowsMinutesWithTheirInstructionsUnderTheHeader() {
		try (ActivityController<ProtokollListActivity> c = startList()) {
			ProtokollListActivity a = c.get();
			String date = DateHelper.DateToString(a, DateHelper.getDate(2024, 5, 6));
			assertEquals("Protokolle - Projekt 2024-017 - Tagesbericht vom " + date,
					((TextView) a.findViewById(R.id.protokoll_list_header_Bezeichnung)).getText().toString());
			ListView list = list(a);
			// One minute and its one instruction; the adapter inflates a different view class for
			// each kind, as the instanceof checks below show.
			assertEquals(2, list.getCount());
			View minute = list.getAdapter().getView(0, null, list);
			View instruction = list.getAdapter().getView(1, null, list);
			assertTrue(minute instanceof ProtokollListItemView);
			assertEquals("Baubesprechung 1", ((TextView) minute.findViewById(R.id.listItem_protokoll_tv_title)).getText().toString());
			assertTrue(instruction instanceof ProtokollAnweisungListItemView);
			assertEquals("Fluchtweg freihalten", ((TextView) instruction.findViewById(R.id.listItem_protokoll_anweisung_tv_title)).getText().toString());
		}
	}

	@Test
	public void menuAddsMinuteAndInstructionAndDuplicatesTheSelectedInstruction() throws Exception {
		try (ActivityController<ProtokollListActivity> c = startList()) {
			ProtokollListActivity a = c.get();
			// The first row is activated on start; the new minute follows its block and opens in the detail screen.
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_protokoll_list_addProtokoll));
			// Rows 0 and 1 are the first minute and its instruction, so the new minute lands at
			// position 2.
			TBProtokollItem minute = row(a, 2);
			assertEquals(TBProtokollItem.ItemArt.Protokoll, minute.getItemArt());
			// Adding a minute also starts the detail activity, and its intent carries the new
			// item's guid as the item_id extra.
			Intent detail = shadowOf(a).getNextStartedActivity();
			assertEquals(ProtokollDetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(minute.getGuid(), detail.getStringExtra("item_id"));

			// The new instruction goes under the new minute at position 3, which makes four rows.
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_protokoll_list_addProtokollAnweisung));
			assertEquals(4, list(a).getCount());
			assertSame(minute, row(a, 3).getParentItem()); // S5

			// Clicking position 1 selects the original instruction, which the duplicate action
			// then copies.
			list(a).performItemClick(null, 1, 0);
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_protokoll_list_dupProtokollAnweisung));
			// The copy goes in right after the original, at position 2, and pushes the new minute
			// and its instruction down by one. It keeps the original's parent, title and
			// responsible contractor.
			TBProtokollItem copy = row(a, 2);
			assertSame(row(a, 0), copy.getParentItem());
			assertEquals("Fluchtweg freihalten", copy.getBezeichnung());
			assertEquals("AU1", copy.getVerantwortlicherAuftragId());
		}
		String saved = TestData.read(xml);
		// split gives one more piece than there are markers, so subtracting one counts the
		// elements: two minutes, and three instructions (the original, the added one and the
		// copy).
		assertEquals(2, saved.split("<TBProtokoll ").length - 1);
		assertEquals(3, saved.split("<TBAnweisung ").length - 1);
		// Nothing is subtracted here: three pieces mean the title occurs twice, in the original
		// and in the copy, so the added instruction does not carry it.
		assertEquals(3, saved.split("Fluchtweg freihalten").length);
	}

	@Test
	public void rowIconsDeleteAfterConfirmation() throws Exception {
		try (ActivityController<ProtokollListActivity> c = startList()) {
			ListView list = list(c.get());
			// getView with no convertView inflates a fresh row, yet the delete icon on that row
			// still acts on the list's data, as the row counts below show.
			list.getAdapter().getView(1, null, list).findViewById(R.id.listItem_protokoll_anweisung_image_delete).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Anweisung löschen", shadowOf(dialog).getTitle().toString());
			// The negative button cancels the delete, so after idling the list still has both
			// rows.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Idling the main looper runs the work the dialog button posts before the row count is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, list.getCount());

			// Deleting the minute takes its instruction with it, so the list drops from two rows
			// to none.
			list.getAdapter().getView(0, null, list).findViewById(R.id.listItem_protokoll_image_delete).performClick();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Soll das Protokoll „Baubesprechung 1“ gelöscht werden?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, list.getCount());
		}
		// The saved file keeps neither the minute element nor the instruction's text.
		String saved = TestData.read(xml);
		assertFalse(saved.contains("<TBProtokoll "));
		assertFalse(saved.contains("Fluchtweg"));
	}

	@Test
	public void deleteAsksForAnInstructionWithDollarAndBackslashInItsName() throws Exception {
		// $ and \ are special in java.util.regex replacement strings; the message must still quote
		// the title Treppe A\B 20 $ character for character.
		TestData.write(xml, TestData.read(xml).replace("Fluchtweg freihalten", "Treppe A\\B 20 $"));
		try (ActivityController<ProtokollListActivity> c = startList()) {
			ListView list = list(c.get());
			list.getAdapter().getView(1, null, list).findViewById(R.id.listItem_protokoll_anweisung_image_delete).performClick();
			assertEquals("Soll die Anweisung „Treppe A\\B 20 $“ gelöscht werden?",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void detailOfAnInstructionOpenedWithoutEditsIsNotModified() {
		// Opens the detail activity directly on this item id, without the list.
		try (ActivityController<ProtokollDetailActivity> c = TestData.start(ProtokollDetailActivity.class, "3f2a9c4e-0000-4000-8000-000000000102")) {
			// Idling first lets the work posted during start-up run before the modified flag is
			// read; only opening and showing the item must leave the flag false.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(((ProtokollDetailFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.protokoll_detail_container)).getModified());
		}
	}

	@Test
	@Config(qualifiers = "large-land")
	public void galleryPhotoAfterARecreationGoesToTheShownInstruction() throws Exception {
		Uri uri = TestData.galleryImage(app);
		try (ActivityController<ProtokollListActivity> c = startList()) {
			// Selects the instruction so the detail pane beside the list shows it.
			list(c.get()).performItemClick(null, 1, 0);
			shadowOf(Looper.getMainLooper()).idle();
			// recreate rebuilds the activity and its fragments as a configuration change does; the
			// result below goes to the new instance.
			c.recreate();
			shadowOf(Looper.getMainLooper()).idle();
			// Delivers the gallery image's uri as an OK result to the recreated activity, which
			// must still know which instruction is shown.
			c.get().onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
		}
		String saved = TestData.read(xml);
		// Only the text between the first <TBAnweisung and the first </TBAnweisung> is checked,
		// which is the selected instruction, so the photo must land there.
		assertTrue(saved.substring(saved.indexOf("<TBAnweisung "), saved.indexOf("</TBAnweisung>")).contains("<Foto "));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void detailBesideTheListEditsTheInstructionAndSavesOnLeaving() throws Exception {
		try (ActivityController<ProtokollListActivity> c = startList()) {
			ProtokollListActivity a = c.get();
			list(a).performItemClick(null, 1, 0);
			shadowOf(Looper.getMainLooper()).idle();
			EditText beschreibung = a.findViewById(R.id.protokoll_detail_edit_Beschreibung);
			assertEquals("Material aus dem Treppenhaus raeumen", beschreibung.getText().toString());
			beschreibung.setText("Treppenhaus bis Freitag raeumen");

			a.findViewById(R.id.protokoll_detail_ausfuehren_bis_imageview_calendar).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months count from 0, so month 4 is May and the file later holds
			// 2024-05-10.
			picker.updateDate(2024, 4, 10);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			Spinner verantwortlich = a.findViewById(R.id.protokoll_detail_spinner_verantwortlich);
			// Picks the spinner position of the participant with id A200; the saved
			// Verantwortlicher element below carries that id and its short name.
			verantwortlich.setSelection(SpinnerProjektBeteiligter.getIndexProjektBeteiligter(null, "A200", verantwortlich));
			shadowOf(Looper.getMainLooper()).idle();

			View fotos = a.findViewById(R.id.protokoll_detail_data_panel_fotos);
			View expand = a.findViewById(R.id.protokoll_detail_header_fotos_expand);
			// The expand header toggles the photo panel: the first click shows it and the second
			// hides it again.
			expand.performClick();
			assertEquals(View.VISIBLE, fotos.getVisibility());
			expand.performClick();
			assertEquals(View.GONE, fotos.getVisibility());

			// Selecting the minute saves the instruction; its detail hides the person responsible.
			list(a).performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, a.findViewById(R.id.protokoll_detail_panel_input_verantwortlich).getVisibility());
		}
		String saved = TestData.read(xml);
		assertTrue(saved.contains("<Beschreibung>Treppenhaus bis Freitag raeumen</Beschreibung>"));
		assertTrue(saved.contains("<DatumErledigenBis>2024-05-10</DatumErledigenBis>"));
		// The chosen participant is stored with id A200, an empty auftragid attribute and its
		// short name.
		assertTrue(saved.contains("<Verantwortlicher auftragid=\"\" id=\"A200\"><Text/><KurzBez>Planwerk Architekten</KurzBez>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void deletingAMinuteAboveTheShownInstructionKeepsItsMinuteForTheNextInstruction() throws Exception {
		try (ActivityController<ProtokollListActivity> c = startList()) {
			ProtokollListActivity a = c.get();
			// After these two adds the rows are: 0 the first minute, 1 its instruction, 2 the new
			// minute, 3 the new instruction, which the detail pane shows.
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_protokoll_list_addProtokoll));
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_protokoll_list_addProtokollAnweisung));
			shadowOf(Looper.getMainLooper()).idle();
			TBProtokollItem minute = row(a, 2);
			// The first minute goes with its instruction: two rows above the shown one.
			ListView list = list(a);
			list.getAdapter().getView(0, null, list).findViewById(R.id.listItem_protokoll_image_delete).performClick();
			// Confirming removes rows 0 and 1, so the new minute moves to position 0 and the shown
			// instruction moves to position 1.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The next instruction must go under the minute held as an object above, not under
			// whatever now sits at its old position; three rows result.
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_protokoll_list_addProtokollAnweisung));
			assertEquals(3, list.getCount());
			assertSame(minute, row(a, 2).getParentItem());
		}
	}

	@Test
	public void singlePaneDetailSavesOnUp() throws Exception {
		try (ActivityController<ProtokollDetailActivity> c = TestData.start(ProtokollDetailActivity.class, "3f2a9c4e-0000-4000-8000-000000000101")) {
			EditText beschreibung = c.get().findViewById(R.id.protokoll_detail_edit_Beschreibung);
			assertEquals("Woechentliche Runde", beschreibung.getText().toString());
			beschreibung.setText("Runde mit Bauherr");
			c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			// android.R.id.home finishes the detail activity; the file is read after the
			// controller is closed and must hold the new description.
			assertTrue(c.get().isFinishing());
		}
		assertTrue(TestData.read(xml).contains("<Beschreibung>Runde mit Bauherr</Beschreibung>"));
	}

	/** An open instruction of the project that got its own element in the report gives its photo list. */
	@Test
	public void openInstructionCopiedIntoTheReportGivesItsPhotoList() {
		// Built from the project folder and the report guid; load fills ITEMS, which is read here
		// without any activity.
		TBOffeneAnweisungListe liste = new TBOffeneAnweisungListe(TestData.projekt(app).getPath(), TestData.TB_GUID);
		liste.load();
		TBOffeneAnweisungListe.TBOffeneAnweisungItem anweisung = liste.ITEMS.get(1);
		// Asks for the photo gallery element with true, then expects the photo list to exist and
		// be empty.
		anweisung.getElementFotoGalerie(true);
		assertEquals(0, anweisung.getTBFotoListe().ITEMS.size());
	}

	/** A title that is only a number sorts by its number, after "2 Foo" (S11). */
	@Test
	public void openInstructionsSortBareNumbersByValue() throws Exception {
		// Rewrites the open-instruction file: the existing title becomes "2 Foo", and everything
		// from the first Anweisung element to the end of the list is appended again with id b002
		// and title "3".
		File offen = new File(TestData.projekt(app), "Bautagebuch/OffeneAnweisungen.xml");
		String text = TestData.read(offen).replace("Bauzaun Nordseite schliessen", "2 Foo");
		String second = text.substring(text.indexOf("<Anweisung "), text.indexOf("</ListeAnweisungen>"))
				.replace("b001", "b002").replace("2 Foo", "3");
		TestData.write(offen, text.replace("</ListeAnweisungen>", second + "</ListeAnweisungen>"));

		TBOffeneAnweisungListe liste = new TBOffeneAnweisungListe(TestData.projekt(app).getPath(), TestData.TB_GUID);
		liste.load();
		// Three items, with Baubesprechung 1 first; "3" follows "2 Foo" because its value, 3, is
		// greater than the 2 that leads "2 Foo".
		assertEquals(3, liste.ITEMS.size());
		assertEquals("Baubesprechung 1", liste.ITEMS.get(0).getBezeichnung());
		assertEquals("2 Foo", liste.ITEMS.get(1).getBezeichnung());
		assertEquals("3", liste.ITEMS.get(2).getBezeichnung());
	}
}
