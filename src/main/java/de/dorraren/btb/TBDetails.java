/*
 * Reads and writes the header of one daily report, held as an XML element: date, start and end
 * time, description, device, and a nested weather block. Each value is a child element accessed
 * through XmlDomHelper. The path constructor loads the project entry and points XmlTBDaten at the
 * report file. Load must then run to fetch the root element and stamp the device before any getter
 * or setter is used, and Save writes the document back. The element constructor wraps an existing
 * root but has no file, so Load and Save do nothing.
 */
package de.dorraren.btb;

import android.os.Build;
import android.text.format.Time;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * <TBDetails tbguid="">
 *   <Datum></Datum>
 *   <ZeitVon></ZeitVon>
 *   <ZeitBis></ZeitBis>
 *   <Bezeichnung></Bezeichnung>
 *   <Device></Device>
 *   <Wetter>
 *     <SonneWolken></SonneWolken>
 *     <Niederschlag></Niederschlag>
 *     <Wind></Wind>
 *     <Temperatur></Temperatur>
 *     <Luftfeuchtigkeit></Luftfeuchtigkeit>
 *   </Wetter>
 * </TBDetails>
 */


public class TBDetails {

    private AvaProjektListe.AvaProjektItem tbAvaProjekt;
    private XmlBTBDaten xmlBTBDaten;
    private XmlTBDaten xmlTBDaten;
    /**
     * This is the root TBDetails element. After the path constructor it stays null until Load
     * runs.
     */
    private Element elTBDetails;
    /**
     * Holds the cached Wetter child, looked up by getElementWetter.
     */
    private Element elTBWetter;
    private String mTBFolder;

    public TBDetails(String projekt, String tbGuid) {
        String projektFile = projekt + "/Projekt.xml";

        xmlBTBDaten = new XmlBTBDaten();
        tbAvaProjekt = xmlBTBDaten.getAvaProjektItem(projektFile);

        xmlTBDaten = new XmlTBDaten();
        // The folder is derived from the project path and the guid. For example, projekt "P" and
        // guid "G" give "P/Bautagebuch/BTBTagesbericht_G", with the XML file inside it.
        mTBFolder = projekt + "/Bautagebuch/BTBTagesbericht_" + tbGuid;

        xmlTBDaten.setXmlFileName(mTBFolder + "/BTBTagesbericht.xml");
    }

    public String getTBFolder() {
        return mTBFolder;
    }

    /**
     * Overwrites Device with the current hardware on every load, so a later Save stores the device
     * that loaded the report.
     */
    public void Load() {
        if (xmlTBDaten != null) {
            elTBDetails = xmlTBDaten.getElementTBDetails();
            initTBDevice();
        }
    }

    public void Save() {
        if (xmlTBDaten != null) {
            xmlTBDaten.saveDocument();
        }
    }

    public AvaProjektListe.AvaProjektItem getAvaProjektItem() {
        return tbAvaProjekt;
    }

    /**
     * Wraps an already parsed element. xmlTBDaten and tbAvaProjekt stay null, so Load and Save are
     * no-ops here.
     */
    public TBDetails(Element root) {
        elTBDetails = root;
    }


    public Element getRootElement() {
        return elTBDetails;
    }

    public String getTBGuid() {
        String rc = "";

        if (elTBDetails != null) {
            rc = XmlDomHelper.getAttributeValue(elTBDetails, "tbguid");
        }

        return rc;
    }

    /**
     * Builds "manufacturer model (build id)", leaving out the manufacturer when the model already
     * starts with it. For example, "Maker" with "Z1" gives "Maker Z1 (ID1)", and "Maker" with
     * "Maker Z1" gives the same result, not "Maker Maker Z1".
     */
    private void initTBDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String id = Build.ID;
        String device = model;
        if (!model.startsWith(manufacturer)) {
            device = manufacturer + " " + model;
        }

        String tbDevice = device + " (" + id + ")";

