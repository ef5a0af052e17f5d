/*
 * Holds the BZP entries of one project in load order and by id. The constructor gives the project
 * directory to XmlProjektDaten, and load passes this list to parseAvaBZP. CreateNewItem makes
 * items tied to this list, and AddItem stores them.
 */
package de.dorraren.btb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvaBZPListe {


    public List<AvaBZPItem> ITEMS;
    public Map<String, AvaBZPItem> ITEM_MAP = new HashMap<String, AvaBZPItem>();

    private XmlProjektDaten xmlProjektDaten = new XmlProjektDaten();



    public AvaBZPListe(String projektDirectory)
    {
        xmlProjektDaten.setProjektDirectory(projektDirectory);

        this.ITEMS = new ArrayList<AvaBZPItem>();
        this.ITEM_MAP = new HashMap<>();

    }

    public void load()
    {
        xmlProjektDaten.parseAvaBZP(this);
    }


    public AvaBZPItem CreateNewItem(){
        return new AvaBZPItem();
    }

    public AvaBZPItem getItemById(String itemId)
    {
        // Unknown ids give null.
        if (ITEM_MAP.containsKey(itemId))
            return (ITEM_MAP.get(itemId));
        else
            return(null);
    }

    public void AddItem(AvaBZPItem item)
    {
        ITEMS.add(item);
        // With a duplicate id both items stay in ITEMS, but ITEM_MAP keeps only the one added
        // last.
        ITEM_MAP.put(item.id, item);
    }


    /**
     * Inner class, so instances come from CreateNewItem; all fields default to empty strings.
     */
    public class AvaBZPItem {

        private String  id = "";
        private String  nummer = "";
        private String  bezeichnung = "";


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

    }

}
