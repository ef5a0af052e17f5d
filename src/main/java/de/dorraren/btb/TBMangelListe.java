/*
 * Manages the defect entries of one daily report, each stored as a TBMangel element inside the
 * report's XML file, and keeps an ordered list and a guid-keyed map of the same item objects in
 * step. Load builds the open-defects list from the project folder, takes over its contract list
 * and passes this list to getListTBMaengel; save writes the XML document and can push every item
 * into the open-defects list. Load must run before save(true) or DeleteTBMangelItem can reconcile,
 * because only Load creates that open-defects list. The nested TBMangelItem reads and writes each
 * field directly on its DOM element, caching only child elements, contract references and report
 * details.
 */
package de.dorraren.btb;

import de.dorraren.btb.AvaAuftragListe.AvaAuftragItem;
import de.dorraren.btb.AvaProjektBeteiligteListe.AvaProjektBeteiligterItem;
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
import org.w3c.dom.Node;

public class TBMangelListe {

    /**
     * Parent element for the TBMangel children that addNewTBMangelItem inserts; while it is null,
     * addNewTBMangelItem returns null.
     */
    private Element elementListeTBMaengel;
    /**
     * Created only in Load, with the report details; save(true) uses it, and DeleteTBMangelItem
     * uses it only when it is set.
     */
    private BTBOffeneMaengelListe mBTBOffeneMaengelListe;
    private TBDetails tbDetails;
    /**
     * ITEMS keeps layout order and ITEM_MAP maps each guid to the same object;
     * AddElementTBMangelItem and DeleteTBMangelItem change both together.
     */
    public List<TBMangelItem> ITEMS = new ArrayList<TBMangelItem>();
    public Map<String, TBMangelItem> ITEM_MAP = new HashMap<String, TBMangelItem>();
    private XmlTBDaten xmlTBDaten;
    /**
     * Starts as a list built from the project folder; Load replaces it with the open-defects
     * list's own contract list.
     */
    private AvaAuftragListe auftragListe;
    private String folderProjekt;
    private String guidTagesbericht;

    /**
     * Only builds the report path, reading nothing yet; folder "P" and guid "g" give
     * "P/Bautagebuch/BTBTagesbericht_g/BTBTagesbericht.xml".
     */
    public TBMangelListe(String aFolderProjekt, String aGuidTagesbericht) {
        xmlTBDaten = new XmlTBDaten();
        auftragListe = new AvaAuftragListe(aFolderProjekt);
        folderProjekt = aFolderProjekt;
        guidTagesbericht = aGuidTagesbericht;
        String xmlFileName = aFolderProjekt + "/Bautagebuch/BTBTagesbericht_" + aGuidTagesbericht + "/BTBTagesbericht.xml";
        xmlTBDaten.setXmlFileName(xmlFileName);
    }

    public AvaAuftragListe getAuftragListe() {
        return auftragListe;
    }

    /**
     * Fetched lazily and cached once non-null; a null result is fetched again on the next call.
     */
    public TBDetails getTBDetails() {
        if (tbDetails == null) {
            if (xmlTBDaten != null) tbDetails = xmlTBDaten.getTBDetails();
        }
        return tbDetails;
    }

    public String getFolderProjekt() {
        return folderProjekt;
    }

    public String getGuidTagesbericht() {
        return guidTagesbericht;
    }

    public Element getElementListeTBMaengel() {
        return elementListeTBMaengel;
    }

    public void setElementListeTBMaengel(Element element) {
        elementListeTBMaengel = element;
    }

    /**
     * The open-defects list is created once but loaded again on every call.
     */
    public void Load() {
        if (mBTBOffeneMaengelListe == null) {
            mBTBOffeneMaengelListe = new BTBOffeneMaengelListe(getTBDetails());
        }
        mBTBOffeneMaengelListe.load(getFolderProjekt());

        // Und Verknuepung wiederherstellen
        auftragListe = mBTBOffeneMaengelListe.getAuftragListe();
        // Runs after the contract list is taken over, so items built now attach to the same
        // contract objects the open-defects list holds.
        xmlTBDaten.getListTBMaengel(this);
    }

