/*
 * Tests the single-pane Mangel detail screen under Robolectric against freshly installed example
 * files, and checks results by reading BTBTagesbericht.xml back from the report folder. Each test
 * opens MangelDetailActivity for the defect whose guid ends in d1 and drives its views directly.
 * Writes to disk happen either when the activity is closed or when saveInstanceState runs, so each
 * test triggers one of these before it reads the file. New voice memos continue the numbering
 * after the existing SprachNotiz_100001.mp4.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The single-pane Mangel detail screen of the example report, and its voice memos. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
	/**
	 * Robolectric's application; the test data is installed into it and permissions are granted on
	 * it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private File xml;

	/**
	 * Runs before every test, so each test starts from unedited example files no matter what
	 * earlier tests saved.
	 */
	@Before
	public void install() throws Exception {
		TestData.install(app);
		xml = new File(TestData.tbFolder(app), "BTBTagesbericht.xml");
	}

	private ActivityController<MangelDetailActivity> startMangelDetail() {
		// The second argument names the defect to show, by guid; FirmaJobsTest passes null here to
		// open the screen without a chosen item.
		return TestData.start(MangelDetailActivity.class, "3f2a9c4e-0000-4000-8000-0000000000d1");
	}

	@Test
	public void mangelDetailShowsTheItemAndSavesOnUp() throws Exception {
		// The try-with-resources closes the controller, taking the activity through its teardown
		// before the file is read after the block.
		try (ActivityController<MangelDetailActivity> c = startMangelDetail()) {
			EditText bezeichnung = c.get().findViewById(R.id.mangel_detail_edit_Bezeichnung);
			assertEquals("Leerrohr beschaedigt", bezeichnung.getText().toString());
			bezeichnung.setText("Leerrohr ersetzt");

			// Up is handled (returns true) and finishes the activity; the file check after the
			// block shows that this path wrote the edited Bezeichnung.
			assertTrue(c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			assertTrue(c.get().isFinishing());
		}
		assertTrue(TestData.read(xml).contains("<Bezeichnung>Leerrohr ersetzt</Bezeichnung>"));
	}

	@Test
	public void mangelDetailOpenedWithoutEditsIsNotModified() {
		try (ActivityController<MangelDetailActivity> c = startMangelDetail()) {
			// Idling runs the work posted during start-up, so loading the fields must not set the
			// fragment's modified flag on its own.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(((MangelDetailFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.mangel_detail_container)).getModified());
		}
	}

	@Test
	public void memoIsRecordedIntoTheAudioFolderAndDeleted() throws Exception {
		// Without this grant, the add-memo click only asks for the microphone, as MangelJobsTest's
		// memo test shows.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		File memo = new File(TestData.tbFolder(app), "audio/SprachNotiz_100002.mp4");
		try (ActivityController<MangelDetailActivity> c = startMangelDetail()) {
			View record = c.get().findViewById(R.id.listview_memos_image_AddMemo);
			// The first click starts recording and the second stops it; the file gets number
			// 100002, one past the existing memo.
			record.performClick();
			record.performClick();
			// Saving the instance state writes the report, so the new memo element is on disk
			// before the assertions.
			c.saveInstanceState(new Bundle());
			assertTrue(memo.exists());
			assertTrue(TestData.read(xml).contains("<Name>SprachNotiz_100002.mp4</Name>"));

			// The new memo is the first row.
			c.get().findViewById(R.id.listItem_memo_image_stopplaying_memodelete).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Confirming the deletion; idling lets the dialog's click handling finish before the
			// state is saved again.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			c.saveInstanceState(new Bundle());
		}
		// After closing, both the audio file and its XML entry are gone, while the older memo
		// 100001 is kept.
		assertFalse(memo.exists());
		assertFalse(TestData.read(xml).contains("SprachNotiz_100002.mp4"));
		assertTrue(TestData.read(xml).contains("SprachNotiz_100001.mp4"));
	}
}
