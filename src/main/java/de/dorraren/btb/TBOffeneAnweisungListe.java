/*
 * Builds the ordered list of open instructions shown in one daily report. ITEMS holds protocol
 * header rows, each followed by its instruction rows, and ITEM_MAP finds rows by instruction guid
 * and headers by protocol name. load() reads the project-wide BTBOffeneAnweisungenListe and then
 * the report XML. It drops report entries that are not done and whose project entry is gone or
 * already done, then merges in every project entry not yet listed. Each TBOffeneAnweisungItem
 * reads from its own XML element when it has one and otherwise from the linked project entry, and
 * the element is only created once a setter changes a value. save() writes the report document
 * first and the project list after it.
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

public class TBOffeneAnweisungListe {
    private String folderProjekt;
    private String guidTagesbericht;
    private XmlTBDaten xmlTBDaten;
    /**
     * Parent XML element under which new TBOffeneAnweisung elements are created. Each item keeps
     * the value it had when the item was built, so it must be set before items are created, or
     * those items can never copy themselves into the report.
     */
    private Element elementListeTBOffeneAnweisungen;
    private TBDetails tbDetails;
    /**
     * Project-wide list of open instructions. It is created on the first load() and reused by
     * later calls.
     */
    private BTBOffeneAnweisungenListe mBTBOffeneAnweisungenListe;

    /**
     * Display order: each ProtokollBez header is followed by its Anweisung rows, and addItem keeps
     * both levels sorted.
     */
    public List<TBOffeneAnweisungListe.TBOffeneAnweisungItem> ITEMS;
    /**
     * Instructions are stored under their guid and headers under their protocol name, so both
     * kinds of key share this one map.
     */
    public Map<String, TBOffeneAnweisungListe.TBOffeneAnweisungItem> ITEM_MAP;

    public TBOffeneAnweisungListe(String folderProjekt, String guidTBericht)
    {
        this.ITEMS = new ArrayList<>();
        this.ITEM_MAP = new HashMap<>();
        this.tbDetails = null;
        this.mBTBOffeneAnweisungenListe = null;
        this.xmlTBDaten = new XmlTBDaten();

        this.folderProjekt = folderProjekt;
        this.guidTagesbericht = guidTBericht;

        // The report file sits in a per-report folder named after the report guid, below the
        // project's Bautagebuch folder.
        String xmlFileName = folderProjekt + "/Bautagebuch/BTBTagesbericht_" + guidTBericht + "/BTBTagesbericht.xml";

        this.xmlTBDaten.setXmlFileName(xmlFileName);
    }

    /**
     * Cached on first success; while the XML side returns null, every call asks again.
     */
    public TBDetails getTBDetails() {
        if (this.tbDetails == null && this.xmlTBDaten != null)
            this.tbDetails = this.xmlTBDaten.getTBDetails();
        return this.tbDetails;
    }

    public String getFolderProjekt() {
        return this.folderProjekt;
    }

    public String getGuidTagesbericht() {
        return this.guidTagesbericht;
    }

    public Element getElementListeTBOffeneAnweisungen() {
        return this.elementListeTBOffeneAnweisungen;
    }

    public void setElementListeTBOffeneAnweisungen(Element elementListe)
    {
        this.elementListeTBOffeneAnweisungen = elementListe;
    }

    /**
     * The order matters: project list, then report XML, then pruning, then merging. Saving only
     * happens when something was pruned.
     */
    public void load()
    {
        boolean bNeedToSaveXml = false;

        if (this.mBTBOffeneAnweisungenListe == null)
        {
            this.mBTBOffeneAnweisungenListe = new BTBOffeneAnweisungenListe(this.getTBDetails());
        }

        // The project list is loaded before the report XML, so any call to
        // addElementTBOffeneAnweisungItem during the XML read can already link the matching
        // project entry.
        this.mBTBOffeneAnweisungenListe.load(this.getFolderProjekt());

        // The report's stored entries are read with this list as the target. The loops below work
        // on whatever ITEMS holds afterwards.
        this.xmlTBDaten.getListTBOffeneAnweisungen(this);

        int i;

        // nicht erledigte Anweisungen entfernen, die in der BTBOffeneAnweisungenListe fehlen
        // oder dort bereits erledigt sind

        TBOffeneAnweisungListe.TBOffeneAnweisungItem itemTB;
        // Runs backwards because deleting shifts later indices; going forward would skip the row
        // after each removed one.
        for (i = this.ITEMS.size() - 1; i >= 0; i--)
        {
            itemTB = this.ITEMS.get(i);
            // Only instructions that are not done are checked. Done rows stay as a record in the
            // report, and headers are never removed here.
            if (itemTB.getArt() == TBOffeneAnweisungItem.AnweisungArt.Anweisung && !itemTB.getErledigt())
            {
                boolean bRemove = false;

                String guidBTBOffeneAnweisung = itemTB.getGuid();
                if (!this.mBTBOffeneAnweisungenListe.ITEM_MAP.containsKey(guidBTBOffeneAnweisung))
                    bRemove = true;
                else
                {
                    // Prüfen, ob die BTBOffeneAnweisung bereits erledigt ist (dann löschen)
                    BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem itemBTB =
                        this.mBTBOffeneAnweisungenListe.ITEM_MAP.get(guidBTBOffeneAnweisung);

                    // Status 1 means done (see getErledigt), so a row the project already marks
                    // done is no longer shown as open.
                    if (itemBTB != null && itemBTB.getStatus() == 1)
                        bRemove = true;
                }

                if (bRemove)
                {
                    // This also removes the row's photo and memo lists and detaches its XML
                    // element, which is why the document has to be saved.
                    this.deleteTBOffeneAnweisungItem(itemTB);
                    bNeedToSaveXml = true;
                }
            }
        }

        // noch nicht vorhandenen/zugeordneten BTBOffeneAnweisungItems/Anweisungen zur Liste hinzufügen
        for (i = 0; i < this.mBTBOffeneAnweisungenListe.ITEMS.size(); i++)
        {
            // Every project entry is passed on whatever its status. Unknown guids become new rows
            // without an XML element, and known guids only get their project link refreshed.
            BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem itemBTB =
                    this.mBTBOffeneAnweisungenListe.ITEMS.get(i);
            this.addBTBOffeneAnweisungItem(itemBTB, -1);
        }

        // Only removals mark the document as changed. Rows added from project entries have no XML
        // element yet, so there is nothing new to write.
        if (bNeedToSaveXml)
            this.save();
    }

    /**
     * The report document is written before the project list. The project list is skipped when
     * load() never created it.
     */
    public void save()
    {
        if (this.xmlTBDaten != null)
        {
            this.xmlTBDaten.saveDocument();
            if (this.mBTBOffeneAnweisungenListe != null)
                this.mBTBOffeneAnweisungenListe.save();
        }
    }

    /**
     * Photos and memos are deleted before the element itself, because their lists are built from
     * child elements of the item's XML element.
     */
    public void deleteTBOffeneAnweisungItem(TBOffeneAnweisungListe.TBOffeneAnweisungItem item)
    {
        if (item != null)
        {
            TBFotoListe itemFotoListe = item.getTBFotoListe();
            if (itemFotoListe != null)
                itemFotoListe.DeleteAll();

            TBMemoListe itemMemoListe = item.getTBMemoListe();
            if (itemMemoListe != null)
                itemMemoListe.DeleteAll();

            // The guid is read while the element is still attached. ITEMS.remove matches this
            // exact object, since the item class does not override equals.
            String itemGuid = item.getGuid();
            this.ITEMS.remove(item);
            this.ITEM_MAP.remove(itemGuid);
            item.delete();
        }
    }

    /**
     * Creates a row for a project entry whose guid is not yet listed, or relinks the existing row
     * to the fresh project entry. Returns null only for a null argument.
     */
    private TBOffeneAnweisungListe.TBOffeneAnweisungItem addBTBOffeneAnweisungItem(BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem itemBTB, int sortIdx)
    {
        TBOffeneAnweisungListe.TBOffeneAnweisungItem itemTB = null;

        if (itemBTB != null)
        {
            String guidBTB = itemBTB.getGuid();

            if (!this.ITEM_MAP.containsKey(guidBTB))
            {
                // The new row has no XML element of its own. It reads through to itemBTB until a
                // setter copies it into the report.
                itemTB = new TBOffeneAnweisungListe.TBOffeneAnweisungItem(this.elementListeTBOffeneAnweisungen, itemBTB, this.getTBDetails(), this);
                this.addItem(itemTB, itemBTB.getRefProtokoll(), sortIdx);
            }
            else
            {
                itemTB = this.ITEM_MAP.get(guidBTB);

                if (itemTB != null)
                {
                    itemTB.setBTBOffeneAnweisung(itemBTB);
                }
            }
        }

        return itemTB;
    }

    /**
     * Entry point for elements read from the report XML. sortIdx is only a hint, because addItem
     * recomputes the position inside the protocol block.
     */
    public TBOffeneAnweisungListe.TBOffeneAnweisungItem addElementTBOffeneAnweisungItem(Element elementTB, int sortIdx)
    {
        TBOffeneAnweisungListe.TBOffeneAnweisungItem itemTB = null;

        if (elementTB != null)
        {
            String guidTB = XmlDomHelper.getAttributeValue(elementTB, "guid");

            // An existing row with this guid is reused as it is. The element passed in is not
            // attached to it.
            if (this.ITEM_MAP.containsKey(guidTB))
                itemTB = this.ITEM_MAP.get(guidTB);

            if (itemTB == null)
            {
                // This row takes its values from the element from now on, even when a project
                // entry is linked below.
                itemTB = new TBOffeneAnweisungListe.TBOffeneAnweisungItem(this.elementListeTBOffeneAnweisungen, elementTB, this);
                this.addItem(itemTB, itemTB.getRefProtokoll(), sortIdx);
            }

            // The project link is optional: it is only set when load() has created the project
            // list and that list knows this guid.
            if (itemTB != null &&
                this.mBTBOffeneAnweisungenListe != null &&
                this.mBTBOffeneAnweisungenListe.ITEM_MAP.containsKey(guidTB))
            {
                BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem itemBTB = this.mBTBOffeneAnweisungenListe.ITEM_MAP.get(guidTB);
                itemTB.setBTBOffeneAnweisung(itemBTB);
            }
        }

        return itemTB;
    }

    /**
     * Finds or creates the header for the item's protocol name and date, then inserts the item
     * sorted within that header's block. Example: ITEMS = [P1, a, b, P2, c] and the item belongs
     * to P1. Then protokollIndex is 0, the block runs from 1 to 3, and an item whose key sorts
     * after a and b lands at index 3, just before P2.
     */
    private void addItem(TBOffeneAnweisungListe.TBOffeneAnweisungItem item, String protokollBez, int sortIdx)
    {
        // Items without a protocol reference are grouped under a header named Protokoll.
        if (protokollBez == null || protokollBez.length() == 0)
            protokollBez = "Protokoll";

        TBOffeneAnweisungListe.TBOffeneAnweisungItem itemProtokoll;
            Date protokollDate = item.getDateErkanntAm();
            // The date is turned into yyyyMMdd so that, as a string prefix, headers sort by date
            // first and by name second.
            String protokollDateSort = DateHelper.DateToStringByFormat(protokollDate, "yyyyMMdd");
            // A header matches on name and date, so the same protocol name on another date gets a
            // header of its own.
            int protokollIndex = this.getIndexProtokoll(protokollBez, protokollDate);
            if (protokollIndex < 0)
            {
                itemProtokoll = new TBOffeneAnweisungListe.TBOffeneAnweisungItem(protokollBez, protokollDate, this);

                // A valid sortIdx places the new header directly. Otherwise its position is
                // computed over all headers in the whole list.
                int sortProtokoll = sortIdx;
                if (sortProtokoll < 0 || sortProtokoll >= this.ITEMS.size())
                    sortProtokoll = this.getInsertIndex(protokollBez, protokollDateSort, 0, this.ITEMS.size(), TBOffeneAnweisungListe.TBOffeneAnweisungItem.AnweisungArt.ProtokollBez);
                if (sortProtokoll >= 0 && sortProtokoll < this.ITEMS.size())
                    this.ITEMS.add(sortProtokoll, itemProtokoll);
                else
                    this.ITEMS.add(itemProtokoll);

                // Header keys are protocol names, so a second header with the same name but
                // another date replaces the first one in the map, though both stay in ITEMS.
                this.ITEM_MAP.put(protokollBez, itemProtokoll);

                // Looked up again because the header's final position was only decided by the
                // insert above.
                protokollIndex = this.getIndexProtokoll(protokollBez, protokollDate);
            }

                if (protokollIndex >= 0)
            {
                // The block starts just after the header and ends before the next header, or at
                // the end of the list.
                int indexStart = protokollIndex + 1;
                int indexEnd = this.ITEMS.size();

                for (int idx = indexStart; idx < this.ITEMS.size(); idx++)
                {
                    if (this.ITEMS.get(idx).getArt() == TBOffeneAnweisungListe.TBOffeneAnweisungItem.AnweisungArt.ProtokollBez)
                    {
                        indexEnd = idx;
                        break;
                    }
                }

                // Instructions are compared by name only, with no date prefix, and only among rows
                // of this block.
                int sortAnweisung = this.getInsertIndex(item.getBezeichnung(), "", indexStart, indexEnd, TBOffeneAnweisungItem.AnweisungArt.Anweisung);
                // Any result outside the block falls back to the block's end, so an item can never
                // land before its own header or inside another protocol.
                if (sortAnweisung > protokollIndex && sortAnweisung <= indexEnd)
                {
                    sortIdx = sortAnweisung;
                }
                else
                {
                    sortIdx = indexEnd;
                }
            }

        // An index equal to the size, or any index out of range, appends at the end.
        if (sortIdx >= 0 && sortIdx < this.ITEMS.size())
            this.ITEMS.add(sortIdx, item);
        else
            this.ITEMS.add(item);

        this.ITEM_MAP.put(item.getGuid(), item);
    }

    /**
     * Linear scan of start to end that returns the position after the last row of the same art
     * whose key is less than or equal to the new key, ignoring case. It returns start when every
     * key is greater. Rows of the other art are stepped over. Equal keys insert after existing
     * ones, so earlier arrivals keep their place.
     */
    private int getInsertIndex(String bez, String datePrefix, int start, int end, TBOffeneAnweisungListe.TBOffeneAnweisungItem.AnweisungArt anweisungArt)
    {
        int idx = start;
        String eigeneBezeichnung = datePrefix + bez;
        // When GetSortNrAndText returns two parts, the key is their concatenation, used in place
        // of the raw name for both sides of the comparison.
        String[] bezSortText = NumericHelper.GetSortNrAndText(bez, 5, 5);

        if (bezSortText.length == 2)
            eigeneBezeichnung = datePrefix + bezSortText[0] + bezSortText[1];

            for (int i = start; i < end; i++)
            {
                if (this.ITEMS.get(i).getArt() == anweisungArt)
                {
                    String itemDatePrefix = "";
                    // Only headers get a date prefix. Instruction rows would report an undefined
                    // date anyway (see getProtokollDate).
                    if (anweisungArt == TBOffeneAnweisungItem.AnweisungArt.ProtokollBez)
                        itemDatePrefix = DateHelper.DateToStringByFormat(this.ITEMS.get(i).getProtokollDate(), "yyyyMMdd");

                    String itemBezeichnung = itemDatePrefix + this.ITEMS.get(i).getBezeichnung();
                    bezSortText = NumericHelper.GetSortNrAndText(this.ITEMS.get(i).getBezeichnung(), 5, 5);

                    if (bezSortText.length == 2)
                        itemBezeichnung = itemDatePrefix + bezSortText[0] + bezSortText[1];

                    if (itemBezeichnung.compareToIgnoreCase(eigeneBezeichnung) <= 0)
                    {
                        // For a header, the position is then moved past that header's instruction
                        // rows, and the scan resumes from the new position through i = idx - 1, so
                        // the skipped rows are not compared again.
                        idx = i + 1;

                        // bei Protokollen hinter die zugehörigen Anweisungen springen
                        if (anweisungArt == TBOffeneAnweisungItem.AnweisungArt.ProtokollBez)
                        {
                            while (idx < end)
                            {
                                if (this.ITEMS.get(idx).getArt() == anweisungArt)
                                {
                                    break;
                                }
                                idx++;
                            }
                        }

                        // Suche ab der neuen Einfügeposition fortsetzen
                        i = idx - 1;
                    }
                }
            }

        // For an empty range the result is start.
        return idx;
    }

    /**
     * Returns the index of the first header with this name, ignoring case, whose date compares
     * equal, or -1 when there is none.
     */
    private int getIndexProtokoll(String protokollBez, Date protokollDate)
    {
        int index = -1;

        for (int idx = 0; idx < this.ITEMS.size(); idx++)
        {
            TBOffeneAnweisungListe.TBOffeneAnweisungItem item = this.ITEMS.get(idx);
            
            if (item != null && item.getArt() == TBOffeneAnweisungListe.TBOffeneAnweisungItem.AnweisungArt.ProtokollBez)
            {
                Date d = item.getProtokollDate();
                if (item.getBezeichnung().equalsIgnoreCase(protokollBez) && DateHelper.CompareDates(protokollDate, d) == 0)
                {
                    index = idx;
                    break;
                }
            }
        }

        return index;
    }






    /**
     * One row of the list: either a protocol header, built from a name and a date, or an
     * instruction. An instruction reads from its own report XML element when present, otherwise
     * from the linked project entry.
     */
    public static class TBOffeneAnweisungItem
    {
        public enum AnweisungArt
        {
            Undef,
            ProtokollBez,
            Anweisung
        }

        /**
         * Project-wide entry, which may be null. Setters mirror changed values into it when the
         * row has its own element.
         */
        private BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem mBTBOffeneAnweisung;
        private AnweisungArt mAnweisungArt;
        private TBDetails mTBDetails;
        /**
         * Only meaningful for headers. For other rows it stays undefined, and getProtokollDate
         * ignores it.
         */
        private Date mProtokollDate = DateHelper.getDateUndef();
        private TBOffeneAnweisungListe mOwnerOffeneAnweisungListe;

        private Element mElementListeTBOffeneAnweisungen;
        /**
         * The row's own element in the report XML. It is null until copyBTBOffeneAnweisungToTB
         * creates it or a constructor receives it.
         */
        private Element mElementTBOffeneAnweisung;
        private String mProtokollBez;

        /**
         * Header row. It has no element and no project entry, so getGuid returns an empty string.
         */
        public TBOffeneAnweisungItem(String protokollBez, Date protokollDate, TBOffeneAnweisungListe ownerOffeneAnweisungListe)
        {
            this.mOwnerOffeneAnweisungListe = ownerOffeneAnweisungListe;

            this.mProtokollBez = protokollBez;
            this.mProtokollDate = protokollDate;

            this.mAnweisungArt = TBOffeneAnweisungItem.AnweisungArt.ProtokollBez;
        }

        /**
         * Instruction taken only from the project. Nothing is written to the report until a value
         * is changed.
         */
        public TBOffeneAnweisungItem(Element elementListe, BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem itemBTB,
                                     TBDetails tbDetails, TBOffeneAnweisungListe ownerOffeneAnweisungListe)
        {
            this.mOwnerOffeneAnweisungListe = ownerOffeneAnweisungListe;
            this.mElementListeTBOffeneAnweisungen = elementListe;
            this.mBTBOffeneAnweisung = itemBTB;
            this.mTBDetails = tbDetails;

            this.mAnweisungArt = TBOffeneAnweisungItem.AnweisungArt.Anweisung;
        }

        /**
         * Instruction read from the report. The report details are taken from the owner, which the
         * owner caches.
         */
        public TBOffeneAnweisungItem(Element elementListe, Element elementAnweisung, TBOffeneAnweisungListe ownerOffeneAnweisungListe)
        {
            this.mOwnerOffeneAnweisungListe = ownerOffeneAnweisungListe;
            this.mElementListeTBOffeneAnweisungen = elementListe;
            this.mElementTBOffeneAnweisung = elementAnweisung;
            this.mTBDetails = ownerOffeneAnweisungListe.getTBDetails();
            this.mAnweisungArt = TBOffeneAnweisungItem.AnweisungArt.Anweisung;
        }

        /**
         * The element's guid attribute wins over the project entry's guid. A missing value becomes
         * an empty string rather than null.
         */
        public String getGuid() {
            String guid = "";

            if (this.mElementTBOffeneAnweisung != null)
                guid = XmlDomHelper.getAttributeValue(this.mElementTBOffeneAnweisung, "guid");
            else if (this.mBTBOffeneAnweisung != null)
                guid = this.mBTBOffeneAnweisung.getGuid();

            if (guid == null)
                guid = "";

            return guid;
        }

        public AnweisungArt getArt() {
            return this.mAnweisungArt;
        }

        /**
         * Built only when a FotoGalerie child already exists. This method never creates an
         * element.
         */
        public TBFotoListe getTBFotoListe() {
            TBFotoListe liste = null;
            Element elementListe = this.getElementFotoGalerie(false);
            if (elementListe != null)
            {
                liste = new TBFotoListe(
                        elementListe, this.mOwnerOffeneAnweisungListe.getFolderProjekt(), this.mOwnerOffeneAnweisungListe.getGuidTagesbericht());
            }

            return liste;
        }

        public TBMemoListe getTBMemoListe() {
            TBMemoListe liste = null;
            Element elementListe = this.getElementMemoListe(false);
            if (elementListe != null)
            {
                liste = new TBMemoListe(
                        elementListe, this.mOwnerOffeneAnweisungListe.getFolderProjekt(), this.mOwnerOffeneAnweisungListe.getGuidTagesbericht());
            }

            return liste;
        }

        /**
         * With allowCreate set, the row is first copied into the report so that a parent element
         * exists to hold the new child.
         */
        public Element getElementFotoGalerie(boolean allowCreate) {
            if (allowCreate)
                this.copyBTBOffeneAnweisungToTB();
            return XmlDomHelper.getChildElement(this.mElementTBOffeneAnweisung, "FotoGalerie", allowCreate, -1);
        }

        public Element getElementMemoListe(boolean allowCreate) {
            if (allowCreate)
                this.copyBTBOffeneAnweisungToTB();
            return XmlDomHelper.getChildElement(this.mElementTBOffeneAnweisung, "SprachMemoListe", allowCreate, -1);
        }

        public BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem getBTBOffeneAnweisung()
        {
            return this.mBTBOffeneAnweisung;
        }

        public void setBTBOffeneAnweisung(BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem itemBOffeneAnweisung)
        {
            this.mBTBOffeneAnweisung = itemBOffeneAnweisung;
        }

        /**
         * Headers return their protocol name. Instructions read the element first and the project
         * entry second, with an empty string as the final fallback.
         */
        public String getBezeichnung() {
            if (this.mAnweisungArt == TBOffeneAnweisungItem.AnweisungArt.ProtokollBez)
                return this.mProtokollBez;
            else if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsText(this.mElementTBOffeneAnweisung, "Bezeichnung", "");
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getBezeichnung();
            return "";
        }

        public String getBeschreibung() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsText(this.mElementTBOffeneAnweisung, "Beschreibung", "");
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getBeschreibung();
            return "";
        }

        public int getStatus() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsInt(this.mElementTBOffeneAnweisung, "Status", 0);
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getStatus();
            return 0;
        }

        /**
         * Header rows ignore this. A project-only row is copied into the report only when the
         * status really differs, and from then on the value is written to the element and mirrored
         * into the project entry. If no copy can be made, the status is not written anywhere.
         */
        public void setStatus(int status) {
            if (this.mAnweisungArt == AnweisungArt.Anweisung)
            {
                // Anweisung erst bei einer Änderung in den Tagesbericht übernehmen
                if (this.mElementTBOffeneAnweisung == null && this.mBTBOffeneAnweisung != null)
                {
                    if (this.mBTBOffeneAnweisung.getStatus() != status)
                    {
                        this.copyBTBOffeneAnweisungToTB();
                    }
                }

                if (this.mElementTBOffeneAnweisung != null)
                {
                    XmlDomHelper.setChildElementIntValue(this.mElementTBOffeneAnweisung, "Status", status);

                    if (this.mBTBOffeneAnweisung != null)
                        this.mBTBOffeneAnweisung.setStatus(status);
                }
            }
        }

        /**
         * Critical means: not done, a due date is set, and the due date is on or before the report
         * date, with today used when the report has no date. Example: a due date equal to the
         * report date compares as 0, so the row is critical.
         */
        public boolean getIsCritical() {
            boolean result = false;

            boolean isErledigt = this.getErledigt();
            if (!isErledigt)
            {
                Date dateErledigenBis = this.getDateErledigenBis();
                if (!DateHelper.isDateUndef(dateErledigenBis))
                {
                    Date dateBericht = DateHelper.getDateUndef();
                    if (this.mTBDetails != null)
                        dateBericht = this.mTBDetails.getTBDate();
                    if (DateHelper.isDateUndef(dateBericht)) dateBericht = DateHelper.getDateToDay();

                    if (DateHelper.CompareDates(dateErledigenBis, dateBericht) <= 0)
                        result = true;
                }
            }

            return result;
        }

        public boolean getErledigt() {
            int status = this.getStatus();

            return status == 1;
        }

        /**
         * Does nothing when the state is already the requested one. The done date becomes the
         * report date, or today when the row has no report details, and it is reset to undefined
         * when a row is reopened.
         */
        public void setErledigt(boolean value)
        {
            if (this.getErledigt() == value) return;

            Date dateErledigtAm = DateHelper.getDateUndef();
            if (value)
            {
                if (this.mTBDetails != null)
                    dateErledigtAm = this.mTBDetails.getTBDate();
                else
                    dateErledigtAm = DateHelper.getDateToDay();
            }

            // The status is set first, because a changed status creates the report element, so the
            // date below is then written there as well as into the project entry.
            this.setStatus(value ? 1 : 0);
            this.setDateErledigtAm(dateErledigtAm);
        }

        public String getVerantwortlicherAdressId() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsText(this.mElementTBOffeneAnweisung, "AdressIdVerantwortlicher", "");
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getVerantwortlicherAdressId();
            return "";
        }

        public String getVerantwortlicherText() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsText(this.mElementTBOffeneAnweisung, "TextVerantwortlicher", "");
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getVerantwortlicherText();
            return "";
        }

        /**
         * Headers return their own date. Instructions always return the undefined date.
         */
        public Date getProtokollDate()
        {
            if (this.mAnweisungArt == AnweisungArt.ProtokollBez)
                return this.mProtokollDate;
            else
                return DateHelper.getDateUndef();
        }

        public Date getDateErkanntAm() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsDate(this.mElementTBOffeneAnweisung, "DatumErkanntAm", DateHelper.getDateUndef());
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getDateErkanntAm();
            else
                return DateHelper.getDateUndef();
        }

        public Date getDateErledigenBis() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsDate(this.mElementTBOffeneAnweisung, "DatumErledigenBis", DateHelper.getDateUndef());
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getDateErledigenBis();
            else
                return DateHelper.getDateUndef();
        }

        /**
         * Follows the same copy-on-change rule as setStatus, but compares dates with CompareDates
         * instead of status values.
         */
        public void setDateErledigenBis(Date value) {
            if (this.mAnweisungArt == AnweisungArt.Anweisung)
            {
                if (this.mElementTBOffeneAnweisung == null && this.mBTBOffeneAnweisung != null)
                {
                    if (DateHelper.CompareDates(this.mBTBOffeneAnweisung.getDateErledigenBis(), value) != 0)
                        this.copyBTBOffeneAnweisungToTB();
                }

                if (this.mElementTBOffeneAnweisung != null)
                {
                    XmlDomHelper.setChildElementDateValue(this.mElementTBOffeneAnweisung, "DatumErledigenBis", value);

                    if (this.mBTBOffeneAnweisung != null)
                        this.mBTBOffeneAnweisung.setDateErledigenBis(value);
                }
            }
        }

        public Date getDateErledigtAm()
        {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsDate(this.mElementTBOffeneAnweisung, "DatumErledigtAm", DateHelper.getDateUndef());
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getDateErledigtAm();
            else
                return DateHelper.getDateUndef();
        }

        /**
         * Unlike the other setters, a project-only row is not copied into the report here. The new
         * date goes straight into the project entry.
         */
        public void setDateErledigtAm(Date value) {
            if (this.mAnweisungArt == AnweisungArt.Anweisung)
            {
                if (this.mElementTBOffeneAnweisung == null &&
                    this.mBTBOffeneAnweisung != null &&
                    DateHelper.CompareDates(this.mBTBOffeneAnweisung.getDateErledigtAm(), value) != 0)
                        this.mBTBOffeneAnweisung.setDateErledigtAm(value);

                if (this.mElementTBOffeneAnweisung != null)
                {
                    XmlDomHelper.setChildElementDateValue(this.mElementTBOffeneAnweisung, "DatumErledigtAm", value);

                    if (this.mBTBOffeneAnweisung != null)
                        this.mBTBOffeneAnweisung.setDateErledigtAm(value);
                }
            }
        }

        public String getRefProtokoll() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsText(this.mElementTBOffeneAnweisung, "RefProtokoll", "");
            else if (this.mBTBOffeneAnweisung != null)
                return this.mBTBOffeneAnweisung.getRefProtokoll();
            else
                return "";
        }
        public String getBeschreibungErgaenzung() {
            if (this.mElementTBOffeneAnweisung != null)
                return XmlDomHelper.getChildElementValueAsText(this.mElementTBOffeneAnweisung, "BeschreibungErgaenzung", "");
            else
                return "";
        }
        /**
         * Only a non-empty value triggers the copy into the report. With no element, an empty
         * value changes nothing. The supplement is stored only in the report, never in the project
         * entry.
         */
        public void setBeschreibungErgaenzung(String value)
        {
            if (this.mAnweisungArt == AnweisungArt.Anweisung)
            {
                if (this.mElementTBOffeneAnweisung == null)
                {
                    if (value != null && value.length() > 0)
                        this.copyBTBOffeneAnweisungToTB();
                }

                if (this.mElementTBOffeneAnweisung != null)
                {
                    XmlDomHelper.setChildElementTexValue(this.mElementTBOffeneAnweisung, "BeschreibungErgaenzung", value);
                }

            }
        }

        /**
         * Detaches the element from its parent. Rows without an element, such as headers or
         * project-only rows, leave the XML untouched.
         */
        public void delete()
        {
            if (this.mElementTBOffeneAnweisung != null)
            {
                this.mElementTBOffeneAnweisung.getParentNode().removeChild(this.mElementTBOffeneAnweisung);
            }
        }

            /**
             * Copy-on-write: creates the row's report element once, filled from the project entry.
             * Later calls do nothing, and nothing happens when the list element or the project
             * entry is missing.
             */
            private void copyBTBOffeneAnweisungToTB()
            {
                if (this.mElementTBOffeneAnweisung == null && this.mElementListeTBOffeneAnweisungen != null && this.mBTBOffeneAnweisung != null) {
                    this.mElementTBOffeneAnweisung = XmlDomHelper.addChildElement(this.mElementListeTBOffeneAnweisungen, "TBOffeneAnweisung", -1);

                    // The element gets the project guid, so getGuid returns the same value before
                    // and after the copy, and the ITEM_MAP key stays valid.
                    this.mElementTBOffeneAnweisung.setAttribute("guid", this.mBTBOffeneAnweisung.getGuid());

                    XmlDomHelper.setChildElementTexValue(this.mElementTBOffeneAnweisung, "Bezeichnung", this.mBTBOffeneAnweisung.getBezeichnung());
                    XmlDomHelper.setChildElementTexValue(this.mElementTBOffeneAnweisung, "Beschreibung", this.mBTBOffeneAnweisung.getBeschreibung());
                    XmlDomHelper.setChildElementIntValue(this.mElementTBOffeneAnweisung, "Status", this.mBTBOffeneAnweisung.getStatus());
                    XmlDomHelper.setChildElementTexValue(this.mElementTBOffeneAnweisung, "AdressIdVerantwortlicher", this.mBTBOffeneAnweisung.getVerantwortlicherAdressId());
                    XmlDomHelper.setChildElementTexValue(this.mElementTBOffeneAnweisung, "TextVerantwortlicher", this.mBTBOffeneAnweisung.getVerantwortlicherText());
                    XmlDomHelper.setChildElementDateValue(this.mElementTBOffeneAnweisung, "DatumErkanntAm", this.mBTBOffeneAnweisung.getDateErkanntAm());
                    XmlDomHelper.setChildElementDateValue(this.mElementTBOffeneAnweisung, "DatumErledigenBis", this.mBTBOffeneAnweisung.getDateErledigenBis());
                    XmlDomHelper.setChildElementDateValue(this.mElementTBOffeneAnweisung, "DatumErledigtAm", this.mBTBOffeneAnweisung.getDateErledigtAm());
                    XmlDomHelper.setChildElementTexValue(this.mElementTBOffeneAnweisung, "RefProtokoll", this.mBTBOffeneAnweisung.getRefProtokoll());
                }
            }
    }
}
