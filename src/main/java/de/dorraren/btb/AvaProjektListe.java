/*
 * Holds the list of projects as wrappers over AvaProjekt elements of a DOM tree, so getters and
 * setters read and write the XML directly rather than a separate copy. Load clears the collections
 * and has XmlProjektDaten fill them, and Save hands the list back to XmlProjektDaten. ITEMS keeps
 * display order and ITEM_MAP finds items by their id attribute. addElementAvaProjekt registers an
 * element that already exists, while AddNewItem first creates one under the element given to
 * setElementProjektListe.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.XmlDomHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class AvaProjektListe {

    /**
     * Wraps one AvaProjekt element. The Nummer, Bezeichnung and Adresse children are looked up
     * once in the constructor and kept, while the GPS data is looked up on each call.
     */
    public static class AvaProjektItem {

        Element elAvaProjekt;
        Element elNummer;
        Element elBezeichnung;
        Element elAdresse;

        public AvaProjektItem(Element elAvaProjekt) {
            this.elAvaProjekt = elAvaProjekt;
            this.elNummer = XmlDomHelper.getChildElement(elAvaProjekt, "Nummer", true, -1);
            this.elBezeichnung = XmlDomHelper.getChildElement(elAvaProjekt, "Bezeichnung", true, -1);
            this.elAdresse = XmlDomHelper.getChildElement(elAvaProjekt, "Adresse", true, -1);
        }

        /**
         * Detaches the element from its parent in the DOM. The item stays in the list's
         * collections unless the caller removes it, and the change reaches storage only on Save.
         */
        public void delete() {
            if (elAvaProjekt != null)
                elAvaProjekt.getParentNode().removeChild(elAvaProjekt);
        }

        /**
         * Empties the number and name text; the address and GPS children are left as they are.
         */
        public void clear() {
            setNummer("");
            setBezeichnung("");
        }

        @Override
        public String toString() {
            return getBezeichnung();
        }

        public String getId() {
            return XmlDomHelper.getAttributeValue(elAvaProjekt, "id");
        }

        public String getNummer() {
            return elNummer.getTextContent();
        }

        public void setNummer(String value) {
            elNummer.setTextContent(value);
        }

        public String getBezeichnung() {
            return elBezeichnung.getTextContent();
        }

        public void setBezeichnung(String value) {
            elBezeichnung.setTextContent(value);
        }

        /**
         * Joins number and name with a dash, e.g. 12 and Neubau give "12 - Neubau"; an empty
         * number gives just the name, with no leading dash.
         */
        public String getNummerUndBezeichnung() {
            String r = getNummer();
            if (r.length() > 0)
                r += " - ";
            r += getBezeichnung();
            return r;
        }

        public String getAdrresseKFZStaat() {
            return XmlDomHelper.getChildElementValueAsText(elAdresse, "KFZStaat", "");
        }
        public void setAdrresseKFZStaat(String value) {
            XmlDomHelper.setChildElementTexValue(elAdresse, "KFZStaat", value);
        }

        public String getAdrressePLZ() {
            return XmlDomHelper.getChildElementValueAsText(elAdresse, "PLZ", "");
        }
        public void setAdrressePLZ(String value) {
            XmlDomHelper.setChildElementTexValue(elAdresse, "PLZ", value);
        }

        public String getAdrresseOrt() {
            return XmlDomHelper.getChildElementValueAsText(elAdresse, "Ort", "");
        }
        public void setAdrresseOrt(String value) {
            XmlDomHelper.setChildElementTexValue(elAdresse, "Ort", value);
        }

        /**
         * Returns 181.0 when the GPSKoordinaten element or its Breite value is missing; that value
         * lies outside the valid latitude and longitude ranges, so it cannot be mistaken for a
         * real coordinate.
         */
        public double getGPSBreite() {
            Element elGPS = XmlDomHelper.getChildElement(elAvaProjekt, "GPSKoordinaten", false, -1);
            if (elGPS != null)
                return XmlDomHelper.getChildElementValueAsDouble(elGPS, "Breite", 181.0);
            else
                return 181.0;
        }
        /**
         * Works like getGPSBreite but reads the Laenge child, with the same 181.0 default.
         */
        public double getGPSLaenge() {
            Element elGPS = XmlDomHelper.getChildElement(elAvaProjekt, "GPSKoordinaten", false, -1);
            if (elGPS != null)
                return XmlDomHelper.getChildElementValueAsDouble(elGPS, "Laenge", 181.0);
            else
                return 181.0;
        }
    }

    public List<AvaProjektItem> ITEMS;
    public Map<String, AvaProjektItem> ITEM_MAP = new HashMap<>();
    private XmlProjektDaten xmlProjektDaten = new XmlProjektDaten();
    /**
     * Parent element that receives new AvaProjekt children in AddNewItem; it must be set through
     * setElementProjektListe before that call.
     */
    private Element elementProjektListe;

    public Element getElementProjektListe() {
        return elementProjektListe;
    }
    public void setElementProjektListe(Element element) {
        elementProjektListe = element;
    }

    public AvaProjektListe(String projektListDirectory) {
        xmlProjektDaten.setProjektListDirectory(projektListDirectory);
        ITEMS = new ArrayList<AvaProjektItem>();
        ITEM_MAP = new HashMap<String, AvaProjektItem>();
    }

    public void Load() {
        ITEM_MAP.clear();
        ITEMS.clear();
        xmlProjektDaten.getListAvaProjekte(this);
    }

    public void Save() {
        xmlProjektDaten.setListAvaProjekte(this);
    }

    public String getProjektListDirectory() {
        return xmlProjektDaten.getProjektListDirectory();
    }

    public void setProjektListDirectory(String projektListDirectory) {
        xmlProjektDaten.setProjektListDirectory(projektListDirectory);
    }


    /**
     * Looks up a project by its id attribute. When it is missing and forcedAdding is true, a new
     * element with that id is created at position; otherwise the method returns null.
     */
    public AvaProjektItem getItem(String projektNr, boolean forcedAdding, int position) {
        AvaProjektItem r = null;
        if (ITEM_MAP.containsKey(projektNr))
            r = ITEM_MAP.get(projektNr);
        if (r == null && forcedAdding)
            r = AddNewItem(projektNr, position);
        return r;
    }

    /**
     * Returns the existing item for id without touching the DOM. Otherwise it adds an AvaProjekt
     * child to elementProjektListe at position, stamps the id on it and registers it. The result
     * is null if no element could be added.
     */
    public AvaProjektItem AddNewItem(String id, int position) {
        AvaProjektItem r = null;

        if (ITEM_MAP.containsKey(id))
            r = ITEM_MAP.get(id);

        if (r == null) {
            Element el = XmlDomHelper.addChildElement(elementProjektListe, "AvaProjekt", position);
            if (el != null) {
                el.setAttribute("id", id);
                r = addElementAvaProjekt(el, position);
            }
        }

        return r;
    }

    /**
     * An id already in ITEM_MAP returns the existing item and adds nothing, so registering one
     * element twice leaves both collections unchanged. A position outside 0..size-1, such as -1,
     * appends to ITEMS.
     */
    public AvaProjektItem addElementAvaProjekt(Element elAvaProjekt, int position) {
        AvaProjektItem r = null;
        if (elAvaProjekt != null) {
            String id = XmlDomHelper.getAttributeValue(elAvaProjekt, "id");
            if (ITEM_MAP.containsKey(id))
                r = ITEM_MAP.get(id);

            if (r == null) {
                r = new AvaProjektItem(elAvaProjekt);
                if (position >= 0 && position < ITEMS.size())
                    ITEMS.add(position, r);
                else
                    ITEMS.add(r);
                ITEM_MAP.put(id, r);
            }
        }

        return r;
    }

    /**
     * Has XmlProjektDaten update each project, in list order.
     */
    public void updateProjektProperties() {
        for (int i = 0; i < ITEMS.size(); i++) {
            AvaProjektItem item = ITEMS.get(i);
            xmlProjektDaten.updateProjektProperties(item);
        }
    }

    /**
     * Removes the project from both collections and from the DOM, then saves at once, so the
     * deletion is stored without a separate Save call. A null item does nothing.
     */
    public void deleteAvaProjektItem(AvaProjektItem item) {
        if (item != null) {
            ITEMS.remove(item);
            ITEM_MAP.remove(item.getId());
            item.delete();
            Save();
        }
    }
}
