package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.dorraren.stubs.StandInServer;

/** Dropbox download of the seed cloud folder (stubs/seed) through CloudDrive, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudDropboxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browserLoginThenDownloadBringsProjectsAndReports() throws Exception {
		File cloud = tmp.newFolder();
		Path seed = Paths.get("stubs/seed");
		try (Stream<Path> files = Files.walk(seed)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = cloud.toPath().resolve(seed.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target);
			}
		}
		StandInServer server = new StandInServer(0, cloud);
		server.pointAppHere();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			File root = TestData.root(activity);
			TestData.write(new File(root, "Settings.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><BTBSettings><Import><Account>"
					+ "<Name>Dropbox</Name><Folder></Folder></Account><LastImport><Date>2000-01-01</Date><Time>00:00:00</Time></LastImport>"
					+ "<AutoDownloadProjekt>0</AutoDownloadProjekt></Import></BTBSettings>");
			final boolean[] done = { false };
			CloudDrive drive = new CloudDrive(activity, null);
			drive.setCloudDriveDownloadListener(new CloudDrive.CloudDriveDownloadListener() {
				@Override
				public void OnDownloadCompleted(CloudDrive source) {
					done[0] = true;
				}

				@Override
				public void OnDownloadProgress(CloudDrive source, int current, int total, String message) {
				}
			});
			// No stored token: the browser sign-in starts; its answer arrives when the screen resumes.
			drive.DownLoad();
			AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "token-1").putExtra("ACCESS_SECRET", "oauth2:").putExtra("UID", "1");
			drive.InitAccess(activity);
			for (int i = 0; i < 500 && !done[0]; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}

			assertTrue(done[0]);
			assertFalse(drive.getErrorMessage(), drive.hasErrors());
			String liste = TestData.read(new File(root, "projekte.xml"));
			assertTrue(liste, liste.contains("Neubau Kita Sonnenweg") && liste.contains("Sanierung Turnhalle &amp; Mensa"));
			assertTrue(new File(root, "Projekt_4711/Bauzeitenplaene/Bauzeitenplan_B1/Vorgaenge.xml").exists());
			File tb = new File(root, "Projekt_4711/Bautagebuch/BTBTagesbericht_5b8e1d20-7c3a-4f19-8e62-9d4c3b2a1f00");
			assertTrue(TestData.read(new File(tb, "BTBTagesbericht.xml")).startsWith("<?xml"));
			assertTrue(new File(tb, "images/Foto_100001.jpg").exists());
			BTBSettings settings = new BTBSettings(activity);
			assertEquals(17, settings.getLastImportTime().hour);
		} finally {
			AuthActivity.result = null;
			server.stop();
		}
	}
}