    public void Save() {
        save(true);
    }

    /**
     * The XML document is written first; reconciliation then passes every item to
     * updateBTBOffenerMangel and saves the open-defects list only when at least one call returned
     * true.
     */
    public void save(boolean abgleichOffeneMaengel) {
        if (xmlTBDaten != null) {
            xmlTBDaten.saveDocument();
        }

        // Uebernahme in BTB Offene Maengel Liste
        if (abgleichOffeneMaengel) {
            boolean bNeedSaving = false;
            // No early exit: every item is updated even after one has already reported a change.
            for (int i = 0; i < ITEMS.size(); i++) {
                if (mBTBOffeneMaengelListe.updateBTBOffenerMangel(ITEMS.get(i)))
                    bNeedSaving = true;
            }
            if (bNeedSaving)
                mBTBOffeneMaengelListe.save();
        }
    }

    public String getFileBTBTagesBericht() {
        return xmlTBDaten.getXmlFileName();
    }

    /**
     * Returns the existing item when the element's guid is already mapped, inserting nothing;
     * otherwise wraps the element in a new item and registers it in list and map. A null element
     * gives null.
     */
    public TBMangelItem AddElementTBMangelItem(Element element, int layoutPostion) {

        TBMangelItem tbItem = null;
        if (element != null) {
            String guid = XmlDomHelper.getAttributeValue(element, "guid");

            if (ITEM_MAP.containsKey(guid))
                tbItem = ITEM_MAP.get(guid);

            if (tbItem == null) {

                tbItem = new TBMangelItem(element,this);

                // Out-of-range positions append: with three items, position 1 inserts at index 1,
                // while 3 or -1 append at the end.
                if (layoutPostion >= 0 && layoutPostion < ITEMS.size()) {
                    ITEMS.add(layoutPostion, tbItem);
                } else {
                    ITEMS.add(tbItem);
                }
                ITEM_MAP.put(guid, tbItem);
            }

            // Also runs for an already known item, so its contract references are resolved again
            // against the current contract list, for example after Load replaced it.
            if (tbItem != null) tbItem.AttachAuftraege(auftragListe);
        }
        return tbItem;
    }

    public void DeleteTBMangelItem(TBMangelItem item) {
        // Delete the entry for the log-file (in own folder)
        // By delete the XMLElement from the TBTagesbericht
        // Delete all Photos and Memos

        if (item != null) {
            // Photos and memos go first, while the item's element still holds their gallery and
            // memo children.
            item.getTBFotoListe().DeleteAll();
            item.getTBMemoListe().DeleteAll();

            String mangelGuid = item.getGuid();

            // TBMangelItem does not override equals, so this removes the exact object passed in.
            ITEMS.remove(item);
            ITEM_MAP.remove(mangelGuid);

            item.delete();

            // Reconciliation is skipped because the item is no longer in ITEMS; the open-defects
            // entry is removed directly below instead.
            save(false);

            if (mBTBOffeneMaengelListe != null) {
                mBTBOffeneMaengelListe.deleteBTBOffenerMangelByGuid(mangelGuid,true);
            }
        }
    }

    /**
     * Creates the element at the same position that is then used for the list, so list order
     * follows element order; returns null when no parent element is set or no element was created.
     */
    public TBMangelItem addNewTBMangelItem(int layoutPostion) {


        if (elementListeTBMaengel != null) {
            Element elTBMangel = XmlDomHelper.addChildElement(elementListeTBMaengel, "TBMangel", layoutPostion);
            if (elTBMangel != null) {
                // A fresh random UUID is not yet a key in ITEM_MAP, so AddElementTBMangelItem
                // always creates a new item here.
                String guid = UUID.randomUUID().toString();
                elTBMangel.setAttribute("guid", guid);
                elTBMangel.setAttribute("id", nextId());
                return AddElementTBMangelItem(elTBMangel, layoutPostion);
            }
        }
        return null;
    }

