/*
 * Keeps the TBVorkommnis entries of one Tagesbericht as thin wrappers around elements of the XML
 * DOM that XmlTBDaten reads from and writes to the report file. load passes this list to
 * XmlTBDaten.getListTBVorkommnisse, and ITEMS (element order) and ITEM_MAP (by guid) are changed
 * together on every add or delete. New entries get a random UUID guid and the next numeric id and
 * are placed at a given index, and deleting an entry removes its photos, memos and element and
 * then saves the file at once.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

public class TBVorkommnisListe
{
    private Element elementListeTBVorkommnisse;              // Verweis auf Vorkommnisse im "xml_tb_daten"
    /**
     * Source of the DOM; its file name is fixed in the constructor.
     */
    private XmlTBDaten xmlTBDaten = new XmlTBDaten();
    private TBDetails tbDetails;
    private String folderProjekt;
    private String guidTagesbericht;
    public List<TBVorkommnisItem> ITEMS = new ArrayList<>();            // Liste aller Vorkommnisse, sortiert, Reihenfolge von xml-file
    public Map<String, TBVorkommnisItem> ITEM_MAP = new HashMap<>();    // VorkommnisItems, indiziert mit guid des Vorkommnisses

    // Konstutor
    public TBVorkommnisListe(String folderProjekt, String guidTagesbericht)
    {
        this.folderProjekt = folderProjekt;
        this.guidTagesbericht = guidTagesbericht;
        // Same path layout as TBVorgangListe uses, so both lists work on the same report file of a
        // given project and report guid.
        xmlTBDaten.setXmlFileName(folderProjekt + "/Bautagebuch/BTBTagesbericht_" + guidTagesbericht + "/BTBTagesbericht.xml");
    }

    /**
     * Reads the details once and caches them; a null result is asked for again on the next call.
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

    public Element getElementListeTBVorkommnisse()
    {
        return elementListeTBVorkommnisse;
    }

    public void setElementListeTBVorkommnisse(Element elementListeTBVorkommnisse)
    {
        this.elementListeTBVorkommnisse = elementListeTBVorkommnisse;
    }

    public void load()
    {
        xmlTBDaten.getListTBVorkommnisse(this);
    }

    public void save()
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
     * An item already in ITEM_MAP under the element's guid is returned unchanged. Otherwise a new
     * item is inserted at index when 0 ≤ index < size, else appended; e.g. with 2 items, index 2
     * or -1 appends.
     */
    public TBVorkommnisItem addElementTBVorkommnisItem(Element elTBVorkommnis, int index)
    {
        TBVorkommnisItem item = null;
        if(elTBVorkommnis == null) return item;
        String guid = XmlDomHelper.getAttributeValue(elTBVorkommnis, "guid");
        if(ITEM_MAP.containsKey(guid))
        {
            item = ITEM_MAP.get(guid);
        }
        if(item == null)
        {
            item = new TBVorkommnisItem(elTBVorkommnis, this);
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
        return item;
    }

    /**
     * Returns null when the list element is not set or no child element could be added; the id is
     * computed before the new item enters ITEMS.
     */
    public TBVorkommnisItem addNewTBVorkommnisItem(int index)
    {
        if(elementListeTBVorkommnisse != null)
        {
            Element elementVorkommnis = XmlDomHelper.addChildElement(elementListeTBVorkommnisse, "TBVorkommnis", index);
            if(elementVorkommnis != null)
            {
                elementVorkommnis.setAttribute("guid", UUID.randomUUID().toString());
                elementVorkommnis.setAttribute("id", nextId());
                return addElementTBVorkommnisItem(elementVorkommnis, index);
            }
        }
        return null;
    }

    /**
     * Ids are read with 100000 as the fallback value, so the result is at least 100000. Example:
     * ids "100003" and "100001" give "100004"; an empty list gives "100000".
     */
    private String nextId()
    {
        int lastId = 100000;
        for (int i = 0; i < ITEMS.size(); i++)
        {
            TBVorkommnisItem item = ITEMS.get(i);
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
     * Unlike the Vorgang list, this delete saves the document right away, so the removal is
     * written to the file immediately.
     */
    public void deleteTBVorkommnisItem(TBVorkommnisItem item)
    {
        if(item != null)
        {
            item.getTBFotoListe().DeleteAll();
            item.getTBMemoListe().DeleteAll();
            String guid = item.getGuid();
            ITEMS.remove(item);
            ITEM_MAP.remove(guid);
            item.delete();
            save();
        }
    }

    /**
     * Holds no values of its own; every getter and setter works directly on the TBVorkommnis
     * element.
     */
    public static class TBVorkommnisItem
    {
        private TBVorkommnisListe mOwnerVorkommnisListe;
        private Element elTBVorkommnis;

        public TBVorkommnisItem(Element elTBVorkommnis, TBVorkommnisListe owner)
        {
            mOwnerVorkommnisListe = owner;
            this.elTBVorkommnis = elTBVorkommnis;
        }

        public String getGuid()
        {
            return XmlDomHelper.getAttributeValue(elTBVorkommnis, "guid");
        }

        /**
         * Only the attribute changes; ITEM_MAP keeps the guid the item was added under.
         */
        public void setGuid(String value)
        {
            elTBVorkommnis.setAttribute("guid", value);
        }

        public String getId()
        {
            return XmlDomHelper.getAttributeValue(elTBVorkommnis, "id");
        }

        /**
         * A changed id is taken into account by the next nextId call, since that scans the current
         * ids.
         */
        public void setId(String value)
        {
            elTBVorkommnis.setAttribute("id", value);
        }

        public String getBezeichnung()
        {
            return XmlDomHelper.getChildElementValueAsText(elTBVorkommnis, "Bezeichnung", "");
        }

        public void setBezeichnung(String value)
        {
            XmlDomHelper.setChildElementTexValue(elTBVorkommnis, "Bezeichnung", value);
        }

        public String getBeschreibung()
        {
            return XmlDomHelper.getChildElementValueAsText(elTBVorkommnis, "Beschreibung", "");
        }

        public void setBeschreibung(String value)
        {
            XmlDomHelper.setChildElementTexValue(elTBVorkommnis, "Beschreibung", value);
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
                fotoListe = new TBFotoListe(elFotoGalerie, mOwnerVorkommnisListe.getFolderProjekt(), mOwnerVorkommnisListe.getGuidTagesbericht());
            }
            return fotoListe;
        }

        public TBMemoListe getTBMemoListe()
        {
            Element elSprachMemoList = getElementMemoListe();
            TBMemoListe memoListe = null;
            if(elSprachMemoList != null)
            {
                memoListe = new TBMemoListe(elSprachMemoList, mOwnerVorkommnisListe.getFolderProjekt(), mOwnerVorkommnisListe.getGuidTagesbericht());
            }
            return memoListe;
        }

        public Element getElementFotoGalerie()
        {
            return XmlDomHelper.getChildElement(elTBVorkommnis, "FotoGalerie", true, -1);
        }

        public Element getElementMemoListe()
        {
            return XmlDomHelper.getChildElement(elTBVorkommnis, "SprachMemoListe", true, -1);
        }

        /**
         * Detaches the element from its parent; the object itself is not removed from any list
         * here.
         */
        public void delete()
        {
            if(elTBVorkommnis != null)
            {
                elTBVorkommnis.getParentNode().removeChild(elTBVorkommnis);
            }
        }

        /**
         * The Bezeichnung child gives the text, or an empty string when it is missing.
         */
        @Override
        public String toString()
        {
            return getBezeichnung();
        }
    }
}
