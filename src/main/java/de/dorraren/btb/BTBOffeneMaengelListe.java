/*
 * Keeps the open defects of a project's construction diary as a list in memory, backed by Mangel
 * elements under one DOM list element, for the file Bautagebuch/OffeneMaengel.xml. load clears
 * both collections, loads the orders and then the project participants, and passes itself with the
 * file path to XmlBTBDaten.getListBTBOffeneMaengel. ITEMS keeps the display order and ITEM_MAP
 * finds the same items by guid, so every add and delete updates both. All edits go straight into
 * the DOM elements and reach the file only through save. Each BTBOffenerMangelItem wraps one
 * Mangel element and links it to the participants who caused and who fix the defect.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class BTBOffeneMaengelListe {

    /**
     * Set only by load when a project folder is given; until then save does nothing.
     */
    private XmlBTBDaten mXmlBTBDaten;
    private TBDetails mTBDetails;

    private String folderProjekt;
    /**
     * Parent of the Mangel elements; load resets it to null and only setElementListe sets it
     * again, and while it is null addNewBTBOffenerMangelItem creates nothing and returns null.
     */
    private Element mElementListe;

    /**
     * Both collections hold the same item objects: the list in display order, the map keyed by the
     * element's guid attribute, so they must always be changed together.
     */
    public List<BTBOffenerMangelItem> ITEMS = new ArrayList<>();
    public Map<String, BTBOffenerMangelItem> ITEM_MAP = new HashMap<String, BTBOffenerMangelItem>();


    private AvaAuftragListe mAuftragListe;
    private AvaProjektBeteiligteListe mListeProjektBeteiligte;

    public BTBOffeneMaengelListe(TBDetails TbDetails){
        mTBDetails = TbDetails;
        // An empty folder means no project is loaded; load skips every loading step for a null or
        // empty folder.
        folderProjekt = "";
    }

    public void load(String folderProjekt) {

        // Clearing first means a null or empty folder leaves an empty list and no element list.
        ITEMS.clear();
        ITEM_MAP.clear();
        mElementListe = null;
        this.folderProjekt = folderProjekt;

        if (folderProjekt != null && folderProjekt.length() > 0){

            // projekt verfügbar, aufträge laden
            mAuftragListe = new AvaAuftragListe(this.folderProjekt);
            mAuftragListe.load();

            // ids zu auftraegen und org einheiten laden
            mListeProjektBeteiligte = new AvaProjektBeteiligteListe(folderProjekt, mAuftragListe);
            mListeProjektBeteiligte.load();

            mXmlBTBDaten = new XmlBTBDaten();
            // Participants are loaded before this call so that items added through
            // addElementOffenerMangel can be linked to them right away.
            mXmlBTBDaten.getListBTBOffeneMaengel(this.folderProjekt + "/Bautagebuch/OffeneMaengel.xml", this);
        }
    }

    public void save(){

        if (mXmlBTBDaten != null) {
            // Writes the document that holds every DOM change made through the items, including
            // deletions.
            mXmlBTBDaten.saveDocument();
        }
    }

    public String getFolderProjekt(){
        return folderProjekt;
    }

    public TBDetails getTBDetails(){
        return mTBDetails;
    }

    public AvaAuftragListe getAuftragListe(){
        return mAuftragListe;
    }

    public AvaProjektBeteiligteListe getListeProjektBeteiligte(){
        return mListeProjektBeteiligte;
    }

    public void setElementListe(Element ElementListe){
        mElementListe = ElementListe;
    }

    public Element getElementListe(){
        return mElementListe;
    }

    /**
     * Merges one diary defect by its guid and returns true when the stored data changed or nothing
     * needed storing. Cases: known guid and another type updates the fields and returns whether
     * any differed; known guid and KannNichtBeseitigtWerden deletes the entry and returns true;
     * unknown guid and another type appends a new element (index -1) and fills it; unknown guid
     * and KannNichtBeseitigtWerden creates nothing and returns true; a null source returns false.
     */
    public boolean updateBTBOffenerMangel(TBMangelListe.TBMangelItem TBMangelItemSource){

        // wenn item vorhanden, vorhandenes modifizieren
        // mängel vergleichen (eintrag hat guid) wenn key vorhanden wird der eintrag aktualisiert
        // sonst wird ein neuer eintrag angelegt

        boolean result = true;
        boolean NeuHinzugefuegt = false;

        if (TBMangelItemSource != null){

            // mangel übernehmen oder löschen
            BTBOffenerMangelItem OffenerMangelItem = null;

            // sofern eintrag bereits vorhanden ist, wird er aktualisiert/gelöscht
            if (ITEM_MAP.containsKey(TBMangelItemSource.getGuid())) {
                OffenerMangelItem = ITEM_MAP.get(TBMangelItemSource.getGuid());
            }
            else {
                // neuer eintrag hinzufügen, nur wenn art != kann nicht beseitigt werden
                if (TBMangelItemSource.getArtMangel() != TBMangelListe.TBMangelItem.ArtMangel.KannNichtBeseitigtWerden) {
                    OffenerMangelItem = addNewBTBOffenerMangelItem(-1, TBMangelItemSource.getGuid(), TBMangelItemSource.getId());
                }

                // Set even when no item was created, so an unknown guid that is skipped or could
                // not be added still yields true below.
                NeuHinzugefuegt = true;
            }

            if (OffenerMangelItem != null) {

                if (TBMangelItemSource.getArtMangel() != TBMangelListe.TBMangelItem.ArtMangel.KannNichtBeseitigtWerden) {
                    result = OffenerMangelItem.setToTBMangelItem(TBMangelItemSource);
                }
                else {
                    // löschen
                    deleteBTBOffenerMangelItem(OffenerMangelItem);
                }
            }
            else {
                //anssonsten wurde kein eintrag in den mängeln erzeugt, wird auch kein datensatz geändert.
                result = NeuHinzugefuegt;
            }
        }
        else
            result = false;

        return result;
    }

    /**
     * Does nothing for an unknown guid, and saves only when an entry was removed and savePersisted
     * is true.
     */
    public void deleteBTBOffenerMangelByGuid(String MangelGuid, boolean savePersisted){

        // Eintrag wird gelöscht, wenn er an dieser stelle aktiv war.

        if (ITEM_MAP.containsKey(MangelGuid)) {
            deleteBTBOffenerMangelItem(ITEM_MAP.get(MangelGuid));

            if (savePersisted)
                save();
        }
    }

    /**
     * Removes the item from the list, the map and the DOM; the document itself is not written
     * here, so callers must call save.
     */
    public void deleteBTBOffenerMangelItem(BTBOffenerMangelItem OffenerMangelItem) {

        if (OffenerMangelItem != null) {
            String guid = OffenerMangelItem.getGuid();
            ITEMS.remove(OffenerMangelItem);
            ITEM_MAP.remove(guid);

            OffenerMangelItem.delete();
        }
    }

    /**
     * The same ItemIndex places the new element among the DOM children and the item in ITEMS; -1
     * appends to both. Returns null when no element list is set, the child cannot be created, or
     * addElementOffenerMangel rejects the element.
     */
    public BTBOffenerMangelItem addNewBTBOffenerMangelItem(int ItemIndex, String Guid, String MangelId) {

        BTBOffenerMangelItem OffenerMangelItem = null;

        if (mElementListe != null){

            Element ElementMangel = XmlDomHelper.addChildElement(mElementListe, "Mangel", ItemIndex);
            if (ElementMangel != null){

                ElementMangel.setAttribute("guid", Guid);
                ElementMangel.setAttribute("id", MangelId);

                OffenerMangelItem = addElementOffenerMangel(ElementMangel, ItemIndex);
            }
        }

        return OffenerMangelItem;
    }


    public BTBOffenerMangelItem addElementOffenerMangel(Element ElementOffenerMangel, int ItemIndex){

        // wenn daten vorhanden sind, ein item erzeugen und der liste hinzufügen

        BTBOffenerMangelItem OffenerMangelItem = null;

        // Status 0 means open and is always listed; any other status is listed only when
        // DatumErledigtAm equals the diary date, or today if there are no diary details. Example:
        // status 1 done on the diary date is listed, done one day earlier gives null.
        if (ElementOffenerMangel != null){

            // Mangel wird hinzugefügt wenn er noch nicht erledigt ist oder wenn er am tagebuchdatum erledigt wurde

            int mangelStatus = XmlDomHelper.getChildElementValueAsInt(ElementOffenerMangel, "Status", 0);

            boolean isAdd = false;

            if (mangelStatus != 0) {
                // mangel ist erledigt, nur hinzufügen wenn erledigt am = tagebuchdatum
                Date currentDate = mTBDetails != null ? mTBDetails.getTBDate() : DateHelper.getDateToDay();
                Date DateErledigtAm = XmlDomHelper.getChildElementValueAsDate(ElementOffenerMangel, "DatumErledigtAm", DateHelper.getDateUndef());
                if (DateHelper.CompareDates(DateErledigtAm, currentDate) == 0) {
                    isAdd = true;
                }
            }
            else {
                // ohne status addieren
                isAdd = true;
            }

            if (isAdd) {

                // erst nach item in überliegender liste suchen.
                String key = XmlDomHelper.getAttributeValue(ElementOffenerMangel, "guid");
                // A guid already in the map returns the existing item, so a second element with
                // the same guid is not listed twice.
                if (ITEM_MAP.containsKey(key)) {
                    OffenerMangelItem = ITEM_MAP.get(key);
                }

                // wenn nicht gefunden wird ein item neu aufgesetzt
                if (OffenerMangelItem == null) {
                    OffenerMangelItem = new BTBOffenerMangelItem(ElementOffenerMangel);

                    // An index outside the list, such as -1 or 5 with 3 items, appends at the end.
                    if (ItemIndex < 0 || ItemIndex >= ITEMS.size()) {
                        // einfach anhängen
                        ITEMS.add(OffenerMangelItem);
                    } else {
                        ITEMS.add(ItemIndex, OffenerMangelItem);
                    }

                    ITEM_MAP.put(key, OffenerMangelItem);  // eintrag aufnehmen
                }

                if (OffenerMangelItem != null) {
                    // Runs for new and found items alike, so participant links are refreshed on
                    // every call.
                    OffenerMangelItem.attachProjektBeteiligte(mListeProjektBeteiligte);
                }
            }
        }

        return OffenerMangelItem;
    }

    /**
     * All getters and setters read and write the wrapped element directly, so only the two
     * participant links are held in fields.
     */
    public static class BTBOffenerMangelItem {
        private Element mElementMangel;
        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem mProjektBeteiligterVerursacher;
        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem mProjektBeteiligterBeseitiger;

        public BTBOffenerMangelItem(Element ElementMangel) {
            mElementMangel = ElementMangel;
        }

        /**
         * Returns an empty string when there is no element or the attribute is missing.
         */
        public String getGuid() {
            String guid = "";
            if (mElementMangel != null)
                guid = XmlDomHelper.getAttributeValue(mElementMangel, "guid");

            if (guid == null)
                guid = "";

            return guid;
        }

        /**
         * Scans participants of kind Beteiligter: Auftragnehmer entries are matched against the
         * order ids, all others against the address ids, ignoring case. Empty search ids never
         * match, a later match replaces an earlier one, and the scan stops once both roles are
         * found. A null list leaves both links null.
         */
        public void attachProjektBeteiligte(AvaProjektBeteiligteListe ListeProjektBeteiligte) {
            // verursacher und beseitiger werden gesucht und referenziert. Die AuftragsId wird dabei ausgewertet

            mProjektBeteiligterVerursacher = null;
            mProjektBeteiligterBeseitiger = null;

            String SearchAuftragIdVerursacher = getVerursacherAuftragId();
            String SearchAdressIdVerursacher = getVerursacherAdressId();

            String SearchAuftragIdBeseitiger = getBeseitigerAuftragId();
            String SearchAdressIdBeseitiger = getBeseitigerAdressId();

            if (ListeProjektBeteiligte != null) {

                for (int ix=0; ix<ListeProjektBeteiligte.ITEMS.size(); ix++) {
                    AvaProjektBeteiligteListe.AvaProjektBeteiligterItem beteiligter = ListeProjektBeteiligte.ITEMS.get(ix);
                    if (beteiligter.getItemArt() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemArt.Beteiligter) {

                        String OrgItemId = beteiligter.getOrgItemId();

                        if (beteiligter.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer) {

                            if (SearchAuftragIdVerursacher.length() > 0 && SearchAuftragIdVerursacher.equalsIgnoreCase(OrgItemId)) {
                                mProjektBeteiligterVerursacher = beteiligter;
                            }

                            if (SearchAuftragIdBeseitiger.length() > 0 && SearchAuftragIdBeseitiger.equalsIgnoreCase(OrgItemId)) {
                                mProjektBeteiligterBeseitiger = beteiligter;
                            }
                        } else {
                            if (SearchAdressIdVerursacher.length() > 0 && SearchAdressIdVerursacher.equalsIgnoreCase(OrgItemId)) {
                                mProjektBeteiligterVerursacher = beteiligter;
                            }

                            if (SearchAdressIdBeseitiger.length() > 0 && SearchAdressIdBeseitiger.equalsIgnoreCase(OrgItemId)) {
                                mProjektBeteiligterBeseitiger = beteiligter;
                            }
                        }
                    }

                    // auswertung kann vorzeitig beendet werden, wenn beide gefunden wurden
                    if (mProjektBeteiligterVerursacher != null && mProjektBeteiligterBeseitiger != null)
                        break;
                }
            }
        }

        public AvaProjektBeteiligteListe.AvaProjektBeteiligterItem getVerursacher() {
            return mProjektBeteiligterVerursacher;
        }

        public AvaProjektBeteiligteListe.AvaProjektBeteiligterItem getBeseitiger() {
            return mProjektBeteiligterBeseitiger;
        }


        public String getVerursacherAuftragId() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "AuftrIdVerursacher", "");
        }

        public String getVerursacherAdressId() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "AdressIdVerursacher", "");
        }

        public String getBeseitigerAuftragId() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "AuftrIdBeseitiger", "");
        }

        public String getBeseitigerAdressId() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "AdressIdBeseitiger", "");
        }


        public String getBezeichnung() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "Bezeichnung", "");
        }

        public String getArt() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "Art", "");
        }

        public String getBeschreibung() {
            return XmlDomHelper.getChildElementValueAsText(mElementMangel, "Beschreibung", "");
        }

        public void setBeschreibung(String Beschreibung) {
            XmlDomHelper.setChildElementTexValue(mElementMangel, "Beschreibung", Beschreibung);
        }

        public int getStatus(){
            return XmlDomHelper.getChildElementValueAsInt(mElementMangel, "Status", 0);
        }

        public void setStatus(int errledigtStatus){
            XmlDomHelper.setChildElementIntValue(mElementMangel, "Status", errledigtStatus);
        }

        public Date getDateErledigenBis() {
            return XmlDomHelper.getChildElementValueAsDate(mElementMangel, "DatumErledigenBis", DateHelper.getDateUndef());
        }

        public void setDateErledigenBis(Date DateErledigenBis) {
            XmlDomHelper.setChildElementDateValue(mElementMangel, "DatumErledigenBis", DateErledigenBis);
        }

        public Date getDateErledigtAm() {
            return XmlDomHelper.getChildElementValueAsDate(mElementMangel, "DatumErledigtAm", DateHelper.getDateUndef());
        }

        public void setDateErledigtAm(Date DateErledigtAm) {
            XmlDomHelper.setChildElementDateValue(mElementMangel, "DatumErledigtAm", DateErledigtAm);
        }

        public Date getDateErkanntAm() {
            return XmlDomHelper.getChildElementValueAsDate(mElementMangel, "DatumErkanntAm", DateHelper.getDateUndef());
        }

        public void setDateErkanntAm(Date DateErkanntAm) {
            XmlDomHelper.setChildElementDateValue(mElementMangel, "DatumErkanntAm", DateErkanntAm);
        }

        /**
         * The element must still have a parent node when this is called.
         */
        public void delete() {
            // Element wird aus dem dokument entfernt
            if (mElementMangel != null) {
                mElementMangel.getParentNode().removeChild(mElementMangel);
            }
        }

        /**
         * Compares each field with the diary defect and writes only those that differ, returning
         * true if any were written. Status is always reset to 0 and does not count as a change.
         * For a new empty element almost every field differs, so the result is usually true.
         */
        public boolean setToTBMangelItem(TBMangelListe.TBMangelItem MangelSource) {

            // änderungen anwenden. wenn änderungen vorgenommen wurden, wird dies zurückgemenldet

            boolean result = false;

            String bezeichnung = MangelSource.getBezeichnung();
            String beschreibung = MangelSource.getBeschreibung();

            // änderungen anwenden

            if (!getBezeichnung().contentEquals(bezeichnung)) {
                XmlDomHelper.setChildElementTexValue(mElementMangel, "Bezeichnung", bezeichnung);
                result = true;
            }

            if (!getBeschreibung().contentEquals(beschreibung)) {
                XmlDomHelper.setChildElementTexValue(mElementMangel, "Beschreibung", beschreibung);
                result = true;
            }

            // status lokal sowieso immer auf zero setzen
            setStatus(0);

            // verursachende ids setzen
            String auftrIdVerursacher = MangelSource.getAuftragIdVerursacher();
            if (!getVerursacherAuftragId().contentEquals(auftrIdVerursacher)) {
                XmlDomHelper.setChildElementTexValue(mElementMangel, "AuftrIdVerursacher", auftrIdVerursacher);
                result = true;
            }

            String adresIdVerursacher = MangelSource.getIdVerursacher();
            if (!getVerursacherAdressId().contentEquals(adresIdVerursacher)) {
                XmlDomHelper.setChildElementTexValue(mElementMangel, "AdressIdVerursacher", adresIdVerursacher);
                result = true;
            }

            // Beseitigende ids setzen
            String auftrIdBeseitiger = MangelSource.getAuftragIdBeseitiger();
            if (!getBeseitigerAuftragId().contentEquals(auftrIdBeseitiger)) {
                XmlDomHelper.setChildElementTexValue(mElementMangel, "AuftrIdBeseitiger", auftrIdBeseitiger);
                result = true;
            }

            String adresIdBeseitiger = MangelSource.getIdBeseitiger();
            if (!getBeseitigerAdressId().contentEquals(adresIdBeseitiger)) {
                XmlDomHelper.setChildElementTexValue(mElementMangel, "AdressIdBeseitiger", adresIdBeseitiger);
                result = true;
            }

            // erledigen bis
            Date DateErledigenBis = MangelSource.getDateErledigenBis();
            Date DateErledigenBisAlt = getDateErledigenBis();
            // Dates are compared through DateHelper.CompareDates, so an equal date does not count
            // as a change.
            if (DateHelper.CompareDates(DateErledigenBisAlt, DateErledigenBis) != 0) {
                setDateErledigenBis(DateErledigenBis);
                result = true;
            }

            // erkannt am
            Date DateErkannt = MangelSource.getDateErkanntAm();
            Date DateErkanntAlt = getDateErkanntAm();
            if (DateHelper.CompareDates(DateErkanntAlt, DateErkannt) != 0) {
                setDateErkanntAm(DateErkannt);
                result = true;
            }

            return result;
        }
    }
}