    /**
     * Returns one more than the highest parsed item id, but never less than 100000: no items give
     * "100000", one item with id "100000" gives "100001", ids 10 and 42 give "100000", and ids
     * 100000 and 100004 give "100005".
     */
    private String nextId() {
        String id;
        int iNextId = 100000;

        for (int i = 0; i < ITEMS.size(); i++) {
            TBMangelItem item = ITEMS.get(i);
            if (item != null) {
                int iId = NumericHelper.IntFromString(item.getId(), 100000);
                if (iId >= iNextId) iNextId = iId + 1;
            }
        }
        id = NumericHelper.IntToString(iNextId);
        return id;
    }

    /**
     * <TBMangel id="10" guid="4a4eb464-134c-4dbf-9218-40952b5f8af0" timeStamp="201604281722465">
     * <ArtMangel>@</ArtMangel>
     * – WirdVonVerursacherBeseitigt z.B. Verunreinigung
     * - WirdVonNichtVerursacherBeseitigt z.B. Umbau
     * - KannNichtBeseitigtWerden z.B. Statische Berechnung liegt nicht vor
     * <Bezeichnung></Bezeichnung>
     * <Beschreibung></Beschreibung>
     * <DatumErledigenBis></DatumErledigenBis>
     * <Verursacher id=”Id der Firma/Person wie im AVA Projekt” auftragid=”Id des Vergabeauftrags”>
     * <Bezeichnung></Bezeichnung>
     * </Verursacher>
     * <Beseitiger id=”Id der Firma/Person wie im AVA Projekt” auftragid=”Id des Vergabeauftrags”>
     * <Bezeichnung></Bezeichnung>
     * </Beseitiger>
     * </TBMangel>
     */

    public static class TBMangelItem {


        /**
         * The element is the only store of the item's values; the getters read it on every call.
         */
        private TBMangelListe ownerTBMangelListe;
        private Element elTBMangel;
        /**
         * Cached Verursacher and Beseitiger children, null while absent; the setters create them
         * on demand and setVerursacher or setBeseitiger with null removes them.
         */
        private Element elVerursacher;
        private Element elBeseitiger;
        /**
         * Taken from the owner at construction; getDateErkanntAm reads the report date from it.
         */
        private TBDetails attachedTBDetails;

        public enum StatusErledigt {
            NichtErledigt,
            Erledigt
        }

        public enum ArtMangel {
            KannNichtBeseitigtWerden,
            WirdVonNichtVerursacherBeseitigt,
            WirdVonVerursacherBeseitigt,
        }

        /**
         * Only the ids of these contracts live in the XML; the objects come from AttachAuftraege,
         * the setters, setVerursacher or setBeseitiger.
         */
        private AvaAuftragItem auftragVerursacher;
        private AvaAuftragItem auftragBeseitiger;

        /**
         * The owner must not be null, since its report details are read here.
         */
        public TBMangelItem(Element aElTBMangel, TBMangelListe aOwnerTBMangelListe) {

            ownerTBMangelListe = aOwnerTBMangelListe;
            elTBMangel = aElTBMangel;
            if (elTBMangel != null) {
                elVerursacher = XmlDomHelper.getChildElement(elTBMangel, "Verursacher", false, -1);
                elBeseitiger = XmlDomHelper.getChildElement(elTBMangel, "Beseitiger", false, -1);
            }
            attachedTBDetails = aOwnerTBMangelListe.getTBDetails();
        }

        /**
         * Detaches the element from its parent; the item still references the detached element
         * afterwards.
         */
        public void delete() {
            if (elTBMangel != null) {
                Node pNode = elTBMangel.getParentNode();
                pNode.removeChild(elTBMangel);
            }
        }


        /**
         * Builds a new TBFotoListe over the gallery element on each call, so changes must go
         * through the returned object; null when no element is returned.
         */
        public TBFotoListe getTBFotoListe() {
            Element elPhotoListe = getElementFotoGalerie();
            if (elPhotoListe != null) {
                return new TBFotoListe(elPhotoListe, ownerTBMangelListe.getFolderProjekt(), ownerTBMangelListe.getGuidTagesbericht());
            }
            return null;
        }

