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
		Files.copy(Paths.get(getClass().getResource("/export/BTBProjekt_4711.xml").toURI()), export.toPath());

		assertTrue(new BTBImport().ImportProjektData(export.getPath(), root.getPath()));

		assertFalse(export.exists());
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
		Time bis = tb.getTBZeitBis();
		bis.hour = 17;
		tb.setTBZeitBis(bis);
		tb.setWetterTemperatur("21");
		tb.Save();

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
		liste.addNewTeilnehmer(Arrays.asList(beteiligte.ITEM_MAP.get("Beteiligter_Bauherr_A100"),
				beteiligte.ITEM_MAP.get("Beteiligter_Auftragnehmer_AU2")), -1);
		assertEquals(4, liste.ITEMS.size());
		assertEquals("Bauherr_A100", liste.ITEMS.get(2).getId());
		assertEquals("Auftrag_AU2", liste.ITEMS.get(3).getId());
	}
}
