/*
 * Merges the open-defect entries stored in one report's XML file with those of a project-wide
 * BTBOffeneMaengelListe, matching them by GUID. load() loads the BTB list and hands this object to
 * XmlTBDaten to fill ITEMS from the report file. It then drops report entries that are not done
 * and are missing from the BTB list or done there, adds every BTB entry not yet present, saves if
 * anything was dropped, and sorts. Each TBOffenerMangelItem reads from its own XML element when it
 * has one and otherwise from its linked BTB entry. Setters copy the BTB entry into a new XML
 * element only on the first real change.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * ITEMS and ITEM_MAP are public and must be changed together; the add and delete methods below
 * always update both so that each GUID appears once.
 */
public class TBOffeneMaengelListe {

    /**
     * Display order; after load() it holds the order produced by sort().
     */
    public List<TBOffenerMangelItem> ITEMS = new ArrayList<TBOffenerMangelItem>();

    // Items nach GUID
    public Map<String, TBOffenerMangelItem> ITEM_MAP = new HashMap<String, TBOffenerMangelItem>();

    private String folderProjekt;
    private String guidTagesbericht;
    private TBDetails tbDetails;
    /**
     * Parent element under which copyBTBOffenerMangelToTB appends new entries; every item receives
     * it when created, so it must be set before items are added, or BTB-only items can never get
     * an element of their own.
     */
    private Element elementListeTBOffeneMaengel;
    /**
     * Created once with the report details on the first load() and reused, but reloaded from the
     * project folder on every call.
     */
    private BTBOffeneMaengelListe mBTBOffeneMaengelListe;

    private XmlTBDaten xmlTBDaten = new XmlTBDaten();

    public TBOffeneMaengelListe(String folderProjekt, String guidTagesbericht) {
        this.folderProjekt = folderProjekt;
        this.guidTagesbericht = guidTagesbericht;
        // For example, folder "/p" and GUID "abc" give
        // "/p/Bautagebuch/BTBTagesbericht_abc/BTBTagesbericht.xml"; a folder ending in a slash
        // yields a double slash.
        xmlTBDaten.setXmlFileName(folderProjekt + "/Bautagebuch/BTBTagesbericht_" + guidTagesbericht + "/BTBTagesbericht.xml");
    }

    public TBDetails getTBDetails() {

        // Cached after the first non-null result; a null from XmlTBDaten is requested again on the
        // next call.
        if (tbDetails == null) {
            if (xmlTBDaten!=null)
            {
                tbDetails = xmlTBDaten.getTBDetails();
            }
        }
        return tbDetails;
    }

    public String getFolderProjekt() {
        return folderProjekt;
    }

    public String getGuidTagesbericht() {
        return guidTagesbericht;
    }

    public Element getElementListeTBOffeneMaengel() {
        return elementListeTBOffeneMaengel;
    }

    public void setElementListeTBOffeneMaengel(Element elementListeTBOffeneMaengel) {
        this.elementListeTBOffeneMaengel = elementListeTBOffeneMaengel;
    }

