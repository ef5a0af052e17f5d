/*
 * Manages the participant entries of one daily-report XML file, holding each entry both in an
 * ordered list and in a map keyed by tag name plus "_" plus the id attribute. The constructor
 * derives the report file path from the project folder and report guid. Load fills the order list
 * and then hands this object to XmlTBDaten so that it can be populated. addNewTeilnehmer turns
 * project participants into new child elements under the participant list element. The nested item
 * class reads and writes every field directly in its DOM element, so edits reach the file only
 * when Save writes the document.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.XmlDomHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 Teilnehmerdaten eines Tagesberichtes in der XML-Datei

 Folgende Elemente beschreiben einen Teilnehmer:

 - Anbieter
 - Architekt
 - Auftrag            (Auftragnehmer)
 - Bauherr
 - Bauleiter
 - Behoerde
 - Fachplaner
 - Nachbar
 - Sonstiger

 Das Attribut "id" des Elementes identifiziert den Teilnehmer. Optional enthält das Element
 ein Kind AusfuehrendeFirma (mit eigener "id", KurzBez und Sparte) sowie ein Kind Kontakt
 (EMail, Telefon, Telefax, Handy), z.B.:

 <Architekt id=...>
 <AusfuehrendeFirma id="...">
 …
 </AusfuehrendeFirma>
 <Kontakt>
 …
 </Kontakt>
 …
 </Architekt>

 */

public class TBTeilnehmerListe {
    // Liste aller Teilnehmer

    public List<TBTeilnehmerItem> ITEMS = new ArrayList<TBTeilnehmerItem>();
    /**
     * Keys have the form produced by TBTeilnehmerItem.getId, e.g. <Architekt id="17"> gives
     * "Architekt_17". addElementTBTeilnehmerItem and DeleteTBTeilnehmerItem keep this map in step
     * with ITEMS.
     */
    public Map<String, TBTeilnehmerItem> ITEM_MAP = new HashMap<String, TBTeilnehmerItem>();

    private XmlTBDaten xmlTBDaten;
    private TBDetails tbDetails;

    private AvaAuftragListe auftragListe;

    private String folderProjekt;
    private String guidTagesbericht;

    /**
     * Parent element that receives new participant children; addNewTeilnehmer returns null while
     * it is unset.
     */
    private Element elementListeTBTeilnehmer;

    public TBTeilnehmerListe(String folder, String guid) {
        this.xmlTBDaten = new XmlTBDaten();
        this.auftragListe = new AvaAuftragListe(folder);

        this.folderProjekt = folder;
        this.guidTagesbericht = guid;

        // Example: folder "/p" and guid "abc" give
        // "/p/Bautagebuch/BTBTagesbericht_abc/BTBTagesbericht.xml".
        xmlTBDaten.setXmlFileName(
                folder +
                        "/Bautagebuch/BTBTagesbericht_" +  guid +
                        "/BTBTagesbericht.xml");
    }

    /**
     * Fetched lazily and cached; if XmlTBDaten yields null, the next call asks again.
     */
    public TBDetails getTBDetails() {
        if (tbDetails == null) {
            if (xmlTBDaten != null) {
                tbDetails = xmlTBDaten.getTBDetails();
            }
        }

        return tbDetails;
    }

    public AvaAuftragListe getAuftragListe() {
        return auftragListe;
    }

    public String getFolderProjekt() {
        return folderProjekt;
    }

    public String getGuidTagesbericht() {
        return guidTagesbericht;
    }

    public Element getElementListeTBTeilnehmer() {
        return elementListeTBTeilnehmer;
    }

    public void setElementListeTBTeilnehmer(Element elementListeTBTeilnehmer) {
        this.elementListeTBTeilnehmer = elementListeTBTeilnehmer;
    }

    /**
     * The order list is loaded first because addElementTBTeilnehmerItem looks up each
     * participant's attached order in auftragListe by id.
     */
    public void Load() {
        auftragListe.load();
        xmlTBDaten.getListTBTeilnehmer(this);
    }

    public void Save() {
        if (xmlTBDaten != null) {
            xmlTBDaten.saveDocument();
        }
    }

    public String getFileBTBTagesBericht() {
        return xmlTBDaten.getXmlFileName();
    }

