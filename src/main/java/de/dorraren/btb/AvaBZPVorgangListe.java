/*
 * Holds the Vorgang entries for one BZP id of a project, sorted by their prognosis start and end
 * dates. The constructor stores the project directory in an XmlProjektDaten instance together with
 * the BZP id, and load passes this list to parseAvaBZPVorgaenge. Items come from CreateNewItem and
 * enter through AddItem, which drops status 2 entries and inserts the rest at their sorted
 * position in ITEMS while also keying them by id in ITEM_MAP. The start date used for ordering is
 * derived from each item's status at the moment it is added.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvaBZPVorgangListe {


    public List<AvaBZPVorgangItem> ITEMS;
    public Map<String, AvaBZPVorgangItem> ITEM_MAP = new HashMap<String, AvaBZPVorgangItem>();

    private XmlProjektDaten xmlProjektDaten = new XmlProjektDaten();
    /**
     * Only stored and read back through getBZPId; AddItem does not compare it with an item's own
     * bzpId.
     */
    private String  bzpId;

    public AvaBZPVorgangListe(String projektDirectory, String bzpId)
    {
        xmlProjektDaten.setProjektDirectory(projektDirectory);
        this.bzpId = bzpId;

        this.ITEMS = new ArrayList<AvaBZPVorgangItem>();
        this.ITEM_MAP = new HashMap<>();

    }

    public String getBZPId() {
        return bzpId;
    }


    public void load()
    {
        xmlProjektDaten.parseAvaBZPVorgaenge(this);
    }


    public AvaBZPVorgangItem CreateNewItem(){
        return new AvaBZPVorgangItem();
    }

    public AvaBZPVorgangItem getItemById(String itemId)
    {
        if (ITEM_MAP.containsKey(itemId))
            return (ITEM_MAP.get(itemId));
        else
            return(null);
    }

    public void AddItem(AvaBZPVorgangItem item) {

        // items with status 2 are not listed
        if (item.getStatus() == 2)
            return;

        // Status 2 items skipped above reach neither ITEMS nor ITEM_MAP, so getItemById returns
        // null for them.
        Date datePrognoseStart = item.getDatePrognoseStart();
        Date datePrognoseEnde = item.getDatePrognoseEnde();

        // keep the list sorted by prognosis start, then prognosis end
        int count = ITEMS.size();
        // index stays -1 until the first existing item that the new one sorts before, which also
        // ends the loop; a negative CompareDates result counts as earlier. Example: with starts on
        // day 1 and day 5 listed, a new item starting on day 3 compares greater at i=0 and less at
        // i=1, so index becomes 1.
        int index = -1;
        for (int i=0; i < count && index < 0; i++){
            AvaBZPVorgangItem vorgangItem = ITEMS.get(i);

            int compare;

            compare = DateHelper.CompareDates(datePrognoseStart, vorgangItem.getDatePrognoseStart());
            if (    compare < 0 ){
                index = i;
            } else if ( compare == 0)
            {
                // Equal starts fall back to the end date; if the ends are also equal, index stays
                // -1 for this entry, so among items with the same start and end the new one lands
                // after those already listed.
                compare = DateHelper.CompareDates(datePrognoseEnde, vorgangItem.getDatePrognoseEnde());
                if ( compare < 0 )
                    index = i;
            }
        }

        // No later item was found, so the item is appended. Inserting before the first later item
        // keeps ITEMS ordered as long as it is filled only through AddItem and status and dates
        // are not changed afterwards.
        if (index < 0) {
            ITEMS.add(item);
        }else {
            ITEMS.add(index, item);
        }

        ITEM_MAP.put(item.id, item);
    }


    /**
     * Inner class created through CreateNewItem; status starts at 0 and every date starts as the
     * value DateHelper.getDateUndef returns.
     */
    public class AvaBZPVorgangItem {

        private String  id = "";
        private String  bzpId = "";
        private String  auftragId = "";
        private String  bezeichnung = "";

        private short  status = 0;

        private Date dateSollStart = DateHelper.getDateUndef();
        private Date dateSollEnde = DateHelper.getDateUndef();

        private Date dateIstStart = DateHelper.getDateUndef();
        private Date dateIstEnde = DateHelper.getDateUndef();

        private Date datePrognoseStart = DateHelper.getDateUndef();
        private Date datePrognoseEnde = DateHelper.getDateUndef();

        private Date dateIstErledigt = DateHelper.getDateUndef();

        private double prozentIstErledigt = 0.0;


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getBzpId() {
            return bzpId;
        }

        public void setBzpId(String bzpId) {
            this.bzpId = bzpId;
        }

        public String getAuftragId() {
            return auftragId;
        }

        public void setAuftragId(String auftragId) {
            this.auftragId = auftragId;
        }

        public String getBezeichnung() {
            return bezeichnung;
        }

        public void setBezeichnung(String bezeichnung) {
            this.bezeichnung = bezeichnung;
        }

        public short getStatus() {
            return status;
        }

        public void setStatus(short status) {
            this.status = status;
        }

        public Date getDateSollStart() {
            return dateSollStart;
        }

        public void setDateSollStart(Date dateSollStart) {
            this.dateSollStart = dateSollStart;
        }

        public Date getDateSollEnde() {
            return dateSollEnde;
        }

        public void setDateSollEnde(Date dateSollEnde) {
            this.dateSollEnde = dateSollEnde;
        }

        public Date getDateIstStart() {
            return dateIstStart;
        }

        public void setDateIstStart(Date dateIstStart) {
            this.dateIstStart = dateIstStart;
        }

        public Date getDateIstEnde() {
            return dateIstEnde;
        }

        public void setDateIstEnde(Date dateIstEnde) {
            this.dateIstEnde = dateIstEnde;
        }

        /**
         * Derived from status rather than the stored prognosis start: a status above 0 gives the
         * actual start, and 0 or a negative status gives the planned start. Because AddItem sorts
         * by this value, changing status or these dates after an item is added does not move it.
         */
        public Date getDatePrognoseStart() {
            if (this.getStatus() > 0)
                return getDateIstStart();
            else
                return getDateSollStart();
        }

        public void setDatePrognoseStart(Date datePrognoseStart) {
            this.datePrognoseStart = datePrognoseStart;
        }

        public Date getDatePrognoseEnde() {
            return datePrognoseEnde;
        }

        public void setDatePrognoseEnde(Date datePrognoseEnde) {
            this.datePrognoseEnde = datePrognoseEnde;
        }

        public double getProzentIstErledigt() {
            return prozentIstErledigt;
        }

        public void setProzentIstErledigt(double prozentIstErledigt) {
            this.prozentIstErledigt = prozentIstErledigt;
        }

        public Date getDateIstErledigt() {
            return dateIstErledigt;
        }

        public void setDateIstErledigt(Date dateIstErledigt) {
            this.dateIstErledigt = dateIstErledigt;
        }



    }

}