    public void load() {

        if (mBTBOffeneMaengelListe == null) {
            mBTBOffeneMaengelListe = new BTBOffeneMaengelListe(getTBDetails());
        }
        // The BTB list must be loaded before the report entries are read, because
        // addElementTBOffenerMangelItem links each entry to the BTB map while this object is being
        // filled.
        mBTBOffeneMaengelListe.load(getFolderProjekt());
        xmlTBDaten.getListTBOffeneMaengel(this);

        // Nicht erledigte Mängel entfernen, die im BTB fehlen oder dort erledigt sind
        boolean changed = false;

        // Walks backwards because deleteTBOffenerMangelItem removes from ITEMS; going forwards
        // would skip the entry after each removal.
        for (int i = ITEMS.size() - 1; i >= 0; i--) {
            TBOffenerMangelItem item = ITEMS.get(i);
            // Entries already done in the report are always kept, whatever the BTB list says.
            if (item.getErledigt()==false) {
                String guid = item.getGuid();
                boolean deleteItem = true;

                if (mBTBOffeneMaengelListe.ITEM_MAP.containsKey(guid)) {
                    BTBOffeneMaengelListe.BTBOffenerMangelItem itemBTB = mBTBOffeneMaengelListe.ITEM_MAP.get(guid);
                    // An unknown GUID keeps deleteItem true; a known one is deleted only when its
                    // BTB status is 1, and a null map value keeps the entry.
                    deleteItem = itemBTB != null && itemBTB.getStatus() == 1;
                }
                if (deleteItem) {
                    deleteTBOffenerMangelItem(item);
                    changed = true;
                }
            }
        }

        // Every BTB entry is offered, done ones included, and index -1 appends. A report entry
        // dropped above because its BTB counterpart is done comes back here as a new item backed
        // only by the BTB entry, with no XML element.
        for (int i = 0; i < mBTBOffeneMaengelListe.ITEMS.size(); i++) {
            addBTBOffenerMangelItem(mBTBOffeneMaengelListe.ITEMS.get(i),-1);
        }

        // Only removals trigger a save; items added from the BTB list have no XML element until a
        // setter copies them, so there is nothing to write for them.
        if (changed) {
            save();
        }

        // Sorting runs after all additions so appended BTB entries also end up in order.
        sort();
    }

    /**
     * Writes the report document first, then the BTB list, which exists only after load() has run.
     */
    public void save() {
        if (xmlTBDaten != null) {
            xmlTBDaten.saveDocument();
            if (mBTBOffeneMaengelListe!=null)
            {
                mBTBOffeneMaengelListe.save();
            }
        }
    }

    /**
     * Photos and memos are deleted while the entry's element still holds them; item.delete() then
     * only detaches the XML element and leaves the linked BTB entry unchanged.
     */
    public void deleteTBOffenerMangelItem(TBOffenerMangelItem item) {
        if (item != null) {
            TBFotoListe fotoListe = item.getTBFotoListe();
            if (fotoListe != null) {
                fotoListe.DeleteAll();
            }
            TBMemoListe memoListe = item.getTBMemoListe();
            if (memoListe != null) {
                memoListe.DeleteAll();
            }
            String strGuid = item.getGuid();
            ITEMS.remove(item);
            ITEM_MAP.remove(strGuid);
            item.delete();
        }
    }

    /**
     * Insertion sort: each item goes before the first placed item with a strictly greater key, so
     * items with equal keys keep their previous relative order.
     */
    private void sort() {
        // Offene Mängel sortieren
        List<TBOffenerMangelItem> listeTemp = new ArrayList<TBOffenerMangelItem>();

        for (int i = 0; i < ITEMS.size(); i++) {
            TBOffenerMangelItem item = ITEMS.get(i);
            String s1 = getSortKey(item.getErledigt(), item.getDateErledigenBis());
            int checkIndex = listeTemp.size();
            for (int k = 0; k < listeTemp.size(); k++) {
                TBOffenerMangelItem item2 = listeTemp.get(k);
                String s2 = getSortKey(item2.getErledigt(), item2.getDateErledigenBis());
                if (s1.compareToIgnoreCase(s2) < 0) {
                    checkIndex = k;
                    break;
                }
            }
            listeTemp.add(checkIndex, item);
        }

        // Copies back with set() so the same ITEMS object, which callers may hold, sees the new
        // order.
        for (int i = 0; i < ITEMS.size(); i++) {
            ITEMS.set(i, listeTemp.get(i));
        }
    }

    /**
     * Key is "0" for done and "1" for open, then year (width 4), month and day (width 2 each).
     * Done entries sort first; within each group by due date. An entry without a due date gets
     * 9999, 12 and 31, so it follows every dated entry of its group, e.g. "199991231" for an open
     * one.
     */
    private String getSortKey(boolean erledigt, Date dateErledigenBis) {
        String s = (erledigt == true) ? "0" : "1";
        int nYear = 9999;
        int nMonth = 12;
        int nDay = 31;
        if (!DateHelper.isDateUndef(dateErledigenBis)) {
            nYear = DateHelper.getYear(dateErledigenBis);
            nMonth = DateHelper.getMonth(dateErledigenBis);
            nDay = DateHelper.getDay(dateErledigenBis);
        }
        s += NumericHelper.IntToString(nYear, 4);
        s += NumericHelper.IntToString(nMonth, 2);
        s += NumericHelper.IntToString(nDay, 2);
        return s;
    }

