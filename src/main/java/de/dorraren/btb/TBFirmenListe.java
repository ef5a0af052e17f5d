/*
 * Holds the companies listed in one daily report, each a TBFirma element wrapped in a TBFirmaItem,
 * and links them to the project's company master list, AvaFirmenListe. load reads the master list,
 * then the report's company list, then attaches matching master entries by id. ITEMS keeps the
 * display order and ITEM_MAP indexes the same items by id, so both must change together.
 * addNewFirma needs elementListeTBFirmen to be set first, and save writes the whole report file.
 * Head counts per company are stored in the XML together with a derived total.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.XmlDomHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <TBFirmenListe>
 *     <TBFirma id="">
 *         <KurzBez></KurzBez>
 *         <Sparte></Sparte>
 *         <Bemerkungen></Bemerkungen>
 *         <AnzInhaber></AnzInhaber>
 *         <AnzVorarbeiter></AnzVorarbeiter>
 *         <AnzFacharbeiter></AnzFacharbeiter>
 *         <AnzHelfer></AnzHelfer>
 *         <AnzSonstige></AnzSonstige>
 *         <AnzGesamt></AnzGesamt>
 *     </TBFirma>
 * </TBFirmenListe>
 *
 */
public class TBFirmenListe {

    private AvaFirmenListe firmenListe;

    private XmlTBDaten xmlTBDaten;

    private Element elementListeTBFirmen;

    private String folderProjekt;
    private String guidTagesbericht;
    /**
     * Fetched lazily from the same report data by getTBDetails.
     */
    private TBDetails tbDetails;

    /**
     * These collections are public and mutable. addElementTBFirmaItem and deleteTBFirmaItem keep
     * ITEMS and ITEM_MAP in step, and any direct edit must do the same.
     */
    public List<TBFirmaItem> ITEMS = new ArrayList<TBFirmaItem>();
    public Map<String, TBFirmaItem> ITEM_MAP = new HashMap<String, TBFirmaItem>();

    public TBFirmenListe(String folderProjekt, String guidTagesbericht) {
        xmlTBDaten = new XmlTBDaten();

        firmenListe = new AvaFirmenListe(folderProjekt);

        this.folderProjekt = folderProjekt;
        this.guidTagesbericht = guidTagesbericht;

        xmlTBDaten.setXmlFileName(folderProjekt + "/Bautagebuch/BTBTagesbericht_" +
                guidTagesbericht + "/BTBTagesbericht.xml");
    }

    public TBDetails getTBDetails() {
        if (tbDetails == null) {
            if (xmlTBDaten != null) {
                tbDetails = xmlTBDaten.getTBDetails();
            }
        }

        return tbDetails;
    }

    public AvaFirmenListe getAvaFirmenListe() {
        return firmenListe;
    }

    public String getFolderProjekt() {
        return folderProjekt;
    }

    public String getGuidTagesbericht() {
        return guidTagesbericht;
    }

    public Element getElementListeTBFirmen() { return elementListeTBFirmen; }
    public void setElementListeTBFirmen(Element elementListeTBFirmen) {
        this.elementListeTBFirmen = elementListeTBFirmen;
    }


    /**
     * The order of calls matters: attachFirmen reads both firmenListe.ITEM_MAP and ITEMS, so the
     * two calls before it must already have run.
     */
    public void load() {

        firmenListe.load();

        xmlTBDaten.getListTBFirmen(this);

        attachFirmen();
    }

    public void save() {
        if (xmlTBDaten != null) {
            xmlTBDaten.saveDocument();
        }
    }

    public String getFileBTBTagesBericht() {
        return xmlTBDaten.getXmlFileName();
    }

    /**
     * Wraps a TBFirma element, keyed by its id attribute. If that id is already known, the
     * existing item is reused and el is not added to the collections, but the master data is still
     * imported into the existing item. A new item goes to insertPos when that position lies inside
     * the list, otherwise at the end. For example, with three items, insertPos 1 inserts it
     * second, while -1 or 5 appends it.
     */
    public TBFirmaItem addElementTBFirmaItem(Element el, AvaFirmenListe.AvaFirmaItem avaFirmaItem, int insertPos) {
        TBFirmaItem addedItem = null;

        if (el != null) {
            String id = XmlDomHelper.getAttributeValue(el, "id");
            if (ITEM_MAP.containsKey(id)) {
                addedItem = ITEM_MAP.get(id);
            }

            if (addedItem == null) {
                addedItem = new TBFirmaItem(el);

                if (insertPos >= 0 && insertPos < ITEMS.size()) {
                    ITEMS.add(insertPos, addedItem);
                } else {
                    ITEMS.add(addedItem);
                }

                ITEM_MAP.put(id, addedItem);
            }

            if (addedItem != null) {
                addedItem.importAvaFirmaItem(avaFirmaItem);
            }

        }

        return addedItem;
    }