        public TBMemoListe getTBMemoListe() {
            Element elMemoListe = getElementMemoListe();
            if (elMemoListe != null) {
                return new TBMemoListe(elMemoListe, ownerTBMangelListe.getFolderProjekt(), ownerTBMangelListe.getGuidTagesbericht());
            }
            return null;
        }

        /**
         * setArtMangel runs first because it clears the due date and the Beseitiger contract; the
         * later setters then write the source values back over those cleared fields. When the
         * source is WirdVonVerursacherBeseitigt, its Beseitiger ids come from its Verursacher, so
         * this item's Beseitiger attributes receive those values.
         */
        public void setEqualTo(TBMangelItem aTBMangelItem) {

            setArtMangel(aTBMangelItem.getArtMangel());
            setBezeichnung(aTBMangelItem.getBezeichnung());
            setDateErledigenBis(aTBMangelItem.getDateErledigenBis());
            setStatusErledigt(aTBMangelItem.getStatusErledigt());
            setBeschreibung(aTBMangelItem.getBeschreibung());
            setAuftragVerursacher(aTBMangelItem.getAuftragVerursacher());
            setAuftragIdVerursacher(aTBMangelItem.getAuftragIdVerursacher());
            setIdVerursacher(aTBMangelItem.getIdVerursacher());
            setVerursacherBezeichnung(aTBMangelItem.getVerursacherBezeichnung());
            setAuftragBeseitiger(aTBMangelItem.getAuftragBeseitiger());
            setAuftragIdBeseitiger(aTBMangelItem.getAuftragIdBeseitiger());
            setIdBeseitiger(aTBMangelItem.getIdBeseitiger());
            setBeseitigerBezeichnung(aTBMangelItem.getBeseitigerBezeichnung());

            // Photos and memos are copied only when the source has entries and this item's list
            // exists.
            TBFotoListe itemListe = aTBMangelItem.getTBFotoListe();
            if (itemListe != null && itemListe.ITEMS.size() > 0) {
                TBFotoListe thisListe = getTBFotoListe();
                if (thisListe != null) {
                    TBFotoListe.CopyFotoGalerie(itemListe, thisListe);
                }
            }

            TBMemoListe itemMemoListe = aTBMangelItem.getTBMemoListe();
            if (itemMemoListe != null && itemMemoListe.ITEMS.size() > 0) {
                TBMemoListe thisMemoListe = getTBMemoListe();
                if (thisMemoListe != null) {
                    TBMemoListe.CopyMemoListe(itemMemoListe, thisMemoListe);
                }
            }
        }

        public String toString() {
            return getBezeichnung();
        }

        public Element getElementFotoGalerie() {
            return XmlDomHelper.getChildElement(elTBMangel, "FotoGalerie", true, -1);
        }

        public Element getElementMemoListe() {
            Element el = XmlDomHelper.getChildElement(elTBMangel, "SprachMemoListe", true, -1);
            return el;
        }

        public String getGuid() {
            String value = XmlDomHelper.getAttributeValue(elTBMangel, "guid");
            return value;
        }

        public void setGuid(String aNewId) {
            elTBMangel.setAttribute("guid", aNewId);
        }

        public String getId() {
            String value = XmlDomHelper.getAttributeValue(elTBMangel, "id");
            return value;
        }

        public void setId(String aNewId) {
            elTBMangel.setAttribute("id", aNewId);
        }


        /**
         * Missing or unknown text yields WirdVonVerursacherBeseitigt; the match ignores case, so
         * "kannnichtbeseitigtwerden" yields KannNichtBeseitigtWerden and "xyz" yields the default.
         */
        public ArtMangel getArtMangel() {
            ArtMangel value = ArtMangel.WirdVonVerursacherBeseitigt;
            String sValue = XmlDomHelper.getChildElementValueAsText(elTBMangel, "ArtMangel", value.toString());
            if (sValue.equalsIgnoreCase("WirdVonNichtVerursacherBeseitigt")) value = ArtMangel.WirdVonNichtVerursacherBeseitigt;
            else if (sValue.equalsIgnoreCase("KannNichtBeseitigtWerden")) value = ArtMangel.KannNichtBeseitigtWerden;
            return value;
        }