    /**
     * A new item has no XML element and reads everything from the BTB entry; a known GUID keeps
     * its existing item and only relinks it to the fresh BTB entry.
     */
    private TBOffenerMangelItem addBTBOffenerMangelItem(BTBOffeneMaengelListe.BTBOffenerMangelItem mangel, int index) {

        TBOffenerMangelItem item = null;

        if (mangel != null) {
            String strGuid = mangel.getGuid();

            if (!ITEM_MAP.containsKey(strGuid)) {
                item = new TBOffenerMangelItem(elementListeTBOffeneMaengel, mangel, getTBDetails(), this);
                if (index >= 0 && index < ITEMS.size()) {
                    ITEMS.add(index, item);
                } else {
                    ITEMS.add(item);
                }
                ITEM_MAP.put(strGuid, item);
            } else {
                item = ITEM_MAP.get(strGuid);
                if (item != null) {
                    item.setBTBOffenerMangel(mangel);
                }
            }
        }
        return item;
    }

    /**
     * Called while the report file is read; a GUID already in ITEM_MAP returns the existing item
     * and keeps its old element, so duplicate elements in the file do not create duplicate items.
     */
    public TBOffenerMangelItem addElementTBOffenerMangelItem(Element elementTBOffenerMangel, int index) {

        TBOffenerMangelItem item = null;
        if (elementTBOffenerMangel != null) {
            String strGUID = XmlDomHelper.getAttributeValue(elementTBOffenerMangel, "guid");

            if (ITEM_MAP.containsKey(strGUID)) {
                item = ITEM_MAP.get(strGUID);
            }
            if (item == null) {
                item = new TBOffenerMangelItem(elementListeTBOffeneMaengel, elementTBOffenerMangel, this);
                if (index >= 0 && index < ITEMS.size()) {
                    ITEMS.add(index, item);
                } else {
                    ITEMS.add(item);
                }
                ITEM_MAP.put(strGUID, item);
            }
            // Before the first load() the BTB list is null and no linking happens.
            if (item != null && mBTBOffeneMaengelListe != null) {
                if (mBTBOffeneMaengelListe.ITEM_MAP.containsKey(strGUID)) {
                    item.setBTBOffenerMangel(mBTBOffeneMaengelListe.ITEM_MAP.get(strGUID));
                } else {
                    // Without a BTB counterpart, the parties are resolved from the BTB list's
                    // participants using the IDs stored in this entry's own element.
                    item.attachProjektBeteiligte(mBTBOffeneMaengelListe.getListeProjektBeteiligte());
                }
            }
        }
        return item;
    }


    /**
     * An item holds an XML element, a BTB entry, or both. Getters prefer the element, except
     * getDateErkanntAm, which prefers the BTB entry.
     */
    public static class TBOffenerMangelItem {
        /**
         * Both constructors set the owner list, which getTBFotoListe and getTBMemoListe use for
         * the folder and report GUID.
         */
        public TBOffenerMangelItem(Element elementListeTBOffeneMaengel, Element elementTBOffeneMangel, TBOffeneMaengelListe offeneMaengelListe) {
            // Takes the details from the owner, so the owner must not be null here.
            mOwnerOffeneMaengelListe = offeneMaengelListe;
            mElementListeTBOffeneMaengel = elementListeTBOffeneMaengel;
            mElementTBOffenerMangel = elementTBOffeneMangel;
            mTBDetails = offeneMaengelListe.getTBDetails();
        }

