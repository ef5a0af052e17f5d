/*
 * Keeps the TBVorgang entries of one Tagesbericht as objects that read and write their values
 * directly on elements of an XML DOM, which XmlTBDaten loads from and saves to the report file.
 * Load fills the AvaAuftragListe first and then passes this list to XmlTBDaten.getListTBVorgaenge,
 * so the orders are ready when items added afterwards look up their order. ITEMS keeps the element
 * order and ITEM_MAP indexes the same items by guid, and every add or delete here changes both
 * together. New entries are built from a schedule item, get a random UUID guid and the next free
 * numeric id, and are not added twice for the same schedule pair.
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
import java.util.UUID;

import org.w3c.dom.Element;

public class TBVorgangListe
{
    private Element elementListeTBVorgaenge;     // Verweis auf Eleemnt im "xml_tb_daten" @see XmlTBDaten
    /**
     * Report details, fetched lazily by getTBDetails and handed to every item at construction.
     */
    private TBDetails tbDetails;
    private AvaAuftragListe auftragListe;        // Verweis auf Auftragslist für die Auftrags-Bezeichnung des Vorgangs und die Details
    private String folderProjekt;
    private String guidTagesbericht;
    /**
     * Source of the DOM and the report details; its file name is fixed in the constructor and not
     * changed afterwards.
     */
    private XmlTBDaten xmlTBDaten = new XmlTBDaten();
    public List<TBVorgangItem> ITEMS = new ArrayList<>();                        // Liste aller Vorgänge, sortiert, Reihenfolge von xml-file
    public Map<String, TBVorgangItem> ITEM_MAP = new HashMap<>();                // VorgangItems, indiziert mit guid des Vorgangs

    // Konstutor
    public TBVorgangListe(String folderProjekt, String guidTagesbericht)
    {
        // The order list is only created here; it is filled in Load.
        auftragListe = new AvaAuftragListe(folderProjekt);
        this.folderProjekt = folderProjekt;
        this.guidTagesbericht = guidTagesbericht;
        // Example: folderProjekt "/p" and guidTagesbericht "g1" give
        // "/p/Bautagebuch/BTBTagesbericht_g1/BTBTagesbericht.xml".
        xmlTBDaten.setXmlFileName(folderProjekt + "/Bautagebuch/BTBTagesbericht_" + guidTagesbericht + "/BTBTagesbericht.xml");
    }

    /**
     * Reads the details once and caches them; if xmlTBDaten yields null the field stays null and
     * the next call asks again.
     */
    public TBDetails getTBDetails()
    {
        if(tbDetails == null)
        {
            if(xmlTBDaten != null)
            {
                tbDetails = xmlTBDaten.getTBDetails();
            }
        }
        return tbDetails;
    }

    public String getFolderProjekt()
    {
        return folderProjekt;
    }

    public String getGuidTagesbericht()
    {
        return guidTagesbericht;
    }

    public Element getElementListeTBVorgaenge()
    {
        return elementListeTBVorgaenge;
    }

    public void setElementListeTBVorgaenge(Element elementListeTBVorgaenge)
    {
        this.elementListeTBVorgaenge = elementListeTBVorgaenge;
    }

    /**
     * The order list must be loaded before the entries, because addElementTBVorgangItem looks up
     * each item's order in it.
     */
    public void Load()
    {
        auftragListe.load();
        xmlTBDaten.getListTBVorgaenge(this);
    }

    /**
     * Items write straight into the DOM, so saving the document is enough to persist every change
     * made through them.
     */
    public void Save()
    {
        if(xmlTBDaten != null)
        {
            xmlTBDaten.saveDocument();
        }
    }

    public String getFileBTBTagesBericht()
    {
        return xmlTBDaten.getXmlFileName();
    }

    /**
     * Returns the existing entry unchanged when one already holds the same schedule pair; returns
     * null when the list element is not set, the data is null or no element could be added.
     */
    public TBVorgangItem addNewVorgang(AvaBZPVorgangListe.AvaBZPVorgangItem bzpVorgangData, int index)
    {
        TBVorgangItem item = FindBZPVorgang(bzpVorgangData);
        if((elementListeTBVorgaenge != null) && (bzpVorgangData != null) && (item == null))
        {
            Element elementVorgang = XmlDomHelper.addChildElement(elementListeTBVorgaenge, "TBVorgang", index);
            if(elementVorgang != null)
            {
                elementVorgang.setAttribute("guid", UUID.randomUUID().toString());
                // The id is computed before the new item enters ITEMS, so it is higher than every
                // id already in the list.
                elementVorgang.setAttribute("id", nextId());
                item = addElementTBVorgangItem(elementVorgang, bzpVorgangData, index);
            }
        }
        return item;
    }

    /**
     * Linear search for the first item whose Zeitplan id and Vorgang id both equal the given
     * item's ids, ignoring case; the loop stops at the first match.
     */
    private TBVorgangItem FindBZPVorgang(AvaBZPVorgangListe.AvaBZPVorgangItem bzpVorgangData)
    {
        TBVorgangItem item = null;
        if(bzpVorgangData != null)
        {
            for(int i=0; (i<ITEMS.size()) && (item == null); i++)
            {
                TBVorgangItem item1 = ITEMS.get(i);
                if((item1 != null) && (item1.getBzpId().equalsIgnoreCase(bzpVorgangData.getBzpId()) && item1.getBzpVorgangId().equalsIgnoreCase(bzpVorgangData.getId())))
                {
                    item = item1;
                }
            }
        }
        return item;
    }

    /**
     * Ids are read with 100000 as the fallback value, so the result is never below 100000.
     * Example: ids "100000" and "100007" raise lastId to 100001 and then 100008; an empty list
     * gives "100000".
     */
    private String nextId()
    {
        int lastId = 100000;
        for (int i = 0; i < ITEMS.size(); i++)
        {
            TBVorgangItem item = ITEMS.get(i);
            if (item != null)
            {
                int itemId = NumericHelper.IntFromString(item.getId(), 100000);
                if(itemId >= lastId)
                {
                    lastId = itemId + 1;
                }
            }
        }
        return NumericHelper.IntToString(lastId);
    }

    /**
     * Wraps an existing or new TBVorgang element. An item already in ITEM_MAP under the element's
     * guid is reused and bzpVorgangData is then ignored; only a new item receives the schedule
     * data.
     */
    public TBVorgangItem addElementTBVorgangItem(Element elTBVorgang, AvaBZPVorgangListe.AvaBZPVorgangItem bzpVorgangData, int index)
    {
        TBVorgangItem item = null;
        if(elTBVorgang == null) return item;
        String guid = XmlDomHelper.getAttributeValue(elTBVorgang, "guid");
        if(ITEM_MAP.containsKey(guid))
        {
            item = ITEM_MAP.get(guid);
        }
        if(item == null)
        {
            item = new TBVorgangItem(elTBVorgang, this);
            if(bzpVorgangData != null)
            {
                item.setBzpVorgangData(bzpVorgangData);
            }
            // An index from 0 up to size-1 inserts at that position; any other value appends.
            // Example: with 3 items, index 3 or -1 appends as the fourth item.
            if((index >= 0) && (index < ITEMS.size()))
            {
                ITEMS.add(index, item);
            }
            else
            {
                ITEMS.add(item);
            }
            ITEM_MAP.put(guid, item);
        }
        // Runs for reused items as well, so the order link is always refreshed from the current
        // AvaAuftragListe using the item's AuftragID.
        if(item != null)
        {
            // AvaAuftrag zum Vorgang suchen
            item.setAttachedAuftrag(auftragListe.getItemById(item.getAuftragId()));
        }
        return item;
    }

    /**
     * Photos and memos are deleted first, then the item leaves ITEMS and ITEM_MAP, and finally its
     * element is removed from the DOM; nothing is saved here, so a later Save is needed to write
     * the file.
     */
    public void DeleteTBVorgangItem(TBVorgangItem item)
    {
        if(item != null)
        {
            item.getTBFotoListe().DeleteAll();
            item.getTBMemoListe().DeleteAll();
            String guid = item.getGuid();
            ITEMS.remove(item);
            ITEM_MAP.remove(guid);
            item.delete();
        }
    }

    /**
     * View on one TBVorgang element; the schedule values live in its Zeitplan child and that
     * child's Vorgang child, and only element references, details and the order are held in
     * fields.
     */
    public static class TBVorgangItem
    {
        TBVorgangListe mOwnerVorgangListe;
        /**
         * Zeitplan and its Vorgang child may be null until setBzpVorgangData adds them.
         */
        Element elTBVorgang;
        Element elZeitplan;
        Element elZPVorgang;
        TBDetails attachedTBDetails;
        AvaAuftragListe.AvaAuftragItem attachedAuftrag;

        public TBVorgangItem(Element elTBVorgang, TBVorgangListe owner)
        {
            mOwnerVorgangListe = owner;
            this.elTBVorgang = elTBVorgang;
            // Details come from the owner, which caches them, so all items of one list share one
            // TBDetails object.
            attachedTBDetails = owner.getTBDetails();
            // Existing Zeitplan and Vorgang children are looked up here; setBzpVorgangData adds
            // them when they are missing.
            elZeitplan = XmlDomHelper.getChildElement(this.elTBVorgang, "Zeitplan", false, -1);
            if(elZeitplan != null)
            {
                elZPVorgang = XmlDomHelper.getChildElement(elZeitplan, "Vorgang", false, -1);
            }
            attachedAuftrag = null;
        }

        /**
         * Copies every schedule value of the given item into the Vorgang element. The Zeitplan id
         * and Vorgang id set here are the pair FindBZPVorgang matches on.
         */
        public void setBzpVorgangData(AvaBZPVorgangListe.AvaBZPVorgangItem bzpVorgangData)
        {
            if(elZeitplan == null)
            {
                elZeitplan = XmlDomHelper.addChildElement(elTBVorgang, "Zeitplan", -1);
            }
            elZeitplan.setAttribute("id", bzpVorgangData.getBzpId());
            if(elZPVorgang == null)
            {
                elZPVorgang = XmlDomHelper.addChildElement(elZeitplan, "Vorgang", -1);
            }
            elZPVorgang.setAttribute("id", bzpVorgangData.getId());
            setBezeichnung(bzpVorgangData.getBezeichnung());
            setAuftragId(bzpVorgangData.getAuftragId());
            setDateSollStart(bzpVorgangData.getDateSollStart());
            setDateSollEnde(bzpVorgangData.getDateSollEnde());
            setStatus(bzpVorgangData.getStatus());
            setDateIstStart(bzpVorgangData.getDateIstStart());
            setDateIstEnde(bzpVorgangData.getDateIstEnde());
            setDatePrognoseStart(bzpVorgangData.getDatePrognoseStart());
            setDatePrognoseEnde(bzpVorgangData.getDatePrognoseEnde());
            // The cast drops the fraction, e.g. 42.9 percent is stored as 42.
            setIstErledigtProzent((int) bzpVorgangData.getProzentIstErledigt());
            setDateIstErledigt(bzpVorgangData.getDateIstErledigt());
        }

        /**
         * Detaches the element from its parent; the item object stays usable but no longer belongs
         * to the document.
         */
        public void delete()
        {
            if(elTBVorgang != null)
            {
                elTBVorgang.getParentNode().removeChild(elTBVorgang);
            }
        }

        /**
         * Builds a new TBFotoListe on every call, or returns null when there is no FotoGalerie
         * element.
         */
        public TBFotoListe getTBFotoListe()
        {
            Element elFotoGalerie = getElementFotoGalerie();
            TBFotoListe fotoListe = null;
            if(elFotoGalerie != null)
            {
                fotoListe = new TBFotoListe(elFotoGalerie, mOwnerVorgangListe.getFolderProjekt(), mOwnerVorgangListe.getGuidTagesbericht());
            }
            return fotoListe;
        }

        public TBMemoListe getTBMemoListe()
        {
            Element elSprachMemoList = getElementMemoListe();
            TBMemoListe memoListe = null;
            if(elSprachMemoList != null)
            {
                memoListe = new TBMemoListe(elSprachMemoList, mOwnerVorgangListe.getFolderProjekt(), mOwnerVorgangListe.getGuidTagesbericht());
            }
            return memoListe;
        }

        public Element getElementFotoGalerie()
        {
            return XmlDomHelper.getChildElement(elTBVorgang, "FotoGalerie", true, -1);
        }

        public Element getElementMemoListe()
        {
            return XmlDomHelper.getChildElement(elTBVorgang, "SprachMemoListe", true, -1);
        }

        @Override
        public String toString()
        {
            return getBezeichnung();
        }

        public String getGuid()
        {
            return XmlDomHelper.getAttributeValue(elTBVorgang, "guid");
        }
        
        public String getId()
        {
            return XmlDomHelper.getAttributeValue(elTBVorgang, "id");
        }
        
        /**
         * Empty string when there is no Zeitplan child; FindBZPVorgang compares against this
         * value.
         */
        public String getBzpId()
        {
            return((elZeitplan != null) ? XmlDomHelper.getAttributeValue(elZeitplan, "id") : "");
        }
        
        public String getBzpVorgangId()
        {
            return((elZPVorgang != null) ? XmlDomHelper.getAttributeValue(elZPVorgang, "id") : "");
        }

        public String getBemerkungen()
        {
            return XmlDomHelper.getChildElementValueAsText(elTBVorgang, "Bemerkungen", "");
        }

        public void setBemerkungen(String value)
        {
            XmlDomHelper.setChildElementTexValue(elTBVorgang, "Bemerkungen", value);
        }
        
        public String getBezeichnung()
        {
            return XmlDomHelper.getChildElementValueAsText(elZPVorgang, "Bezeichnung", "");
        }
        
        public void setBezeichnung(String value)
        {
            XmlDomHelper.setChildElementTexValue(elZPVorgang, "Bezeichnung", value);
        }

        /**
         * Missing dates come back as the undefined date from DateHelper rather than null.
         */
        public Date getDateSollStart()
        {
            return XmlDomHelper.getChildElementValueAsDate(elZPVorgang, "SollStart", DateHelper.getDateUndef());
        }

        public void setDateSollStart(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "SollStart", date);
        }

        public Date getDateSollEnde()
        {
            return XmlDomHelper.getChildElementValueAsDate(elZPVorgang, "SollEnde", DateHelper.getDateUndef());
        }

        public void setDateSollEnde(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "SollEnde", date);
        }

        public Date getDatePrognoseStart()
        {
            return XmlDomHelper.getChildElementValueAsDate(elZPVorgang, "PrognoseStart", DateHelper.getDateUndef());
        }

        public void setDatePrognoseStart(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "PrognoseStart", date);
        }
        
        public Date getDatePrognoseEnde()
        {
            return XmlDomHelper.getChildElementValueAsDate(elZPVorgang, "PrognoseEnde", DateHelper.getDateUndef());
        }
        
        public void setDatePrognoseEnde(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "PrognoseEnde", date);
        }
        
        /**
         * Returns 0 when no Status child exists; only the values 1 and 2 make the getters below
         * return stored dates.
         */
        public int getStatus()
        {
            return XmlDomHelper.getChildElementValueAsInt(elZPVorgang, "Status", 0);
        }
        
        public void setStatus(int status)
        {
            XmlDomHelper.setChildElementIntValue(elZPVorgang, "Status", status);
        }

        /**
         * Stored IstStart is returned only for status 1 or 2; any other status gives the report
         * date, or the undefined date when there are no details. Example: status 0 returns the
         * report date.
         */
        public Date getDateIstStart()
        {
            if((getStatus() == 1) || (getStatus() == 2))
            {
                return XmlDomHelper.getChildElementValueAsDate(elZPVorgang, "IstStart", DateHelper.getDateUndef());
            }
            return (attachedTBDetails != null ? attachedTBDetails.getTBDate() : DateHelper.getDateUndef());
        }

        public void setDateIstStart(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "IstStart", date);
        }

        /**
         * Stored IstEnde is returned only for status 2; otherwise the report date or the undefined
         * date.
         */
        public Date getDateIstEnde()
        {
            if(getStatus() == 2)
            {
                return XmlDomHelper.getChildElementValueAsDate(elZPVorgang, "IstEnde", DateHelper.getDateUndef());
            }
            return (attachedTBDetails != null ? attachedTBDetails.getTBDate() : DateHelper.getDateUndef());
        }

        public void setDateIstEnde(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "IstEnde", date);
        }

        /**
         * Status 1 returns the stored value truncated, e.g. 37.5 becomes 37; status 2 always gives
         * 100; any other status gives 0.
         */
        public int getIstErledigtProzent()
        {
            if(getStatus() == 1)
            {
                return (int)XmlDomHelper.getChildElementValueAsDouble(elZPVorgang, "IstErledigtProzent", 0.0);
            }
            else if(getStatus() == 2)
            {
                return 100;
            }
            return 0;
        }

        public void setIstErledigtProzent(int value)
        {
            XmlDomHelper.setChildElementDoubleValue(elZPVorgang, "IstErledigtProzent", value);
        }

        /**
         * The value is derived: status 2 gives the IstEnde date through getDateIstEnde, any other
         * status the report date or the undefined date.
         */
        public Date getDateIstErledigt()
        {
            if(getStatus() == 2)
            {
                return getDateIstEnde();
            }
            return (attachedTBDetails != null ? attachedTBDetails.getTBDate() : DateHelper.getDateUndef());
        }

        public void setDateIstErledigt(Date date)
        {
            XmlDomHelper.setChildElementDateValue(elZPVorgang, "IstErledigtDatum", date);
        }

        /**
         * This id is what addElementTBVorgangItem uses to find the attached order.
         */
        public String getAuftragId()
        {
            return XmlDomHelper.getChildElementValueAsText(elZPVorgang, "AuftragID", "");
        }

        public void setAuftragId(String value)
        {
            XmlDomHelper.setChildElementTexValue(elZPVorgang, "AuftragID", value);
        }

        public void setAttachedAuftrag(AvaAuftragListe.AvaAuftragItem auftrag)
        {
            attachedAuftrag = auftrag;
        }

        public AvaAuftragListe.AvaAuftragItem getAttachedAuftrag()
        {
            return attachedAuftrag;
        }

        /**
         * Replaces the details taken from the owner at construction.
         */
        public void setAttachedTBDetails(TBDetails ref)
        {
            attachedTBDetails = ref;
        }

        public TBDetails getAttachedTBDetails()
        {
            return attachedTBDetails;
        }
    }
}