    /**
     * Adds a TBFirma element for each given company not yet in the report, copying the short name
     * and trade from the master entry; null entries are skipped. Returns the first company added.
     * If all were already present it returns the first existing one. It returns null when
     * elementListeTBFirmen is unset or the list is null or empty.
     */
    public TBFirmaItem addNewFirma(List<AvaFirmenListe.AvaFirmaItem> nlFirmenListe, int insertPos) {
        TBFirmaItem addedFirma = null;
        TBFirmaItem existingFirma = null;

        if (elementListeTBFirmen == null || nlFirmenListe == null || nlFirmenListe.size() <= 0) {
            return null;
        }

        for(int i = 0; i < nlFirmenListe.size(); i++) {
            AvaFirmenListe.AvaFirmaItem fi = nlFirmenListe.get(i);

            if (fi != null) {
                String fiId = fi.getId();

                TBFirmaItem tbFirma = findFirma(fiId);

                if (tbFirma == null) {
                    Element el = XmlDomHelper.addChildElement(elementListeTBFirmen, "TBFirma", insertPos);

                    if (el != null) {
                        el.setAttribute("id", fiId);

                        TBFirmaItem ti = addElementTBFirmaItem(el, fi, insertPos);
                        if (ti != null) {
                            // Advances the position so that the next new company lands after this
                            // one. For example, insertPos 2 with three new companies fills
                            // positions 2, 3 and 4, while a negative value keeps appending.
                            if (insertPos >= 0) {
                                insertPos = insertPos + 1;
                            }

                            if (addedFirma == null) {
                                addedFirma = ti;
                            }
                        }
                    }
                } else {
                    if (existingFirma == null) {
                        existingFirma = tbFirma;
                    }
                }
            }
        }

        if (addedFirma == null) {
            addedFirma = existingFirma;
        }

        return addedFirma;
    }

    /**
     * Removes the item from both collections and detaches its element from the XML. Nothing
     * reaches the file until save.
     */
    public void deleteTBFirmaItem(TBFirmaItem tbFirmaItem) {
        if (tbFirmaItem != null) {
            String id = tbFirmaItem.getId();

            ITEMS.remove(tbFirmaItem);
            ITEM_MAP.remove(id);

            tbFirmaItem.delete();
        }
    }

    /**
     * Adds up each company's stored AnzGesamt rather than recounting the individual counts. For
     * example, stored totals of 4 and 6 give 10.
     */
    public int getAnzGesamt() {
        int anz = 0;

        for(int i = 0; i < ITEMS.size(); i++) {
            TBFirmaItem ti = ITEMS.get(i);

            anz = anz + ti.getAnzGesamt();
        }

        return anz;
    }

    /**
     * Companies whose id is not in the master list keep whatever link they already have.
     */
    private void attachFirmen() {
        for (int i = 0; i < ITEMS.size(); i++) {
            TBFirmaItem fi = ITEMS.get(i);

            String id = fi.getId();

            if (firmenListe.ITEM_MAP.containsKey(id)) {
                AvaFirmenListe.AvaFirmaItem ai = firmenListe.ITEM_MAP.get(id);

                fi.setAttachedAvaFirma(ai);
            }
        }
    }

    private TBFirmaItem findFirma(String fiId) {
        TBFirmaItem rc = null;

        if (ITEM_MAP.containsKey(fiId)) {
            rc = ITEM_MAP.get(fiId);
        }

        return rc;
    }


    /**
     * A live view on one TBFirma element. Getters read child elements with empty or zero defaults,
     * and setters write straight into the DOM. With a null element, getters return those defaults
     * and setters do nothing.
     */
    public static class TBFirmaItem {

        private Element elTBFirma;
        private AvaFirmenListe.AvaFirmaItem attachedAvaFirma;

        public TBFirmaItem(Element el) {
            elTBFirma = el;
            attachedAvaFirma = null;
        }

        public String getId() {
            String rc = "";
            if (elTBFirma != null) {
                rc = XmlDomHelper.getAttributeValue(elTBFirma, "id");
            }

            return rc;
        }

        public String getKurzBez() {
            String rc = "";
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsText(elTBFirma, "KurzBez", "");
            }

            return rc;
        }