        /**
         * Creates a BTB-only item; mElementTBOffenerMangel stays null until a setter calls
         * copyBTBOffenerMangelToTB.
         */
        public TBOffenerMangelItem(Element elementListeTBOffeneMaengel, BTBOffeneMaengelListe.BTBOffenerMangelItem mangel, TBDetails tbDetails, TBOffeneMaengelListe offeneMaengelListe) {
            mOwnerOffeneMaengelListe = offeneMaengelListe;
            mElementListeTBOffeneMaengel = elementListeTBOffeneMaengel;
            mBTBOffenerMangel = mangel;
            mTBDetails = tbDetails;
        }

        private Element mElementListeTBOffeneMaengel;
        private TBOffeneMaengelListe mOwnerOffeneMaengelListe;
        private Element mElementTBOffenerMangel;
        private BTBOffeneMaengelListe.BTBOffenerMangelItem mBTBOffenerMangel;
        private TBDetails mTBDetails;

        /**
         * Set only by attachProjektBeteiligte and, when set, takes precedence over the BTB entry's
         * parties in getVerursacher and getBeseitiger.
         */
        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem mProjektBeteiligterVerursacher;
        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem mProjektBeteiligterBeseitiger;

        /**
         * Never returns null; an item with neither element nor BTB entry yields an empty string.
         */
        public String getGuid() {
            String guid = "";
            if (mElementTBOffenerMangel != null) {
                guid = XmlDomHelper.getAttributeValue(mElementTBOffenerMangel, "guid");
            } else if (mBTBOffenerMangel != null) {
                guid = mBTBOffenerMangel.getGuid();
            }
            return guid!= null ? guid : "";
        }

        /**
         * Builds a new TBFotoListe on each call and passes false, so reading never creates an
         * element; returns null when no FotoGalerie child exists.
         */
        public TBFotoListe getTBFotoListe() {
            Element elementFotoGalerie = getElementFotoGalerie(false);
            return elementFotoGalerie!=null ? new TBFotoListe(elementFotoGalerie,mOwnerOffeneMaengelListe.getFolderProjekt(), mOwnerOffeneMaengelListe.getGuidTagesbericht()) : null;
        }

        public TBMemoListe getTBMemoListe() {
            Element elementSprachMemoListe= getElementMemoListe(false);
            return elementSprachMemoListe!=null ? new TBMemoListe(elementSprachMemoListe,mOwnerOffeneMaengelListe.getFolderProjekt(), mOwnerOffeneMaengelListe.getGuidTagesbericht()) : null;
        }

        /**
         * With createIfMissing true, the entry is first copied from the BTB entry so the new
         * FotoGalerie child has a parent element to hang under.
         */
        public Element getElementFotoGalerie(boolean createIfMissing)
        {
            if (createIfMissing)
            {
                copyBTBOffenerMangelToTB();
            }
            return XmlDomHelper.getChildElement(mElementTBOffenerMangel, "FotoGalerie", createIfMissing, -1);
        }

        public Element getElementMemoListe(boolean createIfMissing)
        {
            if (createIfMissing)
            {
                copyBTBOffenerMangelToTB();
            }
            return XmlDomHelper.getChildElement(mElementTBOffenerMangel, "SprachMemoListe", createIfMissing, -1);
        }

        public BTBOffeneMaengelListe.BTBOffenerMangelItem getBTBOffenerMangel() {
            return mBTBOffenerMangel;
        }

        public void setBTBOffenerMangel(BTBOffeneMaengelListe.BTBOffenerMangelItem mangel) {
            mBTBOffenerMangel = mangel;
        }