        /**
         * KannNichtBeseitigtWerden also removes the due date, and every value other than
         * WirdVonNichtVerursacherBeseitigt drops the Beseitiger contract.
         */
        public void setArtMangel(ArtMangel value) {
            XmlDomHelper.setChildElementTexValue(elTBMangel, "ArtMangel", value.toString());
            if (value == ArtMangel.KannNichtBeseitigtWerden) setDateErledigenBis(DateHelper.getDateUndef());
            if (value != ArtMangel.WirdVonNichtVerursacherBeseitigt) setAuftragBeseitiger(null);
        }


        /**
         * Only the text "Erledigt", in any case, yields Erledigt; anything else, including a
         * missing element, yields NichtErledigt.
         */
        public StatusErledigt getStatusErledigt() {
            StatusErledigt value = StatusErledigt.NichtErledigt;
            String sValue = XmlDomHelper.getChildElementValueAsText(elTBMangel, "StatusErledigt", "NichtErledigt");
            if (sValue.equalsIgnoreCase("Erledigt")) value = StatusErledigt.Erledigt;
            return value;
        }

        public void setStatusErledigt(StatusErledigt value) {
            XmlDomHelper.setChildElementTexValue(elTBMangel, "StatusErledigt", value.toString());
        }

        public String getBezeichnung() {
            String value = XmlDomHelper.getChildElementValueAsText(elTBMangel, "Bezeichnung", "");
            return value;
        }

        public void setBezeichnung(String aNewValue) {
            XmlDomHelper.setChildElementTexValue(elTBMangel, "Bezeichnung", aNewValue);
        }

        public String getBeschreibung() {
            String value = XmlDomHelper.getChildElementValueAsText(elTBMangel, "Beschreibung", "");
            return value;
        }

        public void setBeschreibung(String aNewValue) {
            XmlDomHelper.setChildElementTexValue(elTBMangel, "Beschreibung", aNewValue);
        }

        /**
         * The detection date is the report date, not a per-item value; without report details it
         * is the undefined date.
         */
        public Date getDateErkanntAm() {
            if (attachedTBDetails != null) return attachedTBDetails.getTBDate();
            return DateHelper.getDateUndef();
        }

        /**
         * KannNichtBeseitigtWerden always yields the undefined date, whatever element is stored.
         */
        public Date getDateErledigenBis() {
            if (getArtMangel() != ArtMangel.KannNichtBeseitigtWerden) {
                Date value = XmlDomHelper.getChildElementValueAsDate(elTBMangel, "DatumErledigenBis", DateHelper.getDateUndef());
                return value;
            }
            return DateHelper.getDateUndef();
        }

        /**
         * An undefined date removes the element instead of storing it, so the getter falls back to
         * its default.
         */
        public void setDateErledigenBis(Date aNewValue) {
            if (!DateHelper.isDateUndef(aNewValue)) {
                XmlDomHelper.setChildElementDateValue(elTBMangel, "DatumErledigenBis", aNewValue);
            } else {
                Element el = XmlDomHelper.getChildElement(elTBMangel, "DatumErledigenBis", false, -1);
                if (el != null) elTBMangel.removeChild(el);
            }
        }

        /**
         * Never returns null; a missing element or attribute yields "".
         */
        public String getAuftragIdVerursacher() {
            String value = "";
            if (elVerursacher != null) value = XmlDomHelper.getAttributeValue(elVerursacher, "auftragid");
            if (value == null) value = "";
            return value;
        }

        /**
         * Creates the Verursacher element if needed and stores null as "".
         */
        public void setAuftragIdVerursacher(String aNewValue) {
            if (aNewValue == null) aNewValue = "";
            if (elVerursacher == null) elVerursacher = XmlDomHelper.getChildElement(elTBMangel, "Verursacher", true, -1);
            if (elVerursacher != null) elVerursacher.setAttribute("auftragid", aNewValue);
        }

        public String getIdVerursacher() {
            String value = "";
            if (elVerursacher != null) value = XmlDomHelper.getAttributeValue(elVerursacher, "id");
            if (value == null) value = "";
            return value;
        }

