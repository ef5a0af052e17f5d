/*
 * Holds the orders of one project, both in load order and keyed by id, and links each order to its
 * company. The constructor passes the project directory to an XmlProjektDaten instance, and load
 * hands the whole list to its parseAVAAuftraege method. CreateNewItem supplies item objects bound
 * to this list, and AddItem records them in ITEMS and ITEM_MAP. AttachFirmen then resolves each
 * order's company id against an AvaFirmenListe, so that list needs its items before the call.
 */
package de.dorraren.btb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvaAuftragListe {

    /**
     * ITEMS and ITEM_MAP hold the same item objects and are filled together by AddItem; the
     * constructor starts both empty.
     */
    public List<AvaAuftragItem> ITEMS;
    public Map<String, AvaAuftragItem> ITEM_MAP = new HashMap<String, AvaAuftragItem>();

    private XmlProjektDaten xmlProjektDaten = new XmlProjektDaten();

    public AvaAuftragListe(String projektDirectory)
    {
        xmlProjektDaten.setProjektDirectory(projektDirectory);

        this.ITEMS = new ArrayList<AvaAuftragItem>();
        this.ITEM_MAP = new HashMap<>();

    }

    public void load()
    {
        xmlProjektDaten.parseAVAAuftraege(this);
    }



    public AvaAuftragItem CreateNewItem(){
        return new AvaAuftragItem();
    }

    public AvaAuftragItem getItemById(String itemId)
    {
        // Returns null for an id that was never added, so callers must check the result.
        if (ITEM_MAP.containsKey(itemId))
            return (ITEM_MAP.get(itemId));
        else
            return(null);
    }

    public void AddItem(AvaAuftragItem item)
    {
        ITEMS.add(item);
        // With a duplicate id both items stay in ITEMS, but ITEM_MAP keeps only the one added
        // last.
        ITEM_MAP.put(item.id, item);
    }


    public void AttachFirmen(AvaFirmenListe liste)
    {
        for (int i=0; i < ITEMS.size(); i++)
        {
            AvaAuftragItem item = ITEMS.get(i);

            // An order whose company id is not in liste gets null here, which replaces any company
            // attached earlier.
            if (item != null)
                item.setAttachedFirma(liste.getItemById(item.getRefidFirma()));
        }
    }



    /**
     * Non-static inner class, so an instance needs an enclosing list, which CreateNewItem
     * provides; string fields start as empty strings rather than null.
     */
    public class AvaAuftragItem {

        private String  id = "";
        private String  nummer = "";
        private String  bezeichnung = "";
        private String  refidFirma = "";

        // attached via AttachFirmen, not loaded with the item
        private AvaFirmenListe.AvaFirmaItem attachedFirma = null;


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNummer() {
            return nummer;
        }

        public void setNummer(String nummer) {
            this.nummer = nummer;
        }

        public String getBezeichnung() {
            return bezeichnung;
        }

        public void setBezeichnung(String bezeichnung) {
            this.bezeichnung = bezeichnung;
        }


        public String getRefidFirma() {
            return refidFirma;
        }

        public void setRefidFirma(String refidFirma) {
            this.refidFirma = refidFirma;
        }


        public AvaFirmenListe.AvaFirmaItem getAttachedFirma() {
            return attachedFirma;
        }

        public void setAttachedFirma(AvaFirmenListe.AvaFirmaItem attachedFirma) {
            this.attachedFirma = attachedFirma;
        }

    }

}