        /**
         * Both parties are cleared first, so an unmatched ID leaves the BTB fallback active in the
         * getters. Auftragnehmer items match the order IDs, other participants match the address
         * IDs, case-insensitively; empty IDs never match. A later match overwrites an earlier one,
         * and the loop stops once both parties are found.
         */
        public void attachProjektBeteiligte(AvaProjektBeteiligteListe beteiligte) {
            mProjektBeteiligterVerursacher = null;
            mProjektBeteiligterBeseitiger = null;

            String auftrIdVerursacher = getVerursacherAuftragId();
            String adressIdVerursacher = getVerursacherAdressId();
            String auftrIdBeseitiger = getBeseitigerAuftragId();
            String adressIdBeseitiger = getBeseitigerAdressId();

            if (beteiligte != null) {

                for (int i = 0; i < beteiligte.ITEMS.size(); i++) {

                    AvaProjektBeteiligteListe.AvaProjektBeteiligterItem item = beteiligte.ITEMS.get(i);

                    if (item.getItemArt() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemArt.Beteiligter) {
                        String orgItemId = item.getOrgItemId();

                        if (item.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer) {
                            if (auftrIdVerursacher.length() > 0 && auftrIdVerursacher.equalsIgnoreCase(orgItemId)) {
                                mProjektBeteiligterVerursacher = item;
                            }
                            if (auftrIdBeseitiger.length() > 0 && auftrIdBeseitiger.equalsIgnoreCase(orgItemId)) {
                                mProjektBeteiligterBeseitiger = item;
                            }
                        } else {
                            if (adressIdVerursacher.length() > 0 && adressIdVerursacher.equalsIgnoreCase(orgItemId)) {
                                mProjektBeteiligterVerursacher = item;
                            }
                            if (adressIdBeseitiger.length() > 0 && adressIdBeseitiger.equalsIgnoreCase(orgItemId)) {
                                mProjektBeteiligterBeseitiger = item;
                            }
                        }
                    }
                    if (mProjektBeteiligterVerursacher != null && mProjektBeteiligterBeseitiger != null) {
                        break;
                    }
                }
            }
        }

        public AvaProjektBeteiligteListe.AvaProjektBeteiligterItem getVerursacher() {
            if (mProjektBeteiligterVerursacher != null) {
                return mProjektBeteiligterVerursacher;
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getVerursacher();
            }
            return null;
        }

        public String getVerursacherBez() {
            return getProjektBeteilgterBez(getVerursacher());
        }

        /**
         * Joins the two short names with " - ": "F" and "K" give "F - K"; an empty firm gives "K",
         * and an empty name gives "F".
         */
        private String getProjektBeteilgterBez(AvaProjektBeteiligteListe.AvaProjektBeteiligterItem beteiligter) {
            String s = "";
            if (beteiligter != null) {
                s = beteiligter.getFirmaKurzbez();
                String name = beteiligter.getKurzbez();
                if (name.length() > 0) {
                    if (s.length() > 0) {
                        s += " - ";
                    }
                    s += name;
                }
            }
            return s;
        }

        public AvaProjektBeteiligteListe.AvaProjektBeteiligterItem getBeseitiger() {
            if (mProjektBeteiligterBeseitiger != null) {
                return mProjektBeteiligterBeseitiger;
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getBeseitiger();
            }
            return null;
        }

        public String getBeseitigerBez() {
            return getProjektBeteilgterBez(getBeseitiger());
        }

        /**
         * These four ID getters read only the element, with no fallback to the BTB entry, unlike
         * the other getters.
         */
        public String getVerursacherAuftragId() {
            return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "AuftrIdVerursacher", "");
        }

