/*
 * Robolectric tests of the data classes without any screen: importing a project export, loading
 * and saving a report, the report's lists, and behaviour on indented, damaged or unwritable data.
 * Each test builds its files through TestData, runs a Load/load, Save/save or ImportProjektData
 * call, and then checks the files or a fresh load.
 */
package de.dorraren.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data jobs that run without a screen: importing a project export, loading and saving a report. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void importWritesTheProjectFolderAndList() throws Exception {
		File root = TestData.root(context);
		File export = new File(root, "BTBProjekt_4711.xml");
		// The export is copied out of the test resources, because a successful import deletes it.
		Files.copy(Paths.get(getClass().getResource("/export/BTBProjekt_4711.xml").toURI()), export.toPath());

		// ImportProjektData returns true on success; on success the export file is gone.
		assertTrue(new BTBImport().ImportProjektData(export.getPath(), root.getPath()));

		assertFalse(export.exists());
		// A fresh project list, loaded from the data root, must name 4711 first.
		AvaProjektListe liste = new AvaProjektListe(root.getPath());
		liste.Load();
		assertEquals("4711", liste.ITEMS.get(0).getId());
		File projekt = new File(root, "Projekt_4711");
		assertTrue(new File(projekt, "Projektbeteiligte/Projektbeteiligte.xml").exists());
		assertTrue(new File(projekt, "Bauzeitenplaene/Bauzeitenplan_B1/Vorgaenge.xml").exists());
		assertTrue(TestData.read(new File(projekt, "Bautagebuch/OffeneMaengel.xml")).contains("Riss in Bodenplatte"));
	}

	@Test
	public void reportLoadsAndSavesItsFields() throws Exception {
		TestData.install(context);
		String projekt = TestData.projekt(context).getPath();
		TBDetails tb = new TBDetails(projekt, TestData.TB_GUID);
		tb.Load();
		assertEquals("Tagesbericht", tb.getTBBezeichnung());
		assertEquals("heiter", tb.getWetterSonneWolken());

		tb.setTBBezeichnung("Betonage Bodenplatte");
		// Time is mutable: the hour is changed on the returned object and set back before saving.
		Time bis = tb.getTBZeitBis();
		bis.hour = 17;
		tb.setTBZeitBis(bis);
		tb.setWetterTemperatur("21");
		tb.Save();

		// A second instance loads from the saved file, so the checks prove the values were written
		// out.
		TBDetails again = new TBDetails(projekt, TestData.TB_GUID);
		again.Load();
		assertEquals("Betonage Bodenplatte", again.getTBBezeichnung());
		assertEquals(17, again.getTBZeitBis().hour);
		assertEquals("21", again.getWetterTemperatur());
	}

	/** A negative position appends, so several new participants follow the present ones in their given order. */
	@Test
	public void participantsAddedAtANegativePositionAreAppendedInOrder() throws Exception {
		TestData.install(context);
		String projekt = TestData.projekt(context).getPath();
		TBTeilnehmerListe liste = new TBTeilnehmerListe(projekt, TestData.TB_GUID);
		liste.Load();
		AvaProjektBeteiligteListe beteiligte = new AvaProjektBeteiligteListe(projekt, liste.getAuftragListe());
		beteiligte.load();
		// With position -1 the two new participants follow the seed report's two in the order
		// given, for four in all: index 2 is the Bauherr and index 3 the Auftragnehmer.
		liste.addNewTeilnehmer(Arrays.asList(beteiligte.ITEM_MAP.get("Beteiligter_Bauherr_A100"),
				beteiligte.ITEM_MAP.get("Beteiligter_Auftragnehmer_AU2")), -1);
		assertEquals(4, liste.ITEMS.size());
		assertEquals("Bauherr_A100", liste.ITEMS.get(2).getId());
		assertEquals("Auftrag_AU2", liste.ITEMS.get(3).getId());
	}

	@Test
	public void indentedReportAndProjectListLoad() throws Exception {
		File root = TestData.install(context);
		String projekt = TestData.projekt(context).getPath();
		File report = new File(TestData.tbFolder(context), "BTBTagesbericht.xml");
		// Replacing "><" with ">\n\t<" puts whitespace text between all adjacent tags, so every
		// loader below must cope with it.
		TestData.write(report, TestData.read(report).replace("><", ">\n\t<"));
		File projekte = new File(root, "projekte.xml");
		TestData.write(projekte, TestData.read(projekte).replace("><", ">\n\t<"));

		AvaProjektListe projektListe = new AvaProjektListe(root.getPath());
		projektListe.Load();
		assertEquals("4711", projektListe.ITEMS.get(0).getId());
		TBVorgangListe vorgaenge = new TBVorgangListe(projekt, TestData.TB_GUID);
		vorgaenge.Load();
		TBMangelListe maengel = new TBMangelListe(projekt, TestData.TB_GUID);
		maengel.Load();
		TBOffeneMaengelListe offeneMaengel = new TBOffeneMaengelListe(projekt, TestData.TB_GUID);
		offeneMaengel.load();
		TBOffeneAnweisungListe offeneAnweisungen = new TBOffeneAnweisungListe(projekt, TestData.TB_GUID);
		offeneAnweisungen.load();
		TBVorkommnisListe vorkommnisse = new TBVorkommnisListe(projekt, TestData.TB_GUID);
		vorkommnisse.load();
		TBTeilnehmerListe teilnehmer = new TBTeilnehmerListe(projekt, TestData.TB_GUID);
		teilnehmer.Load();
		TBFirmenListe firmen = new TBFirmenListe(projekt, TestData.TB_GUID);
		firmen.load();
		// The expected counts, checked after all the loads.
		assertEquals(1, vorgaenge.ITEMS.size());
		assertEquals(1, maengel.ITEMS.size());
		assertEquals(1, offeneMaengel.ITEMS.size());
		assertEquals(2, offeneAnweisungen.ITEMS.size());
		assertEquals(1, vorkommnisse.ITEMS.size());
		assertEquals(2, teilnehmer.ITEMS.size());
		assertEquals(2, firmen.ITEMS.size());
	}

	@Test
	public void damagedOpenDefectsFileIsKeptOnSave() throws Exception {
		TestData.install(context);
		File file = new File(TestData.projekt(context), "Bautagebuch/OffeneMaengel.xml");
		// cut off, as by an interrupted write
		String damaged = TestData.read(file).substring(0, 200);
		TestData.write(file, damaged);

		BTBOffeneMaengelListe liste = new BTBOffeneMaengelListe(null);
		liste.load(TestData.projekt(context).getPath());
		// Saving after a failed load must leave the damaged file exactly as it was.
		liste.save();
		assertEquals(damaged, TestData.read(file));
	}

	@Test
	public void importThatCannotWriteAPhotoKeepsTheExport() throws Exception {
		File root = TestData.root(context);
		File export = new File(root, "BTBProjekt_4711.xml");
		TestData.write(export, "<BTBProjektDaten><Projekt id=\"4711\"><Nummer>2024-017</Nummer><Bautagebuch>"
				+ "<Foto id=\"1\"><ImageData>/9j/4AAQ</ImageData></Foto></Bautagebuch></Projekt></BTBProjektDaten>");
		// a file where the photo folder belongs
		TestData.write(new File(root, "Projekt_4711/bautagebuch/images"), "");

		// A plain empty file sits where the photo folder belongs, so the photo cannot be written.
		// The import then returns false and leaves the export in place.
		assertFalse(new BTBImport().ImportProjektData(export.getPath(), root.getPath()));
		assertTrue(export.exists());
	}
}