        public void setIdVerursacher(String aNewValue) {
            if (aNewValue == null) aNewValue = "";
            if (elVerursacher == null) elVerursacher = XmlDomHelper.getChildElement(elTBMangel, "Verursacher", true, -1);
            if (elVerursacher != null) elVerursacher.setAttribute("id", aNewValue);
        }

        public String getVerursacherBezeichnung() {
            String value = "";
            if (elVerursacher != null) {
                value = XmlDomHelper.getChildElementValueAsText(elVerursacher, "Bezeichnung", "");
            }
            return value;
        }

        /**
         * With null or empty text and no element nothing happens; with an existing element the
         * value is written as given.
         */
        public void setVerursacherBezeichnung(String aNewValue) {
            if (aNewValue != null && aNewValue.length() > 0 && elVerursacher == null) {
                elVerursacher = XmlDomHelper.getChildElement(elTBMangel, "Verursacher", true, -1);
            }
            if (elVerursacher != null)
                XmlDomHelper.setChildElementTexValue(elVerursacher, "Bezeichnung", aNewValue);
        }


        /**
         * For a contractor the contract id goes into auftragid, the person id is cleared, the firm
         * short name is the label and the contract is attached; for others the person id is stored
         * and auftragid cleared. An empty label falls back to getKurzbez, and null removes the
         * whole Verursacher element.
         */
        public void setVerursacher(AvaProjektBeteiligterItem projektBeteiligterItem) {
            auftragVerursacher = null;
            if (projektBeteiligterItem != null) {
                String verursacherBezeichnung = "";
                if (projektBeteiligterItem.getItemTyp() == AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer) {
                    setIdVerursacher("");
                    setAuftragIdVerursacher(projektBeteiligterItem.getOrgItemId());
                    verursacherBezeichnung = projektBeteiligterItem.getFirmaKurzbez();
                    auftragVerursacher = projektBeteiligterItem.getAttachedAuftrag();
                } else {
                    setIdVerursacher(projektBeteiligterItem.getOrgItemId());
                    setAuftragIdVerursacher("");
                }

                if (verursacherBezeichnung.length() == 0) verursacherBezeichnung = projektBeteiligterItem.getKurzbez();
                setVerursacherBezeichnung(verursacherBezeichnung);
            } else {
                if (elVerursacher != null) {
                    elTBMangel.removeChild(elVerursacher);
                    elVerursacher = null;
                }
            }
        }


        /**
         * For WirdVonVerursacherBeseitigt the Verursacher's value is returned and the stored
         * Beseitiger attribute is ignored.
         */
        public String getAuftragIdBeseitiger() {
            String value = "";
            if (getArtMangel() == ArtMangel.WirdVonVerursacherBeseitigt) value = getAuftragIdVerursacher();
            else if (elBeseitiger != null) value = XmlDomHelper.getAttributeValue(elBeseitiger, "auftragid");
            if (value == null) value = "";
            return value;
        }

        /**
         * Writes the Beseitiger element whatever the defect kind, so the getter may hide the
         * value.
         */
        public void setAuftragIdBeseitiger(String aNewValue) {
            if (aNewValue == null) aNewValue = "";
            if (elBeseitiger == null) elBeseitiger = XmlDomHelper.getChildElement(elTBMangel, "Beseitiger", true, -1);
            if (elBeseitiger != null) elBeseitiger.setAttribute("auftragid", aNewValue);
        }

        /**
         * Same rule as getAuftragIdBeseitiger: WirdVonVerursacherBeseitigt returns the
         * Verursacher's id.
         */
        public String getIdBeseitiger() {
            String value = "";
            if (getArtMangel() == ArtMangel.WirdVonVerursacherBeseitigt) value = getIdVerursacher();
            else if (elBeseitiger != null) value = XmlDomHelper.getAttributeValue(elBeseitiger, "id");
            if (value == null) value = "";
            return value;
        }

        public void setIdBeseitiger(String aNewValue) {
            if (aNewValue == null) aNewValue = "";
            if (elBeseitiger == null) elBeseitiger = XmlDomHelper.getChildElement(elTBMangel, "Beseitiger", true, -1);
            if (elBeseitiger != null) elBeseitiger.setAttribute("id", aNewValue);
        }

