/*
 * Tests TagesberichtListActivity, the start screen: its project Spinner fragment, the report
 * ListFragment, project deletion, the refusal of storage access, and the navigation drawer. Tests
 * that need data install the example files first and open the screen through start(). start()
 * grants storage and location permissions beforehand, so the activity loads data instead of
 * asking. The current project is checked through BTBSettings, the project folder and the report
 * guid against the TestData values, and the project list through projekte.xml in the installed
 * root.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: project chooser, report list, permissions and the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Robolectric's application; permissions are granted on it and resources are read from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Grants the permissions the screen asks for on start, then idles the main looper so posted
	 * loading of projects and reports has run before the caller looks.
	 */
	private TagesberichtListActivity start() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The chooser's layout is the Spinner itself; the fragment tag gives it its own id. */
	private static Spinner projekte(TagesberichtListActivity activity) {
		// The fragment's root view is cast directly; a layout whose root is not a Spinner would
		// make this helper throw.
		return (Spinner) activity.getSupportFragmentManager().findFragmentById(R.id.projekt_choice).getView();
	}

	private static ListView reports(TagesberichtListActivity activity) {
		// The report list is the ListFragment's own ListView, found through the fragment manager.
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tagesbericht_list)).getListView();
	}

	@Test
	public void launcherShowsTheDefaultProjectAndItsReports() throws Exception {
		TestData.install(app);
		TagesberichtListActivity activity = start();

		Spinner projekte = projekte(activity);
		// The installed settings make Neubau Kita Sonnenweg the project selected on start, with
		// the one example report listed.
		assertEquals("Neubau Kita Sonnenweg", projekte.getSelectedItem().toString());
		assertEquals(1, reports(activity).getCount());
		assertEquals(TestData.TB_GUID, ((BTBTagesberichtListe.BTBTagesberichtItem) reports(activity).getItemAtPosition(0)).getId());
		// The activity records the chosen project folder in its own intent under "folder_projekt".
		assertEquals(TestData.projekt(app).getPath(), activity.getIntent().getStringExtra("folder_projekt"));
	}

	@Test
	public void choosingAnotherProjectShowsItsReports() throws Exception {
		File root = TestData.install(app);
		File liste = new File(root, "projekte.xml");
		// Registering project 0815 before the existing entry makes it position 0 in the spinner,
		// while the stored current project stays selected.
		TestData.write(liste, TestData.read(liste).replace("<AvaProjektListe>", "<AvaProjektListe><AvaProjekt id=\"0815\"/>"));
		// A minimal project with one report, Abbruch, in the folder layout the app reads:
		// Projekt_<id>/Bautagebuch/BTBTagesbericht_<guid>.
		TestData.write(new File(root, "Projekt_0815/Projekt.xml"), "<Projekt id=\"0815\"><Nummer>2024-020</Nummer><Bezeichnung>Umbau Rathaus</Bezeichnung></Projekt>");
		TestData.write(new File(root, "Projekt_0815/Bautagebuch/BTBTagesbericht_g0815/BTBTagesbericht.xml"),
				"<BTBTagesbericht projektid=\"0815\" tbguid=\"g0815\"><Bezeichnung>Abbruch</Bezeichnung><Datum>2024-06-03</Datum></BTBTagesbericht>");
		TagesberichtListActivity activity = start();

		Spinner projekte = projekte(activity);
		assertEquals("Neubau Kita Sonnenweg", projekte.getSelectedItem().toString());
		// Choosing position 0 switches to project 0815; idling lets the report list reload, and
		// the choice is stored as the current project folder.
		projekte.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, reports(activity).getCount());
		assertEquals("Abbruch", ((BTBTagesberichtListe.BTBTagesberichtItem) reports(activity).getItemAtPosition(0)).getBezeichnung());
		assertEquals(new File(root, "Projekt_0815").getPath(), new BTBSettings(app).getCurrentProjektFolder());
	}

	@Test
	public void deletingTheLastProjectEmptiesTheList() throws Exception {
		TestData.install(app);
		TagesberichtListActivity activity = start();

		// The delete menu item opens a confirmation dialog that only appears after the looper
		// runs; its positive button deletes the project.
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_tagesbericht_projekt_delete));
		shadowOf(Looper.getMainLooper()).idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(TestData.projekt(app).exists());
		// Deleting the only project removes its folder and its id 4711 from projekte.xml, sets the
		// current project folder to the empty string and leaves no reports.
		assertFalse(TestData.read(new File(TestData.root(app), "projekte.xml")).contains("4711"));
		assertEquals("", new BTBSettings(app).getCurrentProjektFolder());
		assertEquals(0, reports(activity).getCount());
	}

	@Test
	public void refusedStorageShowsWhyAndClosesTheScreen() {
		// No permissions are granted here, so start-up asks for them with request code 1001.
		TagesberichtListActivity activity = Robolectric.buildActivity(TagesberichtListActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1001, request.requestCode);

		activity.onRequestPermissionsResult(1001, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
		// This dialog is the androidx AlertDialog, unlike the android.app dialogs in the other
		// tests, so its message is read from its TextView.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith(app.getString(R.string.app_permission_no_storage_access)));
		// Confirming the explanation closes the screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawerEntryOpensItsScreenWithTheReport() throws Exception {
		TestData.install(app);
		TagesberichtListActivity activity = start();

		ListView drawer = activity.findViewById(R.id.navigation_drawer_tagesbericht);
		// Searches for the Mängel entry by its label, so the test does not depend on the drawer's
		// order; the loop runs past the end if the label is missing.
		int maengel = 0;
		while (!app.getString(R.string.navigation_maengel).equals(drawer.getItemAtPosition(maengel)))
			maengel++;
		// A null view is passed; the drawer's listener uses only the position.
		drawer.performItemClick(null, maengel, maengel);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MangelListActivity.class.getName(), next.getComponent().getClassName());
		// The launcher stays open underneath the started screen.
		assertFalse(activity.isFinishing());
		MangelListActivity mangelList = Robolectric.buildActivity(MangelListActivity.class, next).setup().get();
		// The defect list's header shows project number 2024-017, which proves the intent carried
		// the report.
		assertTrue(((TextView) mangelList.findViewById(R.id.mangel_list_header_Bezeichnung)).getText().toString().contains("2024-017"));
	}
}
