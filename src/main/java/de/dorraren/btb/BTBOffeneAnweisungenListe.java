/*
 * Keeps an in-memory index of the open instructions stored as "Anweisung" child elements of one
 * DOM list element, with each item reading and writing its element directly. load resets all state
 * and hands the project's OffeneAnweisungen.xml path and this list to XmlBTBDaten, and save writes
 * through that same object. ITEMS keeps display order and ITEM_MAP finds items by guid, so every
 * add and delete here updates both. updateBTBOffeneAnweisung is the entry point for copying an
 * instruction from a protocol into this list, creating the element when its guid is not yet
 * indexed.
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

public class BTBOffeneAnweisungenListe
{
    /**
     * Parent of all "Anweisung" elements; it stays null until setElementListe is called after a
     * load, and while it is null addNewBTBOffeneAnweisungItem creates nothing and returns null.
     */
    private Element mElementListe;

    /**
     * Holds no copied values: every getter reads the wrapped element and every setter changes it,
     * so edits show up in the document that save writes.
     */
    public static class BTBOffeneAnweisungItem
    {
        private Element mElementOffeneAnweisung;

        public BTBOffeneAnweisungItem(
                Element elementOffeneAnweisung)
        {
            mElementOffeneAnweisung = elementOffeneAnweisung;
        }

        /**
         * Returns "" instead of null both when no element is wrapped and when the attribute is
         * missing, so callers and ITEM_MAP lookups never see a null guid from here.
         */
        public String getGuid()
        {
            String result = null;
            if (mElementOffeneAnweisung != null)
                result = XmlDomHelper.getAttributeValue(mElementOffeneAnweisung, "guid");
            if (result == null)
                result = "";
            return result;
        }

        public String getId()
        {
            String result = null;
            if (mElementOffeneAnweisung != null)
                result = XmlDomHelper.getAttributeValue(mElementOffeneAnweisung, "id");
            if (result == null)
                result = "";
            return result;
        }

        public String getBezeichnung()
        {
            return XmlDomHelper.getChildElementValueAsText(mElementOffeneAnweisung, "Bezeichnung", "");
        }

        public String getBeschreibung()
        {
            return XmlDomHelper.getChildElementValueAsText(mElementOffeneAnweisung, "Beschreibung", "");
        }

        public void setBeschreibung(String beschreibung)
        {
            XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "Beschreibung", beschreibung);
        }

        public int getStatus()
        {
            return XmlDomHelper.getChildElementValueAsInt(mElementOffeneAnweisung, "Status", 0);
        }

        public void setStatus(int status)
        {
            XmlDomHelper.setChildElementIntValue(mElementOffeneAnweisung, "Status", status);
        }

        public String getVerantwortlicherAdressId()
        {
            return XmlDomHelper.getChildElementValueAsText(mElementOffeneAnweisung, "AdressIdVerantwortlicher", "");
        }

        public String getVerantwortlicherText()
        {
            return XmlDomHelper.getChildElementValueAsText(mElementOffeneAnweisung, "TextVerantwortlicher", "");
        }

        /**
         * The date getters fall back to DateHelper.getDateUndef() when the child element is
         * absent, so a missing date compares as that undefined value rather than failing.
         */
        public Date getDateErkanntAm()
        {
            return XmlDomHelper.getChildElementValueAsDate(mElementOffeneAnweisung, "DatumErkanntAm", DateHelper.getDateUndef());
        }

        public void setDateErkanntAm(Date date)
        {
            XmlDomHelper.setChildElementDateValue(mElementOffeneAnweisung, "DatumErkanntAm", date);
        }

        public Date getDateErledigenBis()
        {
            return XmlDomHelper.getChildElementValueAsDate(mElementOffeneAnweisung, "DatumErledigenBis", DateHelper.getDateUndef());
        }

        public void setDateErledigenBis(Date date)
        {
            XmlDomHelper.setChildElementDateValue(mElementOffeneAnweisung, "DatumErledigenBis", date);
        }

        public Date getDateErledigtAm()
        {
            return XmlDomHelper.getChildElementValueAsDate(mElementOffeneAnweisung, "DatumErledigtAm", DateHelper.getDateUndef());
        }

        public void setDateErledigtAm(Date date)
        {
            XmlDomHelper.setChildElementDateValue(mElementOffeneAnweisung, "DatumErledigtAm", date);
        }

        public String getRefProtokoll()
        {
            return XmlDomHelper.getChildElementValueAsText(mElementOffeneAnweisung, "RefProtokoll", "");
        }

        public void setRefProtokoll(String refProtokoll)
        {
            XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "RefProtokoll", refProtokoll);
        }

        /**
         * Only detaches the element from its parent node; ITEMS and ITEM_MAP still hold the item,
         * so list code should go through deleteBTBOffeneAnweisungItem.
         */
        public void delete()
        {
            if (mElementOffeneAnweisung != null)
                mElementOffeneAnweisung.getParentNode().removeChild(mElementOffeneAnweisung);
        }

        /**
         * Acts only on items of kind Anweisung and returns true only if at least one compared
         * field was rewritten. Status is forced back to 0 without counting as a change: an item
         * with status 2 whose other fields already match is reopened, yet the method returns
         * false.
         */
        public boolean setToTBProtAnweisungItem( TBProtokollListe.TBProtokollItem anweisungItem)
        {
            boolean changed = false;
            if (anweisungItem.getItemArt() == TBProtokollListe.TBProtokollItem.ItemArt.Anweisung) {
                String text = anweisungItem.getBezeichnung();
                String beschr = anweisungItem.getBeschreibung();

                if (getBezeichnung().contentEquals(text) == false) {
                    XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "Bezeichnung", text);
                    changed = true;
                }
                if (getBeschreibung().contentEquals(beschr) == false) {
                    XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "Beschreibung", beschr);
                    changed = true;
                }

                // Status 0 is the value addElementOffeneAnweisung treats as still open.
                setStatus(0);
                // DateErkanntAm nicht überschreiben

                text = anweisungItem.getVerantwortlicherId();
                if (getVerantwortlicherAdressId().contentEquals(text) == false) {
                    XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "AdressIdVerantwortlicher", text);
                    changed = true;
                }
                text = anweisungItem.getVerantwortlicherText();
                if (getVerantwortlicherText().contentEquals(text) == false) {
                    XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "TextVerantwortlicher", text);
                    changed = true;
                }

                Date dateErledigenBis = anweisungItem.getDateErledigenBis();
                // A nonzero result from CompareDates means the two dates differ, so only then is
                // the stored due date replaced.
                if (DateHelper.CompareDates(getDateErledigenBis(), dateErledigenBis) != 0) {
                    setDateErledigenBis(dateErledigenBis);
                    changed = true;
                }

                // The protocol reference is taken from the parent item's Bezeichnung; with no
                // parent the stored RefProtokoll is left unchanged.
                TBProtokollListe.TBProtokollItem parentItem = anweisungItem.getParentItem();
                if (parentItem != null) {
                    text = parentItem.getBezeichnung();
                    if (getRefProtokoll().contentEquals(text) == false) {
                        XmlDomHelper.setChildElementTexValue(mElementOffeneAnweisung, "RefProtokoll", text);
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Both collections are public and mutable; ITEMS gives order and ITEM_MAP maps guid to the
     * same item objects, and they must be changed together to stay consistent.
     */
    public List<BTBOffeneAnweisungItem> ITEMS = new ArrayList<>();
    public Map<String, BTBOffeneAnweisungItem> ITEM_MAP = new HashMap<>();

    /**
     * Created anew on each load with a non-empty folder; until then save does nothing.
     */
    private XmlBTBDaten mXmlBTBDaten;
    private TBDetails mTBDetails;
    private String folderProjekt;

    public BTBOffeneAnweisungenListe( TBDetails tbDetails)
    {
        mTBDetails = tbDetails;
        folderProjekt = "";
    }


    /**
     * Clears items and the list element before reading, so a reload never keeps entries from an
     * earlier project. For folder "/p" the file read is "/p/Bautagebuch/OffeneAnweisungen.xml"; a
     * null or empty folder leaves the list empty.
     */
    public void load( String folderProjekt)
    {
        ITEMS.clear();
        ITEM_MAP.clear();
        mElementListe = null;
        this.folderProjekt = folderProjekt;

        if (folderProjekt != null  &&  folderProjekt.length() > 0)
        {
            mXmlBTBDaten = new XmlBTBDaten();
            mXmlBTBDaten.getListBTBOffeneAnweisungen(this.folderProjekt + "/Bautagebuch/OffeneAnweisungen.xml", this);
        }
    }

    public void save ()
    {
        if (mXmlBTBDaten != null)
            mXmlBTBDaten.saveDocument();
    }


    public String getFolderProjekt ()
    {
        return folderProjekt;
    }

    public TBDetails getTBDetails ()
    {
        return mTBDetails;
    }


    public void setElementListe (Element elemListe)
    { mElementListe = elemListe; }

    public Element getElementListe ()
    { return mElementListe; }


    /**
     * Looks the protocol item up by guid; an unknown guid gets a new element appended (index -1)
     * with the protocol's guid and id before its fields are copied in.
     */
    public boolean updateBTBOffeneAnweisung(TBProtokollListe.TBProtokollItem protokollAnweisung)
    {
        boolean changed = false;
        if (protokollAnweisung != null) {
            if (protokollAnweisung.getItemArt() == TBProtokollListe.TBProtokollItem.ItemArt.Anweisung) {
                String guid = protokollAnweisung.getGuid();
                BTBOffeneAnweisungenListe.BTBOffeneAnweisungItem anweisungItem = null;
                if (ITEM_MAP.containsKey(guid)) {
                    anweisungItem = ITEM_MAP.get(guid);
                } else {
                    anweisungItem = addNewBTBOffeneAnweisungItem(-1, guid, protokollAnweisung.getId());
                    changed = true;
                }
                if (anweisungItem != null) {
                    // A newly created item counts as changed even when the copy step changes no
                    // field.
                    changed = anweisungItem.setToTBProtAnweisungItem(protokollAnweisung) || changed;
                }
            }
        }
        return changed;
    }

    /**
     * An unknown guid does nothing, and in that case no save happens even when saveNow is true.
     */
    public void deleteBTBOffeneAnweisungByGuid (String guid, boolean saveNow)
    {
        if (ITEM_MAP.containsKey(guid)) {
            deleteBTBOffeneAnweisungItem(ITEM_MAP.get(guid));
            if (saveNow)
                save();
        }
    }


    /**
     * Removes the item from both collections by its guid and then detaches its element from the
     * document.
     */
    public void deleteBTBOffeneAnweisungItem (BTBOffeneAnweisungItem btbOffeneAnweisungItem)
    {
        if (btbOffeneAnweisungItem != null) {
            String guid = btbOffeneAnweisungItem.getGuid();
            ITEMS.remove(btbOffeneAnweisungItem);
            ITEM_MAP.remove(guid);

            btbOffeneAnweisungItem.delete();
        }
    }


    /**
     * The same index goes to XmlDomHelper.addChildElement and to the ITEMS insert; -1 appends. The
     * new element carries only guid and id, so with no Status child it reads as status 0 and
     * passes the open-item check below.
     */
    public BTBOffeneAnweisungItem addNewBTBOffeneAnweisungItem(int index, String guid, String id)
    {
        if (mElementListe != null)
        {
            // Element Anweisung hinzufügen
            Element elementAnweisung = XmlDomHelper.addChildElement(mElementListe, "Anweisung", index);
            if (elementAnweisung != null)
            {
                elementAnweisung.setAttribute("guid", guid);
                elementAnweisung.setAttribute("id", id);

                return addElementOffeneAnweisung(elementAnweisung, index);
            }
        }
        return null;
    }


    /**
     * Indexes an element only if it is open (Status 0 or missing) or was completed on the report
     * date. Example: status 1 with DatumErledigtAm equal to the report date is listed; completed
     * the day before, it is skipped and null is returned. An already indexed guid returns the
     * existing item without adding a second entry.
     */
    public BTBOffeneAnweisungItem addElementOffeneAnweisung(Element offeneAnweisungElement, int index)
    {
        BTBOffeneAnweisungItem pOffeneAnweisungItem = null;
        if (offeneAnweisungElement != null)
        {
            boolean bAddItem = false;

            int nStatus = XmlDomHelper.getChildElementValueAsInt(offeneAnweisungElement, "Status", 0);
            if (nStatus == 0)
                bAddItem = true;
            else {
                Date dateErledigt = XmlDomHelper.getChildElementValueAsDate(offeneAnweisungElement, "DatumErledigtAm", DateHelper.getDateUndef());
                // The report date comes from TBDetails when present, otherwise today's date, so
                // items closed on the day being reported stay visible.
                Date dateBericht = (mTBDetails != null) ? mTBDetails.getTBDate() : DateHelper.getDateToDay();
                if (DateHelper.CompareDates(dateErledigt, dateBericht) == 0)
                    bAddItem = true;
            }
            if (bAddItem) {
                String guid = XmlDomHelper.getAttributeValue(offeneAnweisungElement, "guid");
                if (ITEM_MAP.containsKey(guid))
                    pOffeneAnweisungItem = ITEM_MAP.get(guid);

                if (pOffeneAnweisungItem == null) {
                    pOffeneAnweisungItem = new BTBOffeneAnweisungItem(offeneAnweisungElement);
                    // An index outside 0..size-1, including -1, appends instead of throwing from
                    // ArrayList.add.
                    if (index < 0  ||  index >= ITEMS.size())
                        ITEMS.add(pOffeneAnweisungItem);
                    else
                        ITEMS.add(index, pOffeneAnweisungItem);
                    ITEM_MAP.put(guid, pOffeneAnweisungItem);
                }
            }
        }
        return pOffeneAnweisungItem;
    }



}
