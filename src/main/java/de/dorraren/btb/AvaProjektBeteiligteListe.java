/*
 * Builds the grouped list of participants for one project. Each participant is an
 * AvaProjektBeteiligterItem, and each run of participants of one ItemTyp comes after a Gruppe
 * header item of that type. load first turns each contract of the contract list into an
 * Auftragnehmer participant. It then hands the list to XmlProjektDaten to read the participants
 * stored in the project data. addItem keeps ITEMS in type blocks and keeps ITEM_MAP keyed by each
 * item's composite id.
 */
package de.dorraren.btb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvaProjektBeteiligteListe {

    /**
     * One row of the list, either a group header or a participant; its contact fields start empty
     * and are filled from a contract's company or through the setters.
     */
    public static class AvaProjektBeteiligterItem {

        public enum ItemArt {
            Undef,
            Gruppe,
            Beteiligter
        }

        public enum ItemTyp {
            Undef,
            Anbieter,
            Architekt,
            Auftragnehmer,
            Bauherr,
            Bauleiter,
            Behoerde,
            Fachplaner,
            Nachbar,
            Sonstiger
        }

        /**
         * Composite key ItemArt_ItemTyp_orgItemId, e.g. Beteiligter_Auftragnehmer_17 for contract
         * 17 or Gruppe_Bauherr_0 for the Bauherr header; it is the key used in ITEM_MAP.
         */
        private String id;
        private ItemArt mItemArt;
        private ItemTyp mItemTyp;
        /**
         * Id of the source record; "0" for group headers and for an item built from a null
         * contract.
         */
        private String mOrgItemId;

        private AvaAuftragListe.AvaAuftragItem attachedAuftrag;

        private String mKurzbez;
        private String mEMail;
        private String mHandy;
        private String mFirmaKurzbez;
        private String mSparte;
        private String mTelefax;
        private String mTelefon;
        private String mWebsite;
        private String mTypName;


        public AvaProjektBeteiligterItem(ItemArt itemArt, ItemTyp itemTyp, String orgItemId) {
            Init(itemArt, itemTyp, orgItemId);
        }

        /**
         * Makes an Auftragnehmer participant from a contract. Init must run first because it
         * clears every field; only afterwards are the contract's Bezeichnung and its company's
         * contact data copied in. A contract without a company keeps the empty contact fields set
         * by Init.
         */
        public AvaProjektBeteiligterItem(AvaAuftragListe.AvaAuftragItem auftrag) {
            if (auftrag != null)
                Init(ItemArt.Beteiligter, ItemTyp.Auftragnehmer, auftrag.getId());
            else
                Init(ItemArt.Undef, ItemTyp.Undef, "0");

            this.attachedAuftrag = auftrag;
            if (this.attachedAuftrag != null) {
                this.mKurzbez = this.attachedAuftrag.getBezeichnung();
                AvaFirmenListe.AvaFirmaItem firma = this.attachedAuftrag.getAttachedFirma();
                if (firma != null) {
                    this.mEMail = firma.getEmail();
                    this.mHandy = firma.getHandy();
                    this.mFirmaKurzbez = firma.getKurzBez();
                    this.mSparte = firma.getSparte();
                    this.mTelefax = firma.getTelefax();
                    this.mTelefon = firma.getTelefon();
                    this.mWebsite = firma.getWebsite();
                }
            }
            this.mTypName = "Auftragnehmer";
        }

        /**
         * Sets kind, type and source id and derives id from them. It then clears the contract and
         * all text fields to empty strings and picks the display type name: plural for a Gruppe
         * (Bauherren, Nachbarn), singular for a Beteiligter (Bauherr, Nachbar). An Undef kind or
         * type leaves mTypName empty.
         */
        private void Init(ItemArt itemArt, ItemTyp itemTyp, String orgItemId) {
            this.mItemArt = itemArt;
            this.mItemTyp = itemTyp;
            this.mOrgItemId = orgItemId;
            id = this.mItemArt.toString() + "_" + this.mItemTyp.toString()+ "_" + orgItemId;

            attachedAuftrag = null;
            mKurzbez = mEMail = mHandy = mKurzbez = mFirmaKurzbez = mSparte = mTelefax = mTelefon = mWebsite = mTypName = "";
            if (mItemArt == ItemArt.Gruppe) {
                if (mItemTyp == ItemTyp.Architekt)
                    mTypName = "Architekten";
                else if (mItemTyp == ItemTyp.Auftragnehmer)
                    mTypName = "Auftragnehmer";
                else if (mItemTyp == ItemTyp.Bauherr)
                    mTypName = "Bauherren";
                else if (mItemTyp == ItemTyp.Bauleiter)
                    mTypName = "Bauleiter";
                else if (mItemTyp == ItemTyp.Behoerde)
                    mTypName = "Behörden";
                else if (mItemTyp == ItemTyp.Fachplaner)
                    mTypName = "Fachplaner";
                else if (mItemTyp == ItemTyp.Nachbar)
                    mTypName = "Nachbarn";
                else if (mItemTyp == ItemTyp.Sonstiger)
                    mTypName = "Sonstige";
            } else if (mItemArt == ItemArt.Beteiligter) {
                if (mItemTyp == ItemTyp.Architekt)
                    mTypName = "Architekt";
                else if (mItemTyp == ItemTyp.Auftragnehmer)
                    mTypName = "Auftragnehmer";
                else if (mItemTyp == ItemTyp.Bauherr)
                    mTypName = "Bauherr";
                else if (mItemTyp == ItemTyp.Bauleiter)
                    mTypName = "Bauleiter";
                else if (mItemTyp == ItemTyp.Behoerde)
                    mTypName = "Behörde";
                else if (mItemTyp == ItemTyp.Fachplaner)
                    mTypName = "Fachplaner";
                else if (mItemTyp == ItemTyp.Nachbar)
                    mTypName = "Nachbar";
                else if (mItemTyp == ItemTyp.Sonstiger)
                    mTypName = "Sonstiger";
            }
        }

        public String getId() {
            return id;
        }

        public String getOrgItemId() {
            return mOrgItemId;
        }

        public ItemArt getItemArt() {
            return mItemArt;
        }

        public ItemTyp getItemTyp() {
            return mItemTyp;
        }

        /**
         * Null for items not built from a contract.
         */
        public AvaAuftragListe.AvaAuftragItem getAttachedAuftrag() {
            return attachedAuftrag;
        }

        public String getEmail() {
            return mEMail;
        }
        public void setEmail(String value) {
            mEMail = value;
        }

        public String getHandy() {
            return mHandy;
        }
        public void setHandy(String value) {
            mHandy = value;
        }

        public String getKurzbez() {
            return mKurzbez;
        }
        public void setKurzbez(String value) {
            mKurzbez = value;
        }

        public String getFirmaKurzbez() {
            return mFirmaKurzbez;
        }

        public String getSparte() {
            return mSparte;
        }
        public void setSparte(String value) {
            mSparte = value;
        }

        public String getTelefax() {
            return mTelefax;
        }
        public void setTelefax(String value) {
            mTelefax = value;
        }

        public String getTelefon() {
            return mTelefon;
        }
        public void setTelefon(String value) { mTelefon = value; }

        public String getWebsite() {
            return mWebsite;
        }
        public void setWebsite(String value) {
            mWebsite = value;
        }

        public String getTypName() {
            return mTypName;
        }
    }

    /**
     * Display order: each type's group header is followed by its participants, and the type blocks
     * appear in the order their types were first added.
     */
    public List<AvaProjektBeteiligterItem> ITEMS;
    /**
     * Looks up headers and participants alike by their composite id.
     */
    public Map<String, AvaProjektBeteiligterItem> ITEM_MAP = new HashMap<>();


    private AvaAuftragListe mAuftragListe;
    private XmlProjektDaten xmlProjektDaten = new XmlProjektDaten();

    /**
     * Uses the given contract list, or builds one for projektDirectory when none is passed; both
     * collections stay empty until load.
     */
    public AvaProjektBeteiligteListe(String projektDirectory, AvaAuftragListe auftragListe) {
        xmlProjektDaten.setProjektDirectory(projektDirectory);
        if (auftragListe != null)
            mAuftragListe = auftragListe;
        else
            mAuftragListe = new AvaAuftragListe(projektDirectory);

        ITEMS = new ArrayList<AvaProjektBeteiligterItem>();
        ITEM_MAP = new HashMap<String, AvaProjektBeteiligterItem>();
    }

    /**
     * Rebuilds both collections from scratch. Contract participants go in before the XML
     * participants are parsed, so when contracts exist the Auftragnehmer group is the first block.
     */
    public void load() {
        ITEMS.clear();
        ITEM_MAP.clear();

        if (mAuftragListe != null) {
            for (int i = 0; i < mAuftragListe.ITEMS.size(); i++) {
                addItem(new AvaProjektBeteiligterItem(mAuftragListe.ITEMS.get(i)));
            }
        }

        xmlProjektDaten.parseAVAProjektBeteiligte(this, false);
    }

    /**
     * Inserts the item right after the last entry of the same ItemTyp; for a new type it appends a
     * Gruppe header and then the item. Example: with [Gruppe_Architekt, Architekt A,
     * Gruppe_Bauherr], an Architekt item finds index 1 and goes to position 2, before
     * Gruppe_Bauherr. A Nachbar item finds -1 and yields [..., Gruppe_Nachbar, Nachbar].
     */
    public void addItem(AvaProjektBeteiligterItem item) {
        // Every constructor runs Init, which builds an id containing two underscores, so this
        // check passes for each item of this class.
        if (item.getId() != null && item.getId().length() > 0) {
            int position = findLastIndexItemGruppe(item.mItemTyp);
            if (position < 0) {
                AvaProjektBeteiligterItem gruppenItem = new AvaProjektBeteiligterItem(AvaProjektBeteiligterItem.ItemArt.Gruppe, item.mItemTyp,"0");
                ITEMS.add(gruppenItem);
                ITEM_MAP.put(gruppenItem.id, gruppenItem);
            } else
                position++;

            // A position equal to the size, which happens when the type's last entry is the last
            // row, and the -1 left after a new header both fall back to appending.
            if (position >= 0 && position < ITEMS.size()) {
                ITEMS.add(position, item);
            } else
                ITEMS.add(item);
            ITEM_MAP.put(item.id, item);
        }
    }

    /**
     * Scans every entry, headers included, and returns the index of the last one with this type,
     * or -1 if there is none; the cost grows linearly with the list size.
     */
    private int findLastIndexItemGruppe(AvaProjektBeteiligterItem.ItemTyp itemTyp) {
        int r = -1;
        for (int i = 0; i < ITEMS.size(); i++) {
            AvaProjektBeteiligterItem item = ITEMS.get(i);
            if (item.mItemTyp == itemTyp)
                r = i;
        }
        return r;
    }
}
