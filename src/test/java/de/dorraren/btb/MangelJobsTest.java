/*
 * Tests the defect screens and their data: MangelListActivity with its MangelListFragment,
 * MangelDetailActivity in single pane, the detail shown beside the list under large-land, photos
 * taken by camera or picked from the gallery, FotoDetailActivity, voice memos and
 * DrawableImageView. It also tests the models TBMangelListe, TBFotoListe, TBMemoListe and
 * TBOffeneMaengelListe directly. Each test starts from freshly installed files and checks
 * BTBTagesbericht.xml and the project's OffeneMaengel.xml, which mirrors defects by guid. Helpers
 * stand in for flows that leave the app: registerCamera, takePhoto and pickFromGallery. New photo
 * and memo files take the next number after 100001.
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
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.dorraren.btb.helper.DrawableImageView;

/** The defect list (drawer entry Mängel), its detail beside the list or on its own, and the photos there. */
@RunWith(RobolectricTestRunner.class)
public class MangelJobsTest {
	/**
	 * Guid of the second defect that insertDefect adds to the report.
	 */
	private static final String D2 = "3f2a9c4e-0000-4000-8000-0000000000d2";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * tb is the report folder, xml the report inside it, offene the project's open-defect list.
	 */
	private File tb, xml, offene;

	@Before
	public void install() throws Exception {
		TestData.install(app);
		tb = TestData.tbFolder(app);
		xml = new File(tb, "BTBTagesbericht.xml");
		offene = new File(TestData.projekt(app), "Bautagebuch/OffeneMaengel.xml");
	}

	/** A second defect caused by the architect, stored as the desktop program does: without auftragid. */
	private void insertDefect(String art) throws IOException {
		// Appends the defect as the last child of ListeTBMaengel with id 100001. Its Verursacher
		// has only an address id A200 and a name; art picks the removal case, such as
		// KannNichtBeseitigtWerden or WirdVonVerursacherBeseitigt.
		TestData.write(xml, TestData.read(xml).replace("</ListeTBMaengel>", "<TBMangel guid=\"" + D2 + "\" id=\"100001\"><ArtMangel>" + art
				+ "</ArtMangel><Bezeichnung>Statik fehlt</Bezeichnung><Verursacher id=\"A200\"><Bezeichnung>Planwerk Architekten</Bezeichnung>"
				+ "</Verursacher></TBMangel></ListeTBMaengel>"));
	}

	private ActivityController<MangelListActivity> startList() {
		// A null item opens the list without a requested entry; on start the first row is
		// selected.
		return TestData.start(MangelListActivity.class, null);
	}

	/** The single-pane list opens the tapped defect in MangelDetailActivity. */
	private ActivityController<MangelDetailActivity> openFirstDefect(MangelListActivity list) {
		ListView lv = listView(list);
		// In single pane the item click starts MangelDetailActivity, which is built and set up
		// from the captured intent.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return Robolectric.buildActivity(MangelDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static ListView listView(MangelListActivity a) {
		return ((MangelListFragment) a.getSupportFragmentManager().findFragmentById(R.id.mangel_list)).getListView();
	}