        XmlDomHelper.setChildElementTexValue(elTBDetails, "Device", tbDevice);
    }

    public Date getTBDate() {
        // DateHelper's undefined date is passed as the fallback value, and the time getters below
        // do the same with the undefined time.
        Date rc = XmlDomHelper.getChildElementValueAsDate(elTBDetails, "Datum",
                DateHelper.getDateUndef());

        return rc;
    }

    public Time getTBZeitVon() {
        Time rc = XmlDomHelper.getChildElementValueAsTime(elTBDetails, "ZeitVon", DateHelper.getTimeUndef());
        return rc;
    }

    public void setTBZeitVon(Time zeitVon) {
        XmlDomHelper.setChildElementTimeValue(elTBDetails, "ZeitVon", zeitVon);
    }

    public Time getTBZeitBis() {
        Time rc = XmlDomHelper.getChildElementValueAsTime(elTBDetails, "ZeitBis",
                DateHelper.getTimeUndef());

        return rc;
    }
    public void setTBZeitBis(Time zeitBis) {
        XmlDomHelper.setChildElementTimeValue(elTBDetails, "ZeitBis", zeitBis);
    }


    public String getTBBezeichnung() {
        return XmlDomHelper.getChildElementValueAsText(elTBDetails, "Bezeichnung", "");
    }
    public void setTBBezeichnung(String bez) {
        XmlDomHelper.setChildElementTexValue(elTBDetails, "Bezeichnung", bez);
    }

    /**
     * Getters pass false and setters pass true for forceCreate, so reads leave the document
     * unchanged while a write may add the Wetter block. Once found, the element is cached. A null
     * result is not cached, so a later call tries again.
     */
    private Element getElementWetter(boolean forceCreate) {
        if (elTBDetails != null && elTBWetter == null) {
            elTBWetter = XmlDomHelper.getChildElement(elTBDetails, "Wetter", forceCreate, -1);
        }

        return elTBWetter;
    }

    public String getWetterSonneWolken() {
        String rc = "";

        // Returns an empty string when there is no Wetter block; the other weather getters work
        // the same way.
        Element elWetter = getElementWetter( false);
        if (elWetter != null) {
            rc = XmlDomHelper.getChildElementValueAsText(elWetter, "SonneWolken", "");
        }
        return rc;
    }
    public void setWetterSonneWolken(String sonneWolken) {

        // The write is skipped silently when no Wetter element can be obtained, for example when
        // elTBDetails is still null before Load.
        Element el = getElementWetter(true);
        if (el != null) {
            XmlDomHelper.setChildElementTexValue(el, "SonneWolken", sonneWolken);
        }
    }

    public String getWetterNiederschlag() {
        String rc = "";

        Element elWetter = getElementWetter( false);
        if (elWetter != null) {
            rc = XmlDomHelper.getChildElementValueAsText(elWetter, "Niederschlag", "");
        }
        return rc;
    }
    public void setWetterNiederschlag(String niederschlag) {

        Element el = getElementWetter(true);
        if (el != null) {
            XmlDomHelper.setChildElementTexValue(el, "Niederschlag", niederschlag);
        }
    }

    public String getWetterWind() {
        String rc = "";

        Element elWetter = getElementWetter( false);
        if (elWetter != null) {
            rc = XmlDomHelper.getChildElementValueAsText(elWetter, "Wind", "");
        }
        return rc;
    }
    public void setWetterWind(String wind) {

        Element el = getElementWetter(true);
        if (el != null) {
            XmlDomHelper.setChildElementTexValue(el, "Wind", wind);
        }
    }

    public String getWetterTemperatur() {
        String rc = "";

        Element elWetter = getElementWetter( false);
        if (elWetter != null) {
            rc = XmlDomHelper.getChildElementValueAsText(elWetter, "Temperatur", "");
        }
        return rc;
    }
    public void setWetterTemperatur(String temperatur) {

        Element el = getElementWetter(true);
        if (el != null) {
            XmlDomHelper.setChildElementTexValue(el, "Temperatur", temperatur);
        }
    }

    public String getWetterLuftfeuchtigkeit() {
        String rc = "";

        Element elWetter = getElementWetter( false);
        if (elWetter != null) {
            rc = XmlDomHelper.getChildElementValueAsText(elWetter, "Luftfeuchtigkeit", "");
        }
        return rc;
    }

    public void setWetterLuftfeuchtigkeit(String luftfeuchtigkeit) {

        Element el = getElementWetter(true);
        if (el != null) {
            XmlDomHelper.setChildElementTexValue(el, "Luftfeuchtigkeit", luftfeuchtigkeit);
        }
    }

}