        public String getVerursacherAdressId() {
            return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "AdressIdVerursacher", "");
        }

        public String getBeseitigerAuftragId() {
            return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "AuftrIdBeseitiger", "");
        }

        public String getBeseitigerAdressId() {
            return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "AdressIdBeseitiger", "");
        }


        private void copyBTBOffenerMangelToTB() {
            // Runs at most once per item: only when no element exists yet and both the parent list
            // element and a BTB entry are present. Otherwise it does nothing and later writes are
            // dropped.
            if (mElementTBOffenerMangel == null && mElementListeTBOffeneMaengel != null && mBTBOffenerMangel != null) {
                // Mangel in TBOffeneMängel-Liste kopieren
                mElementTBOffenerMangel = XmlDomHelper.addChildElement(mElementListeTBOffeneMaengel, "TBOffenerMangel", -1);
                mElementTBOffenerMangel.setAttribute("guid", mBTBOffenerMangel.getGuid());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "Bezeichnung", mBTBOffenerMangel.getBezeichnung());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "Beschreibung", mBTBOffenerMangel.getBeschreibung());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "Art", mBTBOffenerMangel.getArt());
                XmlDomHelper.setChildElementIntValue(mElementTBOffenerMangel, "Status", mBTBOffenerMangel.getStatus());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "AuftrIdVerursacher", mBTBOffenerMangel.getVerursacherAuftragId());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "AdressIdVerursacher", mBTBOffenerMangel.getVerursacherAdressId());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "AuftrIdBeseitiger", mBTBOffenerMangel.getBeseitigerAuftragId());
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "AdressIdBeseitiger", mBTBOffenerMangel.getBeseitigerAdressId());
                XmlDomHelper.setChildElementDateValue(mElementTBOffenerMangel, "DatumErledigenBis", mBTBOffenerMangel.getDateErledigenBis());
                XmlDomHelper.setChildElementDateValue(mElementTBOffenerMangel, "DatumErledigtAm", mBTBOffenerMangel.getDateErledigtAm());
                XmlDomHelper.setChildElementDateValue(mElementTBOffenerMangel, "DatumErkanntAm", mBTBOffenerMangel.getDateErkanntAm());
            }
        }

        public String getBezeichnung() {
            if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "Bezeichnung", "");
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getBezeichnung();
            }
            return "";
        }

        public String getBeschreibung() {
            if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "Beschreibung", "");
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getBeschreibung();
            }
            return "";
        }

        /**
         * Defaults to 0; getErledigt treats 1 as done.
         */
        public int getStatus() {
            if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsInt(mElementTBOffenerMangel, "Status", 0);
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getStatus();
            }
            return 0;
        }

        public void setStatus(int nStatus) {
            if (mElementTBOffenerMangel == null) {
                // Copies only when the value actually differs, so setting the BTB entry's current
                // status on a BTB-only item creates no element.
                if (mBTBOffenerMangel != null && mBTBOffenerMangel.getStatus() != nStatus) {
                    copyBTBOffenerMangelToTB();
                }
            }
            if (mElementTBOffenerMangel != null) {
                XmlDomHelper.setChildElementIntValue(mElementTBOffenerMangel, "Status", nStatus);
                if (mBTBOffenerMangel != null) {
                    // The BTB entry is kept in step so save() writes the same status to both
                    // files.
                    mBTBOffenerMangel.setStatus(nStatus);
                }
            }
        }

        /**
         * Critical means not done, with a defined due date, and CompareDates of the due date
         * against the benchmark is not positive. The benchmark is the report date, or today when
         * that is undefined; a due date equal to the report date is therefore already critical.
         */
        public boolean getIsCritical() {
            boolean ret = false;
            if (!getErledigt()) {
                Date dateErledigenBis = getDateErledigenBis();
                if (!DateHelper.isDateUndef(dateErledigenBis)) {
                    Date dateBenchmark = DateHelper.getDateUndef();
                    if (mTBDetails != null) {
                        dateBenchmark = mTBDetails.getTBDate();
                    }
                    if (DateHelper.isDateUndef(dateBenchmark)) {
                        dateBenchmark = DateHelper.getDateToDay();
                    }
                    ret = (DateHelper.CompareDates(dateErledigenBis, dateBenchmark) <= 0);
                }
            }
            return ret;
        }

        public boolean getErledigt() {
            return getStatus() == 1;
        }

        /**
         * No-op when the state is unchanged. Marking done stamps the report date, or today only
         * when there are no details at all; reopening writes the undefined date. Status is set
         * first, so any copy to an element happens before the date is written.
         */
        public void setErledigt(boolean isDone) {
            if (getErledigt() != isDone) {
                Date dateErledigt = DateHelper.getDateUndef();
                if (isDone) {
                    dateErledigt = mTBDetails != null ? mTBDetails.getTBDate() : DateHelper.getDateToDay();
                }
                setStatus(isDone ? 1 : 0);
                setDateErledigtAm(dateErledigt);
            }
        }

        public Date getDateErledigtAm() {
            if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsDate(mElementTBOffenerMangel, "DatumErledigtAm", DateHelper.getDateUndef());
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getDateErledigtAm();
            }
            return DateHelper.getDateUndef();
        }

        /**
         * Same copy-on-change pattern as setStatus, comparing with the BTB entry's date via
         * CompareDates.
         */
        public void setDateErledigtAm(Date mydate) {
            if (mElementTBOffenerMangel == null) {
                if (mBTBOffenerMangel != null && DateHelper.CompareDates(mBTBOffenerMangel.getDateErledigtAm(), mydate) != 0) {
                    copyBTBOffenerMangelToTB();
                }
            }
            if (mElementTBOffenerMangel != null) {
                XmlDomHelper.setChildElementDateValue(mElementTBOffenerMangel, "DatumErledigtAm", mydate);
                if (mBTBOffenerMangel != null) {
                    mBTBOffenerMangel.setDateErledigtAm(mydate);
                }
            }
        }

        /**
         * Reverses the usual order: the BTB entry's value wins whenever a BTB entry is linked.
         */
        public Date getDateErkanntAm() {
            if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getDateErkanntAm();
            } else if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsDate(mElementTBOffenerMangel, "DatumErkanntAm", DateHelper.getDateUndef());
            }
            return DateHelper.getDateUndef();
        }

        /**
         * Writes only an existing element, never copies, and leaves the BTB entry alone; since the
         * getter prefers the BTB entry, the value is visible only for items without one.
         */
        public void setDateErkanntAm(Date mydate) {
            if (mElementTBOffenerMangel != null) {
                XmlDomHelper.setChildElementDateValue(mElementTBOffenerMangel, "DatumErkanntAm", mydate);
            }
        }

        public Date getDateErledigenBis() {
            if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsDate(mElementTBOffenerMangel, "DatumErledigenBis", DateHelper.getDateUndef());
            } else if (mBTBOffenerMangel != null) {
                return mBTBOffenerMangel.getDateErledigenBis();
            }
            return DateHelper.getDateUndef();
        }

        public void setDateErledigenBis(Date mydate) {
            if (mElementTBOffenerMangel == null) {
                if (mBTBOffenerMangel != null && DateHelper.CompareDates(mBTBOffenerMangel.getDateErledigenBis(), mydate) != 0) {
                    copyBTBOffenerMangelToTB();
                }
            }
            if (mElementTBOffenerMangel != null) {
                XmlDomHelper.setChildElementDateValue(mElementTBOffenerMangel, "DatumErledigenBis", mydate);
                if (mBTBOffenerMangel != null) {
                    mBTBOffenerMangel.setDateErledigenBis(mydate);
                }
            }
        }

        /**
         * Stored only in the report element; BTB-only items always return an empty string.
         */
        public String getBeschreibungErgaenzung() {
            if (mElementTBOffenerMangel != null) {
                return XmlDomHelper.getChildElementValueAsText(mElementTBOffenerMangel, "BeschreibungErgaenzung", "");
            }
            return "";
        }

        /**
         * Only non-empty text triggers the copy; clearing the text on a BTB-only item does
         * nothing.
         */
        public void setBeschreibungErgaenzung(String strBeschreibung) {
            if (mElementTBOffenerMangel == null) {
                if (strBeschreibung != null && strBeschreibung.length() > 0) {
                    copyBTBOffenerMangelToTB();
                }
            }
            if (mElementTBOffenerMangel != null) {
                XmlDomHelper.setChildElementTexValue(mElementTBOffenerMangel, "BeschreibungErgaenzung", strBeschreibung);
            }
        }

        /**
         * Detaches the element from its parent but keeps the field pointing at it, so getters
         * still read the detached element afterwards.
         */
        public void delete() {
            if (mElementTBOffenerMangel != null) {
                mElementTBOffenerMangel.getParentNode().removeChild(mElementTBOffenerMangel);
            }
        }

    }
}