    /**
     * Returns the first participant newly created in this call. If every entry already existed, it
     * returns the first existing match instead. It returns null when the list element is unset,
     * the input is null or empty, or no entry has a mappable type.
     */
    public TBTeilnehmerItem addNewTeilnehmer(List<AvaProjektBeteiligteListe.AvaProjektBeteiligterItem> listProBet, int position) {
        TBTeilnehmerItem ret = null;
        TBTeilnehmerItem teilnehmerItem = null;
        String id = "";
        AvaProjektBeteiligteListe.AvaProjektBeteiligterItem projBet = null;
        Element elementTeilnehmer = null;
        TBTeilnehmerItem.TNTyp tnTyp = TBTeilnehmerItem.TNTyp.Undef;
        String elementName = "";

        if ( ! (elementListeTBTeilnehmer != null) )
            return ret;

        if ( ! (listProBet != null && listProBet.size() > 0))
            return ret;

        for(int i = 0; i < listProBet.size(); i++) {
            projBet = listProBet.get(i);

            if ( projBet == null )
                continue;

            // Reset for each entry so an unmatched item type stays Undef and the entry is skipped.
            tnTyp = TBTeilnehmerItem.TNTyp.Undef;

            if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Anbieter )
                tnTyp = TBTeilnehmerItem.TNTyp.Anbieter;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Architekt )
                tnTyp = TBTeilnehmerItem.TNTyp.Architekt;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer )
                tnTyp = TBTeilnehmerItem.TNTyp.Auftragnehmer;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Bauherr )
                tnTyp = TBTeilnehmerItem.TNTyp.Bauherr;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Bauleiter )
                tnTyp = TBTeilnehmerItem.TNTyp.Bauleiter;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Behoerde )
                tnTyp = TBTeilnehmerItem.TNTyp.Behoerde;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Fachplaner )
                tnTyp = TBTeilnehmerItem.TNTyp.Fachplaner;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Nachbar )
                tnTyp = TBTeilnehmerItem.TNTyp.Nachbar;
            else if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Sonstiger )
                tnTyp = TBTeilnehmerItem.TNTyp.Sonstiger;

            if ( tnTyp != TBTeilnehmerItem.TNTyp.Undef ) {

                id = projBet.getId();

                // Keeps only the part after the last underscore, e.g. "P_X_42" becomes "42"; an id
                // without an underscore is used whole.
                int fp = id.lastIndexOf("_");

                if ( fp >= 0 ) {
                    id = id.substring(fp + 1);
                }

                elementName = TBTeilnehmerItem.getElementNameBy(tnTyp);

                // Duplicate check uses the same key form as ITEM_MAP, e.g. "Auftrag_42". Existing
                // participants are not added again, but the first one found is remembered as the
                // fallback result.
                if ( FindTeilnehmer(elementName + "_" + id) != null ) {
                    if ( teilnehmerItem == null )
                        teilnehmerItem = FindTeilnehmer(elementName + "_" + id);
                }
                else {
                    // The new element is created at the given position and then stamped with the
                    // stripped id, so getId on it yields elementName + "_" + id.
                    elementTeilnehmer = XmlDomHelper.addChildElement(elementListeTBTeilnehmer, elementName, position);

                    if ( elementTeilnehmer != null ) {
                        elementTeilnehmer.setAttribute("id", id);
                        TBTeilnehmerItem addedItem = addElementTBTeilnehmerItem(elementTeilnehmer, projBet, position);
                        if (addedItem != null) {
                            // Advancing the position keeps several new entries in input order,
                            // e.g. a start position of 2 places them at 2, 3 and 4. A negative
                            // position is left unchanged.
                            if (position >= 0)
                                position++;
                            if (ret == null)
                                ret = addedItem;
                        }
                    }
                }
            }
        }

        return ret == null ? teilnehmerItem : ret;
    }

    private TBTeilnehmerItem FindTeilnehmer(String id) {
        TBTeilnehmerItem ret = null;
        //Objekt mit der id finden
        if ( ITEM_MAP.containsKey(id) ) {
            ret = ITEM_MAP.get(id);
        }

        return ret;
    }

    /**
     * Reuses the item already mapped under the element's key, or creates and registers a new one.
     * In both cases it then imports the project participant's data and re-resolves the attached
     * order. The order id from getAuftragId is "" for every type other than Auftragnehmer.
     */
    public TBTeilnehmerItem addElementTBTeilnehmerItem(Element element, AvaProjektBeteiligteListe.AvaProjektBeteiligterItem projBet, int position) {
        TBTeilnehmerItem ret = null;

        if (element != null) {
            String id = TBTeilnehmerItem.getId(element);

            if (ITEM_MAP.containsKey(id)) {
                ret = ITEM_MAP.get(id);
            }

            if (ret == null) {
                ret = new TBTeilnehmerItem(element);
                // Inserts at position only when it lies within 0..size-1; otherwise the item is
                // appended, e.g. with 3 items a position of 5 appends.
                if ((position >= 0) && (position < ITEMS.size()))
                    ITEMS.add(position, ret);
                else
                    ITEMS.add(ret);
                ITEM_MAP.put(id, ret);
            }

            if ( ret != null ) {
                ret.importProjektBeteiligten(projBet);
                ret.setAttachedAuftrag(auftragListe.getItemById(ret.getAuftragId()));
            }

        }

        return ret;
    }

    /**
     * Removes the item from both collections and detaches its DOM element; the file changes only
     * after Save.
     */
    public void DeleteTBTeilnehmerItem(TBTeilnehmerItem item) {
        String id = "";

        if (item != null) {
            id = item.getId();

            ITEMS.remove(item);
            ITEM_MAP.remove(id);

            item.delete();
        }
    }

    /**
     * Wraps one participant element, and every getter and setter works directly on that element's
     * children. The AusfuehrendeFirma and Kontakt children are cached, and the setters create them
     * on demand.
     */
    public static class TBTeilnehmerItem {

        private Element         elTBTeilnehmer;
        private Element         elAusfuehrendeFirma;
        private Element         elKontakt;

        private AvaAuftragListe.AvaAuftragItem attachedAuftrag;

        public TBTeilnehmerItem(Element element) {
            elTBTeilnehmer = element;
            // Looked up once at construction. When the child is absent the field stays null, and
            // Bezeichnung, Sparte and AdressId are then read from the participant element itself.
            elAusfuehrendeFirma = XmlDomHelper.getChildElement(elTBTeilnehmer, "AusfuehrendeFirma", false, -1);
            elKontakt = XmlDomHelper.getChildElement(elTBTeilnehmer, "Kontakt", false, -1);

            attachedAuftrag = null;
        }

        /**
         * For an Auftragnehmer, copies the order's Bezeichnung and fills an AusfuehrendeFirma
         * child from the order's firm. For every other type, writes KurzBez and Sparte onto the
         * participant element. Contact fields are written whenever projBet is non-null, and
         * Bemerkung and SortNr are reset to "".
         */
        public void importProjektBeteiligten(AvaProjektBeteiligteListe.AvaProjektBeteiligterItem projBet) {

            if ( projBet != null ) {
                if ( projBet.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer ) {
                    AvaAuftragListe.AvaAuftragItem auftrag = projBet.getAttachedAuftrag();

                    if ( auftrag != null ) {
                        XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "Bezeichnung", auftrag.getBezeichnung());
                        // Created even when the order has no firm, so getBezeichnung and getSparte
                        // then read from this child, which may be empty.
                        CreateElementAusfuehrendeFirma();
                        AvaFirmenListe.AvaFirmaItem firma = auftrag.getAttachedFirma();

                        if ( firma != null ) {
                            elAusfuehrendeFirma.setAttribute("id", firma.getId());
                            XmlDomHelper.setChildElementTexValue(elAusfuehrendeFirma, "KurzBez", firma.getKurzBez());
                            XmlDomHelper.setChildElementTexValue(elAusfuehrendeFirma, "Sparte", firma.getSparte());
                        }
                    }
                }
                else {
                    XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "KurzBez", projBet.getKurzbez());
                    XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "Sparte", projBet.getSparte());
                }

                setEMail(projBet.getEmail());
                setTelefon(projBet.getTelefon());
                setTelefax(projBet.getTelefax());
                setHandy(projBet.getHandy());
                XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "Bemerkung", "");
                XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "SortNr", "");
            }
        }

        private void CreateElementAusfuehrendeFirma() {
            if ( elAusfuehrendeFirma == null )
                elAusfuehrendeFirma = XmlDomHelper.addChildElement(elTBTeilnehmer,"AusfuehrendeFirma", -1);
        }

        /**
         * Detaches the element from its parent, so the element must still be attached to a parent
         * node.
         */
        public void delete() {
            if ( elTBTeilnehmer != null )
                elTBTeilnehmer.getParentNode().removeChild(elTBTeilnehmer);
        }

        public TNTyp getTNTyp() {
            TNTyp ret = TNTyp.Undef;

            if ( elTBTeilnehmer != null ) {
                // Type comes from the tag name, matched case-insensitively.
                ret = getTNTypByElementName(elTBTeilnehmer.getTagName());
            }

            return ret;
        }

        @Override
        public String toString() {
            return getBezeichnung();
        }

        public String getId() {
            return getId(elTBTeilnehmer);
        }

        /**
         * For an Auftragnehmer, the participant's id attribute is the order id, which
         * addNewTeilnehmer stores after stripping the prefix; every other type yields "".
         */
        public String getAuftragId() {
            String ret = "";

            if ( getTNTyp() == TNTyp.Auftragnehmer )
                ret = XmlDomHelper.getAttributeValue(elTBTeilnehmer, "id");

            return ret;
        }

        /**
         * Prefers the firm's id when an AusfuehrendeFirma child exists, otherwise uses the
         * participant's own id attribute.
         */
        public String getAdressId() {
            String ret = "";

            if ( elAusfuehrendeFirma != null )
                ret = XmlDomHelper.getAttributeValue(elAusfuehrendeFirma, "id");
            else
                ret = XmlDomHelper.getAttributeValue(elTBTeilnehmer, "id");

            return ret;
        }

        /**
         * Kontakt is created only by the setters; the getters return "" when it is missing rather
         * than creating it.
         */
        private void CreateElementKontakt() {
            if ( elKontakt == null )
                elKontakt = XmlDomHelper.addChildElement(elTBTeilnehmer,"Kontakt", -1);
        }

        public String getEMail() {
            String ret = "";

            if ( elKontakt != null )
                ret = XmlDomHelper.getChildElementValueAsText(elKontakt, "EMail", "");

            return ret;
        }

        public void setEMail(String txt) {
            CreateElementKontakt();
            XmlDomHelper.setChildElementTexValue(elKontakt, "EMail", txt);
        }


        public String getTelefax() {
            String ret = "";

            if ( elKontakt != null )
                ret = XmlDomHelper.getChildElementValueAsText(elKontakt, "Telefax", "");

            return ret;
        }

        public void setTelefax(String txt) {
            CreateElementKontakt();
            XmlDomHelper.setChildElementTexValue(elKontakt, "Telefax", txt);
        }

        public String getTelefon() {
            String ret = "";

            if ( elKontakt != null )
                ret = XmlDomHelper.getChildElementValueAsText(elKontakt, "Telefon", "");

            return ret;
        }

        public void setTelefon(String txt) {
            CreateElementKontakt();
            XmlDomHelper.setChildElementTexValue(elKontakt, "Telefon", txt);
        }

        public String getHandy() {
            String ret = "";

            if ( elKontakt != null )
                ret = XmlDomHelper.getChildElementValueAsText(elKontakt, "Handy", "");

            return ret;
        }

        public void setHandy(String txt) {
            CreateElementKontakt();
            XmlDomHelper.setChildElementTexValue(elKontakt, "Handy", txt);
        }

        public String getBemerkungen() {
            return XmlDomHelper.getChildElementValueAsText(elTBTeilnehmer, "Bemerkung", "");
        }

        public void setBemerkungen(String value) {
            XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "Bemerkung", value);
        }

        /**
         * Reads KurzBez from the firm child when present, otherwise from the participant element;
         * toString relies on this for display.
         */
        public String getBezeichnung() {
            String ret = "";

            if ( elAusfuehrendeFirma != null )
                ret = XmlDomHelper.getChildElementValueAsText(elAusfuehrendeFirma, "KurzBez", "");
            else
                ret = XmlDomHelper.getChildElementValueAsText(elTBTeilnehmer, "KurzBez", "");

            return ret;
        }

        public void setBezeichnung(String value) {
            if ( elAusfuehrendeFirma != null )
                XmlDomHelper.setChildElementTexValue(elAusfuehrendeFirma, "KurzBez", value);
            else
                XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "KurzBez", value);
        }

        public String getSparte() {
            String ret = "";

            if ( elAusfuehrendeFirma != null )
                ret = XmlDomHelper.getChildElementValueAsText(elAusfuehrendeFirma, "Sparte", "");
            else
                ret = XmlDomHelper.getChildElementValueAsText(elTBTeilnehmer, "Sparte", "");

            return ret;
        }

        public void setSparte(String value) {
            if ( elAusfuehrendeFirma != null )
                XmlDomHelper.setChildElementTexValue(elAusfuehrendeFirma, "Sparte", value);
            else
                XmlDomHelper.setChildElementTexValue(elTBTeilnehmer, "Sparte", value);
        }

        public void setAttachedAuftrag(AvaAuftragListe.AvaAuftragItem attachedAuftrag) {
            this.attachedAuftrag = attachedAuftrag;
        }

        public AvaAuftragListe.AvaAuftragItem getAttachedAuftrag() {
            return this.attachedAuftrag;
        }

        static public boolean isElementTeilnehmer(Element element) {
            boolean ret = false;

            if ( element != null )
                ret = (getTNTypByElementName(element.getTagName()) != TNTyp.Undef);

            return ret;
        }

        /**
         * Returns the plural group label; Sonstiger and Undef both fall through to "Sonstige".
         */
        static public String getTNTypGruppenName(TNTyp tnTyp) {
            String ret = "Sonstige";

            if      (tnTyp == TNTyp.Anbieter)       ret = "Anbieter";
            else if (tnTyp == TNTyp.Architekt)      ret = "Architekten";
            else if (tnTyp == TNTyp.Auftragnehmer)  ret = "Auftragnehmer";
            else if (tnTyp == TNTyp.Bauherr)        ret = "Bauherren";
            else if (tnTyp == TNTyp.Bauleiter)      ret = "Bauleiter";
            else if (tnTyp == TNTyp.Behoerde)       ret = "Behörden";
            else if (tnTyp == TNTyp.Fachplaner)     ret = "Fachplaner";
            else if (tnTyp == TNTyp.Nachbar)        ret = "Nachbarn";

            return ret;
        }

        /**
         * Returns the singular label; Sonstiger and Undef both give "Sonstiger".
         */
        static public String getTNTypName(TNTyp tnTyp) {
            String ret = "Sonstiger";

            if      (tnTyp == TNTyp.Anbieter)       ret = "Anbieter";
            else if (tnTyp == TNTyp.Architekt)      ret = "Architekt";
            else if (tnTyp == TNTyp.Auftragnehmer)  ret = "Auftragnehmer";
            else if (tnTyp == TNTyp.Bauherr)        ret = "Bauherr";
            else if (tnTyp == TNTyp.Bauleiter)      ret = "Bauleiter";
            else if (tnTyp == TNTyp.Behoerde)       ret = "Behörde";
            else if (tnTyp == TNTyp.Fachplaner)     ret = "Fachplaner";
            else if (tnTyp == TNTyp.Nachbar)        ret = "Nachbar";

            return ret;
        }

        /**
         * Builds the map key, e.g. tag "Auftrag" with id "42" gives "Auftrag_42"; a null element
         * gives "".
         */
        static public String getId(Element element) {
            String ret = "";

            if ( element != null) {
                ret = element.getTagName() + "_" + XmlDomHelper.getAttributeValue(element, "id");
            }

            return ret;
        }

        /**
         * Maps tag names case-insensitively; only "Auftrag" differs from its enum name
         * (Auftragnehmer), and unknown names give Undef. A null name throws NullPointerException
         * from equalsIgnoreCase.
         */
        static public TNTyp getTNTypByElementName(String elementName) {
            TNTyp ret = TNTyp.Undef;

            if      (elementName.equalsIgnoreCase("Anbieter"))       ret = TNTyp.Anbieter;
            else if (elementName.equalsIgnoreCase("Architekt"))      ret = TNTyp.Architekt;
            else if (elementName.equalsIgnoreCase("Auftrag"))        ret = TNTyp.Auftragnehmer;
            else if (elementName.equalsIgnoreCase("Bauherr"))        ret = TNTyp.Bauherr;
            else if (elementName.equalsIgnoreCase("Bauleiter"))      ret = TNTyp.Bauleiter;
            else if (elementName.equalsIgnoreCase("Behoerde"))       ret = TNTyp.Behoerde;
            else if (elementName.equalsIgnoreCase("Fachplaner"))     ret = TNTyp.Fachplaner;
            else if (elementName.equalsIgnoreCase("Nachbar"))        ret = TNTyp.Nachbar;
            else if (elementName.equalsIgnoreCase("Sonstiger"))      ret = TNTyp.Sonstiger;
            else                                                     ret = TNTyp.Undef;

            return ret;
        }

        /**
         * Inverse of getTNTypByElementName; Undef also yields "Sonstiger", so it reads back as
         * Sonstiger rather than Undef.
         */
        static public String getElementNameBy(TNTyp tnTyp) {
            String ret = "Sonstiger";

            if      (tnTyp == TNTyp.Anbieter)       ret = "Anbieter";
            else if (tnTyp == TNTyp.Architekt)      ret = "Architekt";
            else if (tnTyp == TNTyp.Auftragnehmer)  ret = "Auftrag";
            else if (tnTyp == TNTyp.Bauherr)        ret = "Bauherr";
            else if (tnTyp == TNTyp.Bauleiter)      ret = "Bauleiter";
            else if (tnTyp == TNTyp.Behoerde)       ret = "Behoerde";
            else if (tnTyp == TNTyp.Fachplaner)     ret = "Fachplaner";
            else if (tnTyp == TNTyp.Nachbar)        ret = "Nachbar";

            return ret;
        }

        /**
         * Undef marks unknown tag names and unmapped participant types; these are skipped when
         * adding participants.
         */
        public static enum TNTyp {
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
    };
}
