/*
 * Holds the executing companies of one project in load order and keyed by id. The constructor
 * passes the project directory to an XmlProjektDaten instance, and load hands this list to
 * parseAVAAusfuehrendeFirmen. Items are made with CreateNewItem and stored with AddItem.
 * AvaAuftragListe.AttachFirmen looks companies up here through getItemById, so this list should be
 * loaded first.
 */
package de.dorraren.btb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvaFirmenListe {

    public List<AvaFirmaItem> ITEMS;
    public Map<String, AvaFirmaItem> ITEM_MAP = new HashMap<String, AvaFirmaItem>();

    private XmlProjektDaten xmlProjektDaten = new XmlProjektDaten();

    public AvaFirmenListe(String projektDirectory)
    {
        xmlProjektDaten.setProjektDirectory(projektDirectory);

        this.ITEMS = new ArrayList<AvaFirmaItem>();
        this.ITEM_MAP = new HashMap<>();

    }

    public void load()
    {
        xmlProjektDaten.parseAVAAusfuehrendeFirmen(this);
    }


    public AvaFirmaItem getItemById(String itemId)
    {
        // Returns null for an unknown id; AttachFirmen then stores that null as the order's
        // company.
        if (ITEM_MAP.containsKey(itemId))
            return (ITEM_MAP.get(itemId));
        else
            return(null);
    }

    public AvaFirmaItem CreateNewItem(){
        return new AvaFirmaItem();
    }

    public void AddItem(AvaFirmaItem item)
    {
        ITEMS.add(item);
        // The list keeps every added item, while a repeated id in ITEM_MAP keeps only the last
        // one, which is then the one getItemById returns.
        ITEM_MAP.put(item.id, item);
    }



    /**
     * Inner class, so instances need an enclosing list and come from CreateNewItem; all contact
     * fields start as empty strings, so unset values read as empty rather than null.
     */
    public class AvaFirmaItem {

        private String  id = "";
        private String  kurzbez = "";
        private String  sparte = "";
        private String  email = "";
        private String  telefax = "";
        private String  telefon = "";
        private String  handy = "";
        private String  website = "";


        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }

        public String getKurzBez() {
            return kurzbez;
        }
        public void setKurzBez(String kurzbez) {
            this.kurzbez = kurzbez;
        }

        public String getSparte() {
            return sparte;
        }
        public void setSparte(String sparte) {
            this.sparte = sparte;
        }

        public String getEmail() {
            return email;
        }
        public void setEmail(String email) {
            this.email = email;
        }

        public String getTelefax() {
            return telefax;
        }
        public void setTelefax(String telefax) {
            this.telefax = telefax;
        }

        public String getTelefon() {
            return telefon;
        }
        public void setTelefon(String telefon) {
            this.telefon = telefon;
        }

        public String getHandy() {
            return handy;
        }
        public void setHandy(String handy) {
            this.handy = handy;
        }

        public String getWebsite() {
            return website;
        }
        public void setWebsite(String website) {
            this.website = website;
        }

    }

}
