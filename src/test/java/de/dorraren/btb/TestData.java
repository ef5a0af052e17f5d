/*
 * Builds the on-disk fixture for the Robolectric tests. install copies the classpath testdata tree
 * into the app root, then adds a tiny JPEG, a memo file and a Settings.xml that points at the
 * example project. root, projekt and tbFolder derive every location from the same app root, so
 * install has to run before reportToday, start or galleryImage use what it wrote. start packs the
 * project folder, the project number, the report GUID and an optional item into an intent and
 * launches the screen.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.dorraren.btb.helper.FileHelper;

/** The example project of the design notes (data-jobs.md 1.8), installed into the app root. */
public final class TestData {
	public static final String PROJEKT = "Projekt_4711";
	public static final String TB_GUID = "3f2a9c4e-1b7d-4e8a-9c55-0a1b2c3d4e5f";

	private TestData() {}

	public static File root(Context context) {
		return new FileHelper().getAppRootDir(context, true);
	}

	public static File projekt(Context context) {
		return new File(root(context), PROJEKT);
	}

	public static File tbFolder(Context context) {
		// The report folder name joins the fixed prefix with TB_GUID, so the report copied from
		// testdata has to sit under exactly that name for reportToday and the screens to find it.
		return new File(projekt(context), "Bautagebuch/BTBTagesbericht_" + TB_GUID);
	}

	/** Copies the example files, a photo and a memo, and a quiet Settings.xml (no account, no auto download). */
	public static File install(Context context) throws IOException {
		File root = root(context);
		Path source;
		try {
			// Turns the classpath folder into a file-system Path. The URISyntaxException is
			// wrapped so that callers only deal with IOException.
			source = Paths.get(TestData.class.getResource("/testdata").toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		copy(source, root.toPath());
		File images = new File(tbFolder(context), "images");
		images.mkdirs();
		// A black 16×12 image with no alpha channel, which the JPEG writer does not take;
		// galleryImage later copies this file.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", new File(images, "Foto_100001.jpg"));
		File audio = new File(tbFolder(context), "audio");
		audio.mkdirs();
		// Sixty-four zero bytes: the memo file exists under its name but holds no playable audio.
		Files.write(new File(audio, "SprachNotiz_100001.mp4").toPath(), new byte[64]);
		// Written after the copy, so it replaces any Settings.xml from testdata. The empty account
		// name and the 0 flags make it the quiet settings, and CurrentProjectFolder points at the
		// example project.
		write(new File(root, "Settings.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><BTBSettings><Import><Account><Name></Name>"
				+ "<Folder>DORRAREN/SYNC/BTB</Folder></Account><LastImport><Date>2000-01-01</Date><Time>00:00:00</Time></LastImport>"
				+ "<AutoDownloadProjekt>0</AutoDownloadProjekt></Import><WheaterRequest><LocationRequest>0</LocationRequest></WheaterRequest>"
				+ "<CurrentProjectFolder>" + projekt(context).getAbsolutePath() + "</CurrentProjectFolder></BTBSettings>");
		return root;
	}

	/** A copy of the stand-ins' seed cloud folder (stubs/seed) in folder, for StandInServer. */
	public static File cloud(File folder) throws IOException {
		// The relative path resolves against the working directory of the test run.
		copy(Paths.get("stubs/seed"), folder.toPath());
		return folder;
	}

	private static void copy(Path source, Path root) throws IOException {
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Files.walk visits source itself first, and its empty relative path makes target
				// equal to root. The relative part is passed as a String because source may be on
				// another file system than root, and resolving a Path from a foreign provider
				// throws.
				Path target = root.resolve(source.relativize(p).toString());
				// The walk goes in pre-order, so each directory is created before the files inside
				// it are copied.
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Gives the example report today's date (the weather download shows only for today's report). */
	public static void reportToday(Context context) throws IOException {
		File xml = new File(tbFolder(context), "BTBTagesbericht.xml");
		// The pattern gives the same yyyy-MM-dd form that the Datum tag holds.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Only the exact fixed Datum tag is rewritten; if the report holds any other date, the
		// text stays unchanged and no error is raised.
		write(xml, read(xml).replace("<Datum>2024-05-06</Datum>", "<Datum>" + today + "</Datum>"));
	}

	/** Starts a screen as the drawer and the lists do: project folder and number, report and item (may be null). */
	public static <T extends Activity> ActivityController<T> start(Class<T> screen, String itemId) {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		BTBInstanceState state = new BTBInstanceState();
		state.setFolderProjekt(projekt(context).getPath());
		state.setProjektNr("2024-017");
		state.setTBGuid(TB_GUID);
		// A null itemId leaves the item id unset. An empty string, as the plan list tests pass,
		// still sets it.
		if (itemId != null)
			state.setItemID(itemId);
		Intent intent = new Intent(context, screen);
		state.toIntent(intent);
		// setup() drives the activity through create, start and resume, so its views are ready
		// when the caller gets it.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void write(File file, String text) throws IOException {
		// Parent folders are created first, so a file in a new folder can be written in one call;
		// any existing content is replaced.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The gallery's part: an image in the media store, a copy of the report's first photo. */
	public static Uri galleryImage(Context context) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The media store row gives its file path in the DATA column. The photo from install is
		// copied there so that the returned uri points at real JPEG bytes. Files.copy runs without
		// REPLACE_EXISTING, so a second call with the same target path throws.
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			cursor.moveToFirst();
			File picked = new File(cursor.getString(0));
			picked.getParentFile().mkdirs();
			Files.copy(new File(tbFolder(context), "images/Foto_100001.jpg").toPath(), picked.toPath());
		}
		return uri;
	}
}