        /**
         * KurzBez and Sparte have private setters and are filled only from the master entry
         * through importAvaFirmaItem.
         */
        private void setKurzBez(String kurzBez) {
            if (elTBFirma != null) {
                XmlDomHelper.setChildElementTexValue(elTBFirma, "KurzBez", kurzBez);
            }
        }

        public String getSparte() {
            String rc = "";
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsText(elTBFirma, "Sparte", "");
            }

            return rc;
        }

        private void setSparte(String sparte) {
            if (elTBFirma != null) {
                XmlDomHelper.setChildElementTexValue(elTBFirma, "Sparte", sparte);
            }
        }

        public String getBemerkungen() {
            String rc = "";
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsText(elTBFirma, "Bemerkungen", "");
            }

            return rc;
        }

        public void setBemerkungen(String bemerkungen) {
            if (elTBFirma != null) {
                XmlDomHelper.setChildElementTexValue(elTBFirma, "Bemerkungen", bemerkungen);
            }
        }

        public int getAnzInhaber() {
            int rc = 0;
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsInt(elTBFirma, "AnzInhaber", 0);
            }

            return rc;
        }

        public void setAnzInhaber(int anz) {
            setAnzahl("AnzInhaber", anz);
        }

        public int getAnzVorarbeiter() {
            int rc = 0;
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsInt(elTBFirma, "AnzVorarbeiter", 0);
            }

            return rc;
        }

        public void setAnzVorarbeiter(int anz) {
            setAnzahl("AnzVorarbeiter", anz);
        }

        public int getAnzFacharbeiter() {
            int rc = 0;
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsInt(elTBFirma, "AnzFacharbeiter", 0);
            }

            return rc;
        }

        public void setAnzFacharbeiter(int anz) {
            setAnzahl("AnzFacharbeiter", anz);
        }

        public int getAnzHelfer() {
            int rc = 0;
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsInt(elTBFirma, "AnzHelfer", 0);
            }

            return rc;
        }

        public void setAnzHelfer(int anz) {
            setAnzahl("AnzHelfer", anz);
        }

        public int getAnzSonstige() {
            int rc = 0;
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsInt(elTBFirma, "AnzSonstige", 0);
            }

            return rc;
        }

        public void setAnzSonstige(int anz) {
            setAnzahl("AnzSonstige", anz);
        }

        /**
         * Writes one count, then recomputes AnzGesamt from all five counts, so the stored total
         * matches as long as counts are changed through these setters. For example, with counts 1,
         * 2, 3, 0 and 0, calling setAnzHelfer(4) sets the total to 10.
         */
        private void setAnzahl(String element, int anz) {
            if (elTBFirma != null) {
                XmlDomHelper.setChildElementIntValue(elTBFirma, element, anz);

                int anzahl = getAnzInhaber() + getAnzVorarbeiter() + getAnzFacharbeiter()
                        + getAnzHelfer() + getAnzSonstige();

                setAnzGesamt(anzahl);
            }
        }

        public int getAnzGesamt() {
            int rc = 0;
            if (elTBFirma != null) {
                rc = XmlDomHelper.getChildElementValueAsInt(elTBFirma, "AnzGesamt", 0);
            }

            return rc;
        }

        private void setAnzGesamt(int anz) {
            if (elTBFirma != null) {
                XmlDomHelper.setChildElementIntValue(elTBFirma, "AnzGesamt", anz);
            }
        }


        public void setAttachedAvaFirma(AvaFirmenListe.AvaFirmaItem avaFirmaItem) {
            attachedAvaFirma = avaFirmaItem;
        }

        public AvaFirmenListe.AvaFirmaItem getAttachedAvaFirma() {
            return attachedAvaFirma;
        }

        /**
         * With a null entry, the link is cleared but KurzBez and Sparte are left as they are.
         * Otherwise both values are copied into the XML and the entry is linked.
         */
        public void importAvaFirmaItem(AvaFirmenListe.AvaFirmaItem avaFirmaItem) {
            if (elTBFirma == null) {
                return;
            }

            if (avaFirmaItem != null) {
                String kurzBez = avaFirmaItem.getKurzBez();
                setKurzBez(kurzBez);

                String sparte = avaFirmaItem.getSparte();
                setSparte(sparte);
            }

            attachedAvaFirma = avaFirmaItem;
        }

        /**
         * Detaches the element from its parent. The item keeps its element reference, so its
         * getters still read the detached values.
         */
        public void delete() {
            if (elTBFirma != null) {
                Node node = elTBFirma.getParentNode();
                node.removeChild(elTBFirma);
            }
        }
    }
}