        /**
         * The label is not redirected: it is read from the Beseitiger element even for
         * WirdVonVerursacherBeseitigt.
         */
        public String getBeseitigerBezeichnung() {
            String value = "";
            if (elBeseitiger != null) value = XmlDomHelper.getChildElementValueAsText(elBeseitiger, "Bezeichnung", "");
            return value;
        }

        public void setBeseitigerBezeichnung(String aNewValue) {
            if (aNewValue != null && aNewValue.length() > 0 && elBeseitiger == null) {
                elBeseitiger = XmlDomHelper.getChildElement(elTBMangel, "Beseitiger", true, -1);
            }
            if (elBeseitiger != null)
                XmlDomHelper.setChildElementTexValue(elBeseitiger, "Bezeichnung", aNewValue);
        }


        /**
         * Same steps as setVerursacher, applied to the Beseitiger element and contract.
         */
        public void setBeseitiger(AvaProjektBeteiligterItem projektBeteiligterItem) {
            auftragBeseitiger = null;
            if (projektBeteiligterItem != null) {
                String beseitigerBezeichnung = "";
                if (projektBeteiligterItem.getItemTyp() == AvaProjektBeteiligterItem.ItemTyp.Auftragnehmer) {
                    setIdBeseitiger("");
                    setAuftragIdBeseitiger(projektBeteiligterItem.getOrgItemId());
                    beseitigerBezeichnung = projektBeteiligterItem.getFirmaKurzbez();
                    auftragBeseitiger = projektBeteiligterItem.getAttachedAuftrag();
                } else {
                    setIdBeseitiger(projektBeteiligterItem.getOrgItemId());
                    setAuftragIdBeseitiger("");
                }

                if (beseitigerBezeichnung.length() == 0) beseitigerBezeichnung = projektBeteiligterItem.getKurzbez();
                setBeseitigerBezeichnung(beseitigerBezeichnung);
            } else {
                if (elBeseitiger != null) {
                    elTBMangel.removeChild(elBeseitiger);
                    elBeseitiger = null;
                }
            }
        }


        /**
         * Both references are looked up by their ids in the given list; for
         * WirdVonVerursacherBeseitigt the Beseitiger resolves to the Verursacher's contract
         * through getAuftragIdBeseitiger.
         */
        public void AttachAuftraege(AvaAuftragListe auftragListe) {
            auftragVerursacher = auftragListe.getItemById(getAuftragIdVerursacher());
            auftragBeseitiger = auftragListe.getItemById(getAuftragIdBeseitiger());
        }

        public AvaAuftragItem getAuftragVerursacher() {
            return auftragVerursacher;
        }
        
        /**
         * Stores the contract id, or "" for null, and clears the person id only when that id is
         * non-empty, so null keeps the person id.
         */
        public void setAuftragVerursacher(AvaAuftragItem aAuftragItem) {

            auftragVerursacher = aAuftragItem;
            String value = "";
            if (auftragVerursacher != null) value = auftragVerursacher.getId();
            setAuftragIdVerursacher(value);
            if (value.length() > 0) setIdVerursacher("");
        }

        public AvaAuftragItem getAuftragBeseitiger() {
            return auftragBeseitiger;
        }

        /**
         * setArtMangel calls this with null, which blanks auftragid, creating the Beseitiger
         * element if needed, but keeps the person id.
         */
        public void setAuftragBeseitiger(AvaAuftragItem aAuftragItem) {

            auftragBeseitiger = aAuftragItem;
            String value = "";
            if (auftragBeseitiger != null) value = auftragBeseitiger.getId();
            setAuftragIdBeseitiger(value);
            if (value.length() > 0) setIdBeseitiger("");
        }

        /**
         * Replaces the report details that getDateErkanntAm reads.
         */
        public void setAttachedTBDetails(TBDetails attachedTBDetails) {
            this.attachedTBDetails = attachedTBDetails;
        }

        public TBDetails getAttachedTBDetails() {
            return attachedTBDetails;
        }
    }
}