	private static String row(ListView lv, int position, int textId) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(textId)).getText().toString();
	}

	private static View fotoRow(Activity a) {
		// Walks up from the first photo text view to its FotoListItemView, the clickable row.
		View row = a.findViewById(R.id.listitem_foto_text);
		while (!(row instanceof FotoListItemView))
			row = (View) row.getParent();
		return row;
	}

	private void registerCamera() {
		// A fake activity registered for ACTION_IMAGE_CAPTURE with the DEFAULT category lets the
		// camera intent resolve; without it the add-photo click has nothing to start.
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
	}

	/**
	 * The camera's part: it writes the picture to the file the FileProvider URI names ("btb" = the app root, file_paths.xml).
	 * FileProvider keeps the first test's roots in a static map; each test has its own storage folder.
	 */
	private void takePhoto(Activity a) throws Exception {
		// Clearing FileProvider's private static root cache by reflection makes it rebuild the
		// roots from this test's storage folder.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		a.findViewById(R.id.listview_fotos_image_AddFoto).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
		// Request code 1 is the code the screen uses for the camera.
		assertEquals(1, capture.requestCode);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("de.dorraren.btb.provider", output.getAuthority());
		// The URI path starts with "/btb/", five characters, so substring(5) leaves the path
		// relative to the app root; the existing example photo is copied there as the captured
		// picture.
		Files.copy(new File(tb, "images/Foto_100001.jpg").toPath(), new File(TestData.root(app), output.getPath().substring(5)).toPath());
		// RESULT_OK with no data: the app must read the picture from the file it named itself.
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	private static void pickFromGallery(Activity a, Uri uri) {
		a.findViewById(R.id.listview_fotos_image).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The pick request targets the external image store; the result carries the chosen URI as
		// its data.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static void confirm() {
		// Accepts the latest dialog and runs the looper so its posted work finishes before the
		// caller checks.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsDefectsWithCauserAndRemover() throws Exception {
		insertDefect("KannNichtBeseitigtWerden");
		try (ActivityController<MangelListActivity> c = startList()) {
			ListView lv = listView(c.get());
			// The example defect plus the inserted one.
			assertEquals(2, lv.getCount());
			assertEquals("Leerrohr beschaedigt", row(lv, 0, R.id.listItem_mangel_tv_bezeichnung));
			assertEquals("Bau Schmidt GmbH", row(lv, 0, R.id.listItem_mangel_tv_verursacher));
			// The first defect's Verursacher and Beseitiger are the two example firms.
			assertEquals("Elektro Weber", row(lv, 0, R.id.listItem_mangel_tv_beseitiger));
			// Not an order: the stored name; cannot be removed: the marker text.
			assertEquals("Planwerk Architekten", row(lv, 1, R.id.listItem_mangel_tv_verursacher));
			assertEquals(app.getString(R.string.listitem_mangel_kann_nicht_beseitigt_werden), row(lv, 1, R.id.listItem_mangel_tv_beseitiger));
			TextView header = c.get().findViewById(R.id.mangel_list_header_Bezeichnung);
			assertTrue(header.getText().toString().contains("Projekt 2024-017"));
		}
	}

	@Test
	public void defectIsDuplicatedAddedAndDeleted() throws Exception {
		try (ActivityController<MangelListActivity> c = startList()) {
			MangelListActivity a = c.get();
			ListView lv = listView(a);
			// The first row is selected on start; its copy gets its own photo and memo files.
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mangel_list_duplicate));
			assertEquals(MangelDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mangel_list_add));
			// Three rows: the original, its copy placed at position 1, and the newly added defect.
			assertEquals(3, lv.getCount());
			assertEquals("Leerrohr beschaedigt", row(lv, 1, R.id.listItem_mangel_tv_bezeichnung));
			File foto = new File(tb, "images/Foto_100002.jpg"), memo = new File(tb, "audio/SprachNotiz_100002.mp4");
			// The copy's photo and memo were duplicated into new files numbered 100002.
			assertTrue(foto.exists() && memo.exists());
			// The copy's guid is used to find it in both the report and the project's open-defect
			// list.
			String copy = ((TBMangelListe.TBMangelItem) lv.getItemAtPosition(1)).getGuid();
			assertTrue(TestData.read(xml).contains("id=\"100002\""));
			assertTrue(TestData.read(offene).contains(copy));

			lv.getAdapter().getView(1, null, lv).findViewById(R.id.listItem_mangel_image_delete).performClick();
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Leerrohr beschaedigt"));
			confirm();
			assertEquals(2, lv.getCount());
			// Deleting the copy removes its own photo and memo files and its entries from both XML
			// files.
			assertFalse(foto.exists() || memo.exists());
			assertFalse(TestData.read(xml).contains(copy));
			assertFalse(TestData.read(offene).contains(copy));
		}
	}

	@Test
	public void duplicateAfterDeletingARowAboveTheSelectionCopiesTheSelectedDefect() throws Exception {
		insertDefect("KannNichtBeseitigtWerden");
		try (ActivityController<MangelListActivity> c = startList()) {
			MangelListActivity a = c.get();
			ListView lv = listView(a);
			// Row 1 (Statik fehlt) is selected, then row 0 above it is deleted. The selection must
			// follow the defect, not the old index, so the duplicate copies Statik fehlt.
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.listItem_mangel_image_delete).performClick();
			confirm();
			a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mangel_list_duplicate));
			// Two rows remain: Statik fehlt and its copy at position 1.
			assertEquals(2, lv.getCount());
			assertEquals("Statik fehlt", row(lv, 1, R.id.listItem_mangel_tv_bezeichnung));
		}
	}

	@Test
	public void savingAfterLoadingADefectWithoutAuftragid() throws Exception {
		insertDefect("WirdVonVerursacherBeseitigt");
		try (ActivityController<MangelListActivity> c = startList()) {
			// Adding a defect saves the lists, including the inserted defect loaded without
			// auftragid.
			c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mangel_list_add));
		}
		String saved = TestData.read(offene);
		assertTrue(saved.contains(D2));
		// The causer's address id A200 comes from the Verursacher element's id attribute.
		assertTrue(saved.contains("<AdressIdVerursacher>A200</AdressIdVerursacher>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void detailBesideTheListIsEditedAndSavedOnLeaving() throws Exception {
		// The report's defect is the project's open defect (same guid).
		TestData.write(xml, TestData.read(xml).replace("3f2a9c4e-0000-4000-8000-0000000000d1", "0b7e5c1a-0000-4000-8000-00000000a001"));
		try (ActivityController<MangelListActivity> c = startList()) {
			MangelListActivity a = c.get();
			EditText beschreibung = a.findViewById(R.id.mangel_detail_edit_Beschreibung);
			assertEquals("Leerrohr in Achse 3 beim Betonieren gequetscht", beschreibung.getText().toString());
			Spinner verursacher = a.findViewById(R.id.mangel_detail_spinner_verursacher);
			Spinner beseitiger = a.findViewById(R.id.mangel_detail_spinner_beseitigung_nicht_verursacher);
			assertTrue(verursacher.getSelectedItem().toString().startsWith("Bau Schmidt GmbH"));
			// Under the causer-does-not-remove case, the remover spinner is enabled and set to the
			// stored Elektro Weber.
			assertTrue(beseitiger.isEnabled() && beseitiger.getSelectedItem().toString().startsWith("Elektro Weber"));

			View panel = a.findViewById(R.id.mangel_detail_data_panel_fotos);
			// The header toggles the photo panel: one click shows it, a second hides it again.
			a.findViewById(R.id.mangel_detail_header_fotos_expand).performClick();
			assertEquals(View.VISIBLE, panel.getVisibility());
			a.findViewById(R.id.mangel_detail_header_fotos_expand).performClick();
			assertEquals(View.GONE, panel.getVisibility());

			beschreibung.setText("Leerrohr ersetzen");
			a.findViewById(R.id.mangel_detail_beseitigen_bis_imageview_calendar).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The picker opens on the stored deadline, day 10. updateDate months start at 0, so 5
			// is June and the saved date is 2024-06-14.
			assertEquals(10, picker.getDatePicker().getDayOfMonth());
			picker.updateDate(2024, 5, 14);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The causer removes it himself: the remover spinner is reset and disabled.
			a.findViewById(R.id.mangel_detail_radio_beseitigung_verursacher).performClick();
			assertFalse(beseitiger.isEnabled());
			assertEquals(0, beseitiger.getSelectedItemPosition());

			// The back key leaves the screen and saves the edited detail.
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		String saved = TestData.read(xml);
		assertTrue(saved.contains("<Beschreibung>Leerrohr ersetzen</Beschreibung>"));
		assertTrue(saved.contains("<DatumErledigenBis>2024-06-14</DatumErledigenBis>"));
		assertTrue(saved.contains("<ArtMangel>WirdVonVerursacherBeseitigt</ArtMangel>"));
		// Written back into the project's entry.
		String projekt = TestData.read(offene);
		// Splitting on "<Mangel " gives one more piece than there are elements, so exactly one
		// project entry exists: it was updated in place, not added.
		assertEquals(1, projekt.split("<Mangel ").length - 1);
		assertTrue(projekt.contains("<Beschreibung>Leerrohr ersetzen</Beschreibung>"));
		assertTrue(projekt.contains("<Bezeichnung>Leerrohr beschaedigt</Bezeichnung>"));
		// Fields not shown in the detail, such as the remover's order AU1, stay in the project
		// entry.
		assertTrue(projekt.contains("<AuftrIdBeseitiger>AU1</AuftrIdBeseitiger>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void selectedDefectIsShownAgainAfterARecreation() throws Exception {
		insertDefect("KannNichtBeseitigtWerden");
		try (ActivityController<MangelListActivity> c = startList()) {
			ListView lv = listView(c.get());
			// Selects Statik fehlt; after the recreation the detail beside the list must show it
			// again instead of the first row.
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
			c.recreate();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Statik fehlt", ((EditText) c.get().findViewById(R.id.mangel_detail_edit_Bezeichnung)).getText().toString());
		}
	}

	@Test
	@Config(qualifiers = "large-land")
	public void photoIsTakenWithTheCameraBesideTheList() throws Exception {
		registerCamera();
		try (ActivityController<MangelListActivity> c = startList()) {
			takePhoto(c.get());
		}
		// A non-empty file shows the copied picture arrived at the path the camera URI named.
		assertTrue(new File(tb, "images/Foto_100002.jpg").length() > 0);
		assertTrue(TestData.read(xml).contains("<Name>Foto_100002.jpg</Name>"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void galleryPhotoGoesToTheShownDefectAfterACameraPhotoOfAnother() throws Exception {
		insertDefect("KannNichtBeseitigtWerden");
		registerCamera();
		Uri uri = TestData.galleryImage(app);
		try (ActivityController<MangelListActivity> c = startList()) {
			MangelListActivity a = c.get();
			// The camera photo goes to the first defect, selected on start; then the second defect
			// is shown and gets the gallery photo.
			takePhoto(a);
			ListView lv = listView(a);
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
			shadowOf(Looper.getMainLooper()).idle();
			pickFromGallery(a, uri);
		}
		String saved = TestData.read(xml);
		String second = saved.substring(saved.indexOf(D2));
		// The part of the text before D2 holds the first defect's photos: the example photo and
		// the camera photo make 2, and D2's part holds exactly 1.
		assertEquals(2, saved.split("<Foto ").length - second.split("<Foto ").length);
		assertEquals(1, second.split("<Foto ").length - 1);
	}

	@Test
	public void photoIsPickedFromTheGalleryAndDeleted() throws Exception {
		// A gallery URI prepared by TestData that resolves to a readable image.
		Uri uri = TestData.galleryImage(app);
		try (ActivityController<MangelListActivity> l = startList(); ActivityController<MangelDetailActivity> c = openFirstDefect(l.get())) {
			MangelDetailActivity a = c.get();
			pickFromGallery(a, uri);
			File foto = new File(tb, "images/Foto_100002.jpg");
			assertTrue(foto.exists());
			assertTrue(TestData.read(xml).contains("<Name>Foto_100002.jpg</Name>"));

			// The new photo is the first row.
			a.findViewById(R.id.listItem_foto_image_delete).performClick();
			confirm();
			assertFalse(foto.exists());

			// A picture from a provider that names no file adds no photo file.
			pickFromGallery(a, Uri.parse("content://com.example.gallery/picked/1"));
			// After the deletion and the picture that names no file, the images folder holds only
			// the example photo again.
			assertEquals(1, new File(tb, "images").list().length);
		}
	}

	/** The drawing view alone: undo redraws the remaining stroke in its own colour. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undoKeepsTheColourOfTheRemainingStroke() {
		// Uses null attributes; NATIVE graphics mode gives real pixels to read back.
		DrawableImageView view = new DrawableImageView(app, null);
		Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		view.setImageBitmap(white);
		view.layout(0, 0, 100, 100);
		// Draws two horizontal strokes at y 20 and y 60. The first uses the view's initial colour,
		// then blue is set before the second.
		for (int y : new int[] { 20, 60 }) {
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
			view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, y, 0));
			view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, y, 0));
			view.setPaintColor(Color.BLUE);
		}
		view.undo();
		int red = view.getBitmap().getPixel(50, 20);
		// After undoing the blue stroke, the remaining first stroke must be redrawn more red than
		// blue, in its own colour.
		assertTrue(Integer.toHexString(red), Color.red(red) > Color.blue(red));
	}

	@Test
	public void photoDetailStepsDrawsDeletesAndGoesBackWithThePhotoSelected() throws Exception {
		File foto1 = new File(tb, "images/Foto_100001.jpg"), foto2 = new File(tb, "images/Foto_100002.jpg");
		// Adds a second photo, Achse 4, that reuses the example picture's bytes; original keeps
		// those bytes to detect that the drawing was saved.
		Files.copy(foto1.toPath(), foto2.toPath());
		TestData.write(xml, TestData.read(xml).replace("</Foto></FotoGalerie>",
				"</Foto><Foto id=\"100002\" guid=\"3f2a9c4e-0000-4000-8000-0000000000e2\"><Name>Foto_100002.jpg</Name><Text>Achse 4</Text></Foto></FotoGalerie>"));
		byte[] original = Files.readAllBytes(foto2.toPath());
		Intent back;
		try (ActivityController<MangelListActivity> l = startList(); ActivityController<MangelDetailActivity> c = openFirstDefect(l.get())) {
			// Tap the second photo.
			View row = fotoRow(c.get());
			ViewGroup rows = (ViewGroup) row.getParent();
			// The sibling after the first row is the second photo, Achse 4.
			rows.getChildAt(rows.indexOfChild(row) + 1).performClick();
			try (ActivityController<FotoDetailActivity> f = Robolectric.buildActivity(FotoDetailActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup()) {
				FotoDetailActivity a = f.get();
				FotoDetailFragment fragment = (FotoDetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.foto_detail_container);
				EditText text = a.findViewById(R.id.foto_detail_edit_Text);
				View before = a.findViewById(R.id.foto_detail_imageButton_navigate_before);
				assertEquals("Achse 4", text.getText().toString());
				// The last photo has no next photo, so that button is hidden.
				assertEquals(View.INVISIBLE, a.findViewById(R.id.foto_detail_imageButton_navigate_next).getVisibility());

				View image = a.findViewById(R.id.foto_detail_image);
				// Strokes from the image centre so the touches land inside the picture.
				float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
				image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 30, y + 20, 0));
				image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 30, y + 20, 0));
				assertTrue(fragment.canUndo());
				a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_foto_detail_undo));
				// Undo moves the stroke to the redo stack; redo restores it before the photo is
				// left.
				assertTrue(fragment.canRedo() && !fragment.canUndo());
				a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_foto_detail_redo));
				// Stepping back saves the drawing into the photo's file.
				before.performClick();
				// Stepping back shows the first photo, Achse 3.
				assertEquals("Achse 3", text.getText().toString());
				assertFalse(Arrays.equals(original, Files.readAllBytes(foto2.toPath())));
				// A recreation (rotation) keeps the photo shown last, in one fragment.
				f.recreate();
				a = f.get();
				text = a.findViewById(R.id.foto_detail_edit_Text);
				assertEquals("Achse 3", text.getText().toString());
				// Exactly one fragment after the recreation: the restored one, with no second one
				// added on top.
				assertEquals(1, a.getSupportFragmentManager().getFragments().size());

				a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_foto_detail_delete));
				confirm();
				// The following photo takes its place; its row must still be listed back in the defect.
				assertFalse(foto1.exists());
				// After the first photo is deleted, its file is gone and the following photo,
				// Achse 4, is shown in its place.
				assertEquals("Achse 4", text.getText().toString());
				a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
				// Up starts the defect detail, and that intent is kept to build the next screen.
				back = shadowOf(a).getNextStartedActivity();
			}
		}
		try (ActivityController<MangelDetailActivity> c = Robolectric.buildActivity(MangelDetailActivity.class, back).setup()) {
			// The returned defect shows its photo panel expanded, with the Achse 4 row as the
			// first and selected row.
			assertEquals(View.VISIBLE, c.get().findViewById(R.id.mangel_detail_data_panel_fotos).getVisibility());
			View row = fotoRow(c.get());
			assertEquals("Achse 4", ((TextView) row.findViewById(R.id.listitem_foto_text)).getText().toString());
			assertTrue(row.isSelected());
		}
	}

	@Test
	public void backFromThePhotoDetailKeepsTheTextAfterTheDefectSaves() throws Exception {
		Intent back;
		try (ActivityController<MangelListActivity> l = startList(); ActivityController<MangelDetailActivity> c = openFirstDefect(l.get())) {
			// Opens the first photo, edits its text and goes back by key, which starts the defect
			// detail with the returned intent.
			fotoRow(c.get()).performClick();
			try (ActivityController<FotoDetailActivity> f = Robolectric.buildActivity(FotoDetailActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup()) {
				((EditText) f.get().findViewById(R.id.foto_detail_edit_Text)).setText("Achse 5");
				f.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				back = shadowOf(f.get()).getNextStartedActivity();
			}
		}
		try (ActivityController<MangelDetailActivity> c = Robolectric.buildActivity(MangelDetailActivity.class, back).setup()) {
			((EditText) c.get().findViewById(R.id.mangel_detail_edit_Beschreibung)).setText("Leerrohr ersetzen");
			// Saving the defect afterwards must keep the photo text written by the photo screen,
			// not overwrite it with the older text.
			c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		}
		String saved = TestData.read(xml);
		assertTrue(saved.contains("<Beschreibung>Leerrohr ersetzen</Beschreibung>"));
		assertTrue(saved.contains("<Text>Achse 5</Text>"));
	}

	/** Lists with line breaks load, an entry without its file drops out without taking the next one along; no copies go to a list without its element. */
	@Test
	public void photoAndMemoListsLoadAndCopy() throws Exception {
		// Adds a photo and a memo whose files do not exist, with line breaks inside both lists.
		TestData.write(xml, TestData.read(xml)
				.replace("<FotoGalerie>", "<FotoGalerie>\n<Foto id=\"100009\"><Name>Foto_100009.jpg</Name></Foto>").replace("</FotoGalerie>", "\n</FotoGalerie>")
				.replace("<SprachMemoListe>", "<SprachMemoListe>\n<SprachMemo id=\"100009\"><Name>SprachNotiz_100009.mp4</Name></SprachMemo>")
				.replace("</SprachMemoListe>", "\n</SprachMemoListe>"));
		String projekt = TestData.projekt(app).getPath();
		TBMangelListe liste = new TBMangelListe(projekt, TestData.TB_GUID);
		liste.Load();
		TBFotoListe fotos = liste.ITEMS.get(0).getTBFotoListe();
		TBMemoListe memos = liste.ITEMS.get(0).getTBMemoListe();
		// The entries without files drop out, and the example photo and memo still load.
		assertEquals(1, fotos.ITEMS.size());
		assertEquals(1, memos.ITEMS.size());
		assertEquals("Hinweis Bauleiter", memos.ITEMS.get(0).getText());

		// Lists built with null as the first argument have no XML element, so copying into them
		// adds nothing.
		TBFotoListe ohneGalerie = new TBFotoListe(null, projekt, TestData.TB_GUID);
		TBFotoListe.CopyFotoGalerie(fotos, ohneGalerie);
		TBMemoListe ohneListe = new TBMemoListe(null, projekt, TestData.TB_GUID);
		TBMemoListe.CopyMemoListe(memos, ohneListe);
		assertEquals(0, ohneGalerie.ITEMS.size() + ohneListe.ITEMS.size());
	}

	/** An open defect of the project that got its own element in the report gives its photo list. */
	@Test
	public void openDefectCopiedIntoTheReportGivesItsPhotoList() {
		TBOffeneMaengelListe offen = new TBOffeneMaengelListe(TestData.projekt(app).getPath(), TestData.TB_GUID);
		offen.load();
		TBOffeneMaengelListe.TBOffenerMangelItem mangel = offen.ITEMS.get(0);
		// After the item's photo gallery element is requested with true, its photo list is
		// readable and empty.
		mangel.getElementFotoGalerie(true);
		assertEquals(0, mangel.getTBFotoListe().ITEMS.size());
	}

	@Test
	public void memoAsksForTheMicrophoneThenPlaysPausesAndStops() throws Exception {
		try (ActivityController<MangelListActivity> l = startList(); ActivityController<MangelDetailActivity> c = openFirstDefect(l.get())) {
			MangelDetailActivity a = c.get();
			// Without the microphone permission, the add-memo click asks for RECORD_AUDIO and
			// records nothing.
			a.findViewById(R.id.listview_memos_image_AddMemo).performClick();
			assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
			assertFalse(new File(tb, "audio/SprachNotiz_100002.mp4").exists());

			String path = new File(tb, "audio/SprachNotiz_100001.mp4").getPath();
			// ShadowMediaPlayer needs media info for the path before it can play: 5000 ms long,
			// prepared with no delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
			View pause = a.findViewById(R.id.listItem_memo_image_pauseplaying);
			a.findViewById(R.id.listitem_memo_image_play).performClick();
			// While the memo plays, the pause icon is shown.
			assertEquals(View.VISIBLE, pause.getVisibility());
			pause.performClick(); // pause
			pause.performClick(); // and go on
			// While playing, the delete icon stops.
			a.findViewById(R.id.listItem_memo_image_stopplaying_memodelete).performClick();
			// Stopping hides the pause icon again, and the memo file stays because the icon
			// stopped playback and deleted nothing.
			assertEquals(View.INVISIBLE, pause.getVisibility());
			assertTrue(new File(path).exists());
		}
	}
}
