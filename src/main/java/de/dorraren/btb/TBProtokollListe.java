/*
 * Keeps an ordered, flat list of protocol entries and their instructions for one daily report,
 * with every entry backed by a DOM element of that report's XML file. ITEMS holds display order
 * and ITEM_MAP finds entries by their guid attribute. The insert and delete logic assumes each
 * protocol is followed directly by its own instructions. New entries are created as DOM elements
 * first and then wrapped and placed in the list. Deletion removes the DOM nodes, galleries and
 * memos, then saves. The nested item class reads and writes its fields straight in its element,
 * and its kind comes from the element name.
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

public class TBProtokollListe {

    private TBDetails tbDetails = null;
    private XmlTBDaten xmlTBDaten = null;
    private Element elementListeTBProtokolle;

    private String folderProjekt;
    private String guidTagesbericht;

    /**
     * ITEMS and ITEM_MAP must hold the same items; the add and delete methods below update both
     * together, so direct changes to either one must keep them in step.
     */
    public List<TBProtokollItem> ITEMS = new ArrayList<>();
    public Map<String, TBProtokollItem> ITEM_MAP = new HashMap<>();

    public TBProtokollListe(String folderProjekt, String guidTagesbericht) {
        xmlTBDaten = new XmlTBDaten();
        this.folderProjekt = folderProjekt;
        this.guidTagesbericht = guidTagesbericht;
        // Path is project folder, then Bautagebuch, then a per-report folder; folder "/p" and guid
        // "abc" give "/p/Bautagebuch/BTBTagesbericht_abc/BTBTagesbericht.xml".
        xmlTBDaten.setXmlFileName(folderProjekt + "/" + "Bautagebuch" + "/" + "BTBTagesbericht_" + guidTagesbericht + "/BTBTagesbericht.xml");
    }

    public TBDetails getTBDetails() {
        // Loaded lazily and cached once non-null; a null result is fetched again on the next call.
        if (tbDetails == null && xmlTBDaten != null) {
            tbDetails = xmlTBDaten.getTBDetails();
        }
        return tbDetails;
    }

    public String getFolderProjekt() { return folderProjekt; }
    public String getGuidTagesbericht() {
        return guidTagesbericht;
    }
    public Element getElementListeTBProtokolle() { return elementListeTBProtokolle; }
    public void setElementListeTBProtokolle(Element element) {
        elementListeTBProtokolle = element;
    }

    public void load() {
        // The list itself is handed over, so how ITEMS and elementListeTBProtokolle get filled
        // depends on XmlTBDaten; addNewTBProtokollItem needs that element set or it returns null.
        xmlTBDaten.getListTBProtokolle(this);
    }
    public void save() {
        if (xmlTBDaten != null) xmlTBDaten.saveDocument();
    }

    public String getFileBTBTagesBericht() { return xmlTBDaten.getXmlFileName(); }

    /**
     * Wraps a DOM element once per guid: if the guid is already mapped, the existing item is
     * returned unchanged, neither moved nor re-parented. A null element returns null. A whereToAdd
     * of -1 or >= size appends, so with 3 items both -1 and 3 append.
     */
    public TBProtokollItem addElementTBProtokollItem(Element elementTBProtokollItem, TBProtokollItem parentItem, int whereToAdd ) {
        TBProtokollItem retItem = null;
        if (elementTBProtokollItem != null) {
            String guid = XmlDomHelper.getAttributeValue(elementTBProtokollItem,"guid");
            if (ITEM_MAP.containsKey(guid)) retItem = ITEM_MAP.get(guid);
            if (retItem == null) {
                retItem = new TBProtokollItem(elementTBProtokollItem,this, parentItem);
                if (whereToAdd >= 0 && whereToAdd < ITEMS.size()) {
                    ITEMS.add(whereToAdd, retItem);
                } else {
                    ITEMS.add(retItem);
                }
                ITEM_MAP.put(guid, retItem);
            }
        }
        return retItem;
    }

    /**
     * Two positions are worked out. newPosition counts protocols up to and including selectedIdx
     * and is the DOM position. whereToAdd is the index of the next protocol after the selection,
     * so the new protocol lands after the selected protocol's instructions. Example: ITEMS [P, A,
     * P2, A, A] and selectedIdx 3 give newPosition 2 and, with no later protocol, whereToAdd -1
     * (append).
     */
    public TBProtokollItem addNewTBProtokollItem( int selectedIdx) {
        TBProtokollItem retItem = null;
        int newPosition = -1;
        int whereToAdd = -1;
        // wo setzen suche Protokoll der selektierten Position
        for (int i=0;i<=selectedIdx && i < ITEMS.size();i++) {
            if (ITEMS.get(i).getItemArt() == TBProtokollItem.ItemArt.Protokoll) {
                if (newPosition < 0) newPosition = 1; else newPosition++;
            }
        }
        // wo füge ich ein
        if (selectedIdx >= 0 && selectedIdx < ITEMS.size()) {
            for (int i=selectedIdx+1;i < ITEMS.size();i++) {
                if (ITEMS.get(i).getItemArt() == TBProtokollItem.ItemArt.Protokoll) {
                    whereToAdd = i;
                    break;
                }
            }
        }
        // füge ein
        if (elementListeTBProtokolle != null) {
            Element child = XmlDomHelper.addChildElement(elementListeTBProtokolle, "TBProtokoll", newPosition);
            if (child != null) {
                // Every new protocol gets a random guid, which is also its ITEM_MAP key; the id
                // comes from the element's hash code.
                child.setAttribute("guid", UUID.randomUUID().toString());
                    child.setAttribute("id", NumericHelper.IntToString(child.hashCode()));

                // Protocols are top-level entries, so no parent item is given.
                retItem = addElementTBProtokollItem(child, null, whereToAdd);
            }
        }
        return retItem;
    }
    /**
     * Walks back from the selection to the nearest protocol; the distance is the instruction's
     * position inside that protocol and also gives the list index. Example: [P, A, A, P2] with
     * selectedIdx 2 finds P at 0, distance 2, so the instruction goes third in P and at index 3,
     * just before P2. Selecting a protocol itself (distance 0) inserts its first instruction.
     * Returns null when no protocol precedes the selection.
     */
    public TBProtokollItem addNewTBProtokollAnweisungItem( int selectedIdx) {
        TBProtokollItem retItem = null;
        TBProtokollItem protokollItem = null;
        int whereToAdd = selectedIdx+1;
        // Out-of-range selections are clamped to size; for [P, A, A, P2, A] this finds P2 at 3,
        // distance 2 and whereToAdd 6, which appends.
        if (selectedIdx >= ITEMS.size() || selectedIdx < 0) selectedIdx = ITEMS.size();
        // Protokoll suchen
        int newPositionInProtokoll = -1;
        for (int i=selectedIdx;i>=0 && protokollItem == null;i--) {
            // Needed because a clamped selectedIdx equals ITEMS.size().
            if (i < ITEMS.size()) {
                if (ITEMS.get(i).getItemArt() == TBProtokollItem.ItemArt.Protokoll) {
                    newPositionInProtokoll = selectedIdx - i;
                    protokollItem = ITEMS.get(i);
                    // This always works out to selectedIdx + 1, using the clamped index when the
                    // selection was out of range.
                    whereToAdd = i + newPositionInProtokoll+1;
               }
            }
        }
        if (protokollItem != null) {
            Element elementAnweisung = protokollItem.addElementAnweisung(newPositionInProtokoll);
            retItem = addElementTBProtokollItem(elementAnweisung, protokollItem, whereToAdd);
        }
        return retItem;
    }

    /**
     * Deleting a protocol also deletes the run of instructions directly after it in ITEMS; an
     * instruction is deleted alone. Example: [P, A, A, P2] with P deleted removes indices 2, 1, 0.
     * Nothing happens and nothing is saved if the item is not in ITEMS.
     */
    public void deleteTBProtokollItem(TBProtokollItem item) {
        if (item != null) {
            int selIdx = ITEMS.indexOf(item);
            if (selIdx >= 0) {
                // wenn Protokoll dann auch alle Anweisungen
                int usedLastIdx = selIdx;
                if (item.getItemArt() == TBProtokollItem.ItemArt.Protokoll) {
                    for (int i = selIdx + 1; i < ITEMS.size(); i++) {
                        if (ITEMS.get(i).getItemArt() == TBProtokollItem.ItemArt.Anweisung){
                            usedLastIdx = i;
                        } else break;
                    }
                }
                // Walking backward keeps the lower indices still to be read valid while items are
                // removed. It also detaches each instruction from the DOM before its protocol.
                for (int i = usedLastIdx; i >= selIdx; i--) {
                    TBProtokollItem deleteItem = ITEMS.get(i);
                    if (deleteItem != null) {
                        // alle Elemente aus den Galerien
                        deleteItem.getTBFotoListe().DeleteAll();
                        deleteItem.getTBMemoListe().DeleteAll();

                        String guid = deleteItem.getGuid();

                        // Removes by reference, since no equals override is shown for the item
                        // class.
                        ITEMS.remove(deleteItem);
                        ITEM_MAP.remove(guid);
                        deleteItem.delete();
                    }
                }
                // Changes stay in the DOM until save writes the document.
                save();
            }
        }
    }

    /**
     * Wraps one TBProtokoll or TBAnweisung element; the owner list provides project folder and
     * report guid for galleries and memos, and the parent is set for instructions.
     */
    public static class TBProtokollItem {

        /**
         * Undef covers a null element or any other element name.
         */
        public enum ItemArt {
            Undef,
            Protokoll,
            Anweisung
        }

        private TBProtokollListe mOwnerProtokollListe = null;
        private TBProtokollItem  mParentItem = null;

        /**
         * Every getter and setter reads or writes this element directly, so values are never
         * cached apart from the two child elements below.
         */
        private Element mElementProtokollItem = null;
        private Element mElementListeTBAnweisungen = null;
        private Element  mElementVerantwortlicher = null;

        public TBProtokollItem( Element elementTBItem, TBProtokollListe protokollListe, TBProtokollItem parentItem) {
            // belegen Attribute
            mOwnerProtokollListe = protokollListe;
            mParentItem = parentItem;

            // holen Item-Element
            mElementProtokollItem =  elementTBItem;
            // belegen entsprechend der ItemArt
            mElementListeTBAnweisungen = null;
            mElementVerantwortlicher = null;
            // The kind decides which child is looked up once here; a protocol gets no
            // responsible-person element, so those accessors return "" or do nothing.
            if (getItemArt() == ItemArt.Protokoll) {
                mElementListeTBAnweisungen =
                        XmlDomHelper.getChildElement(mElementProtokollItem,"ListeTBAnweisungen",true,-1);
            } else if (getItemArt() == ItemArt.Anweisung) {
                mElementVerantwortlicher =
                        XmlDomHelper.getChildElement(mElementProtokollItem,"Verantwortlicher",true,-1);
            }
        }

        /**
         * Builds a fresh TBFotoListe on each call, or null when no FotoGalerie element is
         * returned.
         */
        public TBFotoListe getTBFotoListe() {
            TBFotoListe tbFotoListe =  null;
            Element elementFotoGalerie = getElementFotoGalerie();
            if (elementFotoGalerie != null) {
                tbFotoListe = new TBFotoListe(elementFotoGalerie, mOwnerProtokollListe.getFolderProjekt(), mOwnerProtokollListe.getGuidTagesbericht());
            }
            return tbFotoListe;
        }
        public TBMemoListe getTBMemoListe() {
            TBMemoListe tbMemoListe =  null;
            Element elementMemoListe = getElementMemoListe();
            if (elementMemoListe != null) {
                tbMemoListe = new TBMemoListe(elementMemoListe, mOwnerProtokollListe.getFolderProjekt(), mOwnerProtokollListe.getGuidTagesbericht());
            }
            return tbMemoListe;
        }


        /**
         * Guid and id are not copied, nor are StatusErledigt or DatumErledigtAm. The date and
         * responsible-person setters only act on instructions, so copying into a protocol
         * transfers just Bezeichnung and Beschreibung. Photos and memos are copied only when the
         * source has entries and the target list could be built.
         */
        public void setEqualTo(TBProtokollItem fromItem) {
            setBezeichnung(fromItem.getBezeichnung());
            setBeschreibung(fromItem.getBeschreibung());
            setDateErledigenBis(fromItem.getDateErledigenBis());
            setVerantwortlicherId(fromItem.getVerantwortlicherId());
            setVerantwortlicherAuftragId(fromItem.getVerantwortlicherAuftragId());
            setVerantwortlicherText(fromItem.getVerantwortlicherText());
            setVerantwortlicherKurzBez(fromItem.getVerantwortlicherKurzBez());
            // Fotos kopieren
            TBFotoListe tbFotoListe = fromItem.getTBFotoListe();
            if (tbFotoListe != null) {
                if ( tbFotoListe.ITEMS.size() > 0) {
                    TBFotoListe tbFotoListeTo = getTBFotoListe();
                    if (tbFotoListeTo != null) {
                        TBFotoListe.CopyFotoGalerie(tbFotoListe, tbFotoListeTo);
                    }
                }
            }
            // MemoListe kopieren
            TBMemoListe tbMemoListe = fromItem.getTBMemoListe();
            if (tbMemoListe != null) {
                if ( tbMemoListe.ITEMS.size() > 0) {
                    TBMemoListe  tbMemoListeTo= getTBMemoListe();
                    if (tbMemoListeTo != null) {
                        TBMemoListe.CopyMemoListe(tbMemoListe,tbMemoListeTo);
                    }
                }
            }
        }

        /**
         * Only protocols can hold instructions; for other kinds this returns null. The
         * ListeTBAnweisungen container is created on first use and cached, and the new element
         * gets a hash-code id and a random guid like a new protocol.
         */
        public Element addElementAnweisung(int position) {
            Element elementAnweisung = null;
            if (getItemArt() == ItemArt.Protokoll) {
                // anlegen evt. ListeTBAnweisungen
                if (mElementListeTBAnweisungen == null)
                    mElementListeTBAnweisungen = XmlDomHelper.addChildElement(mElementProtokollItem,"ListeTBAnweisungen",-1);
                // anlegen Anweisung
                if (mElementListeTBAnweisungen != null) {
                    elementAnweisung = XmlDomHelper.addChildElement(mElementListeTBAnweisungen,"TBAnweisung",position);
                    if (elementAnweisung != null) {
                        elementAnweisung.setAttribute("id",NumericHelper.IntToString(elementAnweisung.hashCode()));
                        elementAnweisung.setAttribute("guid", UUID.randomUUID().toString());
                    }
                }
            }
            return elementAnweisung;
        }

        /**
         * Returns null rather than an empty list when the item is not a protocol or has no
         * instructions.
         */
        public List<Element> getListElementeAnweisungen() {
            List<Element> liste = null;
            if (getItemArt() == ItemArt.Protokoll) {
                if (mElementListeTBAnweisungen != null) {
                    List listNode = XmlDomHelper.getChildNodesByTagName(mElementListeTBAnweisungen,"TBAnweisung");
                    if (listNode != null) {
                        if (listNode.size() > 0) {
                            liste = new ArrayList<>();
                            for (int i = 0; i < listNode.size(); i++) {
                                liste.add((Element) listNode.get(i));
                            }
                        }
                    }
                }
            }
            return liste;
        }

        /**
         * Detaches the element from its parent node only; the caller must update ITEMS and
         * ITEM_MAP and save.
         */
        public void delete() {
            if (mElementProtokollItem != null) {
                mElementProtokollItem.getParentNode().removeChild(mElementProtokollItem);
            }
        }

        public ItemArt getItemArt() {
            if (mElementProtokollItem == null) return ItemArt.Undef;
            String type = mElementProtokollItem.getNodeName();
            // Names are matched ignoring case.
            if (type.equalsIgnoreCase("TBProtokoll")) return ItemArt.Protokoll;
            if (type.equalsIgnoreCase( "TBAnweisung")) return ItemArt.Anweisung;
            return ItemArt.Undef;
        }
        public TBProtokollItem getParentItem() { return (mParentItem); }
        public void setParentItem(TBProtokollItem parentItem) { mParentItem = parentItem; }

        /**
         * Returns "" when there is no element.
         */
        public String getGuid() {
            String value = "";
            if (mElementProtokollItem != null) value = XmlDomHelper.getAttributeValue(mElementProtokollItem, "guid");
            return value;
        }
        public void setGuid(String guid) {
            if (mElementProtokollItem != null) mElementProtokollItem.setAttribute("guid",guid);
        }
        public String getId() {
            String value = "";
            if (mElementProtokollItem != null) value = XmlDomHelper.getAttributeValue(mElementProtokollItem, "id");
            return value;
        }
        public void setId(String id) {
            if (mElementProtokollItem != null) mElementProtokollItem.setAttribute("id",id);
        }

        public String getBezeichnung() { return (XmlDomHelper.getChildElementValueAsText( mElementProtokollItem,"Bezeichnung",""));}
        public void setBezeichnung(String bezeichnung) { XmlDomHelper.setChildElementTexValue(mElementProtokollItem,"Bezeichnung", bezeichnung); }

        public String getBeschreibung() { return (XmlDomHelper.getChildElementValueAsText( mElementProtokollItem,"Beschreibung",""));}
        public void setBeschreibung(String beschreibung) { XmlDomHelper.setChildElementTexValue(mElementProtokollItem,"Beschreibung", beschreibung); }

        /**
         * A missing StatusErledigt child reads as "NichtErledigt", so false; any kind can be read,
         * but only instructions can be written.
         */
        public boolean getStatusErledigt() {
            String statusText = XmlDomHelper.getChildElementValueAsText( mElementProtokollItem,"StatusErledigt","NichtErledigt");
            boolean retWert = (statusText.compareToIgnoreCase("erledigt") == 0);
            return retWert;
        }
        public void setStatusErledigt(boolean erledigt) {
            // Nur bei Anweisung
            if (getItemArt() == ItemArt.Anweisung) {
                String statusText = "NichtErledigt";
                if (erledigt) statusText = "Erledigt";
                XmlDomHelper.setChildElementTexValue(mElementProtokollItem, "StatusErledigt",statusText);
            }
        }

        /**
         * A missing DatumErledigenBis child falls back to the text "2000-01-01" before parsing;
         * without an element the undefined date is returned.
         */
        public Date getDateErledigenBis() {
            Date date = DateHelper.getDateUndef();
            if (mElementProtokollItem != null) {
                date = DateHelper.DateFromXml(XmlDomHelper.getChildElementValueAsText( mElementProtokollItem,"DatumErledigenBis","2000-01-01"));
            }
            return date;
        }
        public void setDateErledigenBis(Date date) {
            // Nur bei Anweisung
            if (getItemArt() == ItemArt.Anweisung) {
                XmlDomHelper.setChildElementDateValue(mElementProtokollItem,"DatumErledigenBis",date);
            }
        }

        /**
         * The completion date is read only when the status is done; otherwise the undefined date
         * comes back even if a DatumErledigtAm child exists.
         */
        public Date getDateErledigtAm() {
            Date date = DateHelper.getDateUndef();
            if (mElementProtokollItem != null && getStatusErledigt() ) {
                date = DateHelper.DateFromXml(XmlDomHelper.getChildElementValueAsText( mElementProtokollItem,"DatumErledigtAm","2000-01-01"));
            }
            return date;
        }
        public void setDateErledigtAm(Date date) {
            // Nur bei Anweisung
            if (getItemArt() == ItemArt.Anweisung) {
                XmlDomHelper.setChildElementDateValue(mElementProtokollItem,"DatumErledigtAm",date);
            }
        }

        public Element getElementFotoGalerie() {
            return XmlDomHelper.getChildElement(mElementProtokollItem, "FotoGalerie",true,-1);
        }

        public Element getElementMemoListe() {
            return XmlDomHelper.getChildElement(mElementProtokollItem, "SprachMemoListe",true,-1);
        }

        // Nur bei Anweisung
        public String getVerantwortlicherId() {
            String value = "";
            if (getItemArt() == ItemArt.Anweisung) {
                if (mElementVerantwortlicher != null) {
                    value = XmlDomHelper.getAttributeValue(mElementVerantwortlicher,"id");
                }
            }
            return value;
        }
        public void setVerantwortlicherId(String value) {
            // Nur bei Anweisung
            if (getItemArt() == ItemArt.Anweisung) {
                if (mElementVerantwortlicher != null) {
                    mElementVerantwortlicher.setAttribute("id",value);
                }
            }
        }
        // Nur bei Anweisung
        public String getVerantwortlicherAuftragId() {
            String value = "";
            if (getItemArt() == ItemArt.Anweisung) {
                if (mElementVerantwortlicher != null) {
                    value = XmlDomHelper.getAttributeValue(mElementVerantwortlicher,"auftragid");
                }
            }
            return value;
        }
        public void setVerantwortlicherAuftragId(String value) {
            // Nur bei Anweisung
            if (getItemArt() == ItemArt.Anweisung) {
                if (mElementVerantwortlicher != null) {
                    mElementVerantwortlicher.setAttribute("auftragid",value);
                }
            }
        }

        public String getVerantwortlicherText() {
            String value = "";
            if (getItemArt() == ItemArt.Anweisung) {
                value = XmlDomHelper.getChildElementValueAsText(mElementVerantwortlicher, "Text","");
            }
            return value;
        }
        public void setVerantwortlicherText(String text) {
            if (getItemArt() == ItemArt.Anweisung) {
                XmlDomHelper.setChildElementTexValue( mElementVerantwortlicher, "Text", text);
            }
        }

        public String getVerantwortlicherKurzBez() {
            String value = "";
            if (getItemArt() == ItemArt.Anweisung) {
                value = XmlDomHelper.getChildElementValueAsText(mElementVerantwortlicher, "KurzBez","");
            }
            return value;
        }
        public void setVerantwortlicherKurzBez(String kurzBez) {
            if (getItemArt() == ItemArt.Anweisung) {
                XmlDomHelper.setChildElementTexValue( mElementVerantwortlicher, "KurzBez", kurzBez);
            }
        }

        /**
         * Contractors are stored by auftragid with the company short name; other participants are
         * stored by id. All three values are always written, so the unused id is cleared, and a
         * null participant clears all of them. Example: a contractor with an empty company short
         * name gets auftragid set, id "" and the participant's own short name.
         */
        public void setVerantwortlicher (AvaProjektBeteiligteListe.AvaProjektBeteiligterItem beteiligterItem) {
            String idBeteiligter = "";
            String idAuftrag = "";
            String kurzbez = "";

            if (beteiligterItem != null) {
                if (beteiligterItem.getItemTyp() == AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer)
                {
                    idAuftrag = beteiligterItem.getOrgItemId();
                    kurzbez = beteiligterItem.getFirmaKurzbez();
                } else {
                    idBeteiligter = beteiligterItem.getOrgItemId();
                }
                if (kurzbez.length() == 0) {
                    kurzbez = beteiligterItem.getKurzbez();
                }
            }
            setVerantwortlicherId(idBeteiligter);
            setVerantwortlicherAuftragId(idAuftrag);
            setVerantwortlicherKurzBez(kurzbez);
        }

    }
}
