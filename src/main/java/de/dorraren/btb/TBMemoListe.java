/*
 * Keeps the voice memos of one daily report in step between an XML element holding SprachMemo
 * children and the audio folder managed by TBMemoFolder. Each TBMemoItem is a view on one
 * SprachMemo element and stores nothing itself, so its id, guid, name, text and sort number live
 * in the DOM. ITEMS holds the order and ITEM_MAP finds items by their id attribute; addTBMemoItem
 * and DeleteTBMemoItem update both together. On loading, memos whose audio file cannot be found
 * are dropped from the XML. New memos get the next free number from the folder and are inserted at
 * a chosen position.
 */
package de.dorraren.btb;

import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.NumericHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TBMemoListe {

    /**
     * The memo items in sort order.
     */
    public List<TBMemoItem> ITEMS = new ArrayList<>();

    /**
     * The memo items by ID.
     */
    public Map<String, TBMemoItem> ITEM_MAP = new HashMap<>();

    private TBMemoFolder tbMemoFolder;
    private Element elementMemoListe;

    /**
     * A null pParent gives an empty list, and addNewMemo then returns null until
     * setElementMemoListe supplies a list element.
     */
    public TBMemoListe(Element pParent, String pDataDir, String pTagesberichtID) {
        tbMemoFolder = new TBMemoFolder(pDataDir, pTagesberichtID);
        elementMemoListe = pParent;
        if (pParent != null) {
            NodeList nodelist = pParent.getChildNodes();
            if (nodelist != null) {
                for (int iaz = 0; iaz < nodelist.getLength(); iaz++) {
                    // Text and comment nodes are skipped.
                    if (!(nodelist.item(iaz) instanceof Element))
                        continue;
                    Element e = (Element) nodelist.item(iaz);
                    String sNodename = e.getTagName();
                    if (sNodename.equalsIgnoreCase("SprachMemo")) {
                        AddElementTBMemo(e, -1);
                        // A memo without its file was removed from this live list: the next one is now at iaz.
                        if (e.getParentNode() == null) iaz--;
                    }
                }
            }
        }
    }

    public TBMemoFolder getTBMemoFolder() {
        return tbMemoFolder;
    }


    // Liefert nur ein bereits vorhandenes Item zurueck, sonst null
    public TBMemoItem AddElementTBMemo(Element pElement, int pSortNr) {
        TBMemoItem item = null;
        if (pElement != null) {
            String sNam = "";
            String sID;
            sID = XmlDomHelper.getAttributeValue(pElement, "id");
            // For a duplicate id the existing item is returned, and the second element stays in
            // the XML without an item of its own.
            if (ITEM_MAP.containsKey(sID)) {
                item = ITEM_MAP.get(sID);
            }
            if (item == null) {
                // Wenn das Item nicht vorhanden ist, muss es zur Liste hinzugefuegt
                // werden.
                TBMemoItem newItem = new TBMemoItem(pElement, tbMemoFolder);
                // The file name is looked up in the folder list by the id attribute. An id without
                // a registered file name therefore gives "", which counts as missing just like a
                // deleted file.
                sNam = newItem.getFullFilename();
                File outputFile = new File(sNam);
                if (!outputFile.exists()) {
                    // Removes the SprachMemo element from its parent, which the constructor
                    // detects through getParentNode.
                    newItem.delete();
                } else {
                    addTBMemoItem(newItem, pSortNr);
                }
            }
        }
        return item;
    }

    public int indexOf(TBMemoItem pItem) {
        return ITEMS.indexOf(pItem);
    }

    private void addTBMemoItem(TBMemoItem item, int pSortNr) {
        if (item != null) {
            // A negative or too-large sort number appends the item. A duplicate id replaces the
            // earlier mapping in ITEM_MAP, while ITEMS keeps both entries.
            if ((pSortNr >= 0) && (pSortNr < ITEMS.size())) {
                ITEMS.add(pSortNr, item);
            } else {
                ITEMS.add(item);
            }
            ITEM_MAP.put(item.getId(), item);
        }
    }

    public void DeleteAll() {
        TBMemoItem item;

        // Walks backwards because each deletion removes the entry from ITEMS.
        for (int iaz = ITEMS.size() -1; iaz >= 0; iaz--) {
            item = ITEMS.get(iaz);
            DeleteTBMemoItem(item);
        }
    }

    public void DeleteTBMemoItem(TBMemoItem pItem) {
        if (pItem != null) {
            String sID = pItem.getId();
            ITEMS.remove(pItem);
            ITEM_MAP.remove(sID);
            // The id is read before the element is detached, and the folder then deletes the audio
            // file by that id.
            pItem.delete();
            tbMemoFolder.deleteMemo(sID);
        }
    }

    public void setElementMemoListe(Element pElementMemoListe) {
        elementMemoListe = pElementMemoListe;
    }

    public TBMemoItem addNewMemo(int pSortNr) {
        TBMemoItem item = null;
        if (tbMemoFolder != null) {
            // getNewFilename gives the next free number without reserving it; the folder's
            // addNewMemo below reserves it and returns that number, or 0.
            String sFullFilename = tbMemoFolder.getPath() + "/" + tbMemoFolder.getNewFilename();
            if (sFullFilename != null) {
                // Without a list element nothing is created and null is returned.
                if ((sFullFilename.length() > 0) && (elementMemoListe != null)) {
                    int iID = tbMemoFolder.addNewMemo(sFullFilename);
                    if (iID > 0) {
                        Element neuTagElement = XmlDomHelper.addChildElement(elementMemoListe, "SprachMemo", pSortNr);
                        if (neuTagElement != null) {
                            item = new TBMemoItem(neuTagElement, tbMemoFolder);

                            // The audio file itself is not created here. Until a file exists under
                            // item.getFullFilename(), reloading would drop this memo, because the
                            // folder scan only lists existing files.
                            item.setGuid(UUID.randomUUID().toString());
                            item.setId(NumericHelper.IntToString(iID));
                            item.setName(tbMemoFolder.getName(iID));
                            item.setSortNr(pSortNr);
                            item.setText("");
                            addTBMemoItem(item, pSortNr);
                            // Nachfolgende Eintraege neu nummerieren
                            pSortNr++;
                            // Renumbers the items behind the new one to their list index.
                            // Inserting at 1 into three items sets the old items, now at 2 and 3,
                            // to SortNr 2 and 3. With pSortNr -1 the item is appended, and the
                            // loop renumbers every item from 0.
                            for (; pSortNr < ITEMS.size(); pSortNr++) {
                                ITEMS.get(pSortNr).setSortNr(pSortNr);
                            }
                        }
                    }
                }
            }
        }
        return item;
    }

    public static void CopyMemoListe(TBMemoListe pMemoListeQuelle,
                                        TBMemoListe pMemoListeZiel) {
        if (pMemoListeQuelle != null) {
            if (pMemoListeZiel != null) {
                String sNam1;
                String sNam2;
                // Source memos are appended after the target's existing items, numbered on from
                // the target's current size.
                int iSortNr = pMemoListeZiel.ITEMS.size();
                for (int iaz = 0; iaz < pMemoListeQuelle.ITEMS.size(); iaz++) {
                    TBMemoItem quellItem =
                        pMemoListeQuelle.ITEMS.get(iaz);
                    if (quellItem != null) {
                        TBMemoItem zielItem =
                            pMemoListeZiel.addNewMemo(iSortNr);
                        // A null result, for example when the target has no list element, skips
                        // that memo.
                        if (zielItem == null)
                            continue;
                        zielItem.setText(quellItem.getText());
                        zielItem.setSortNr(iSortNr);
                        iSortNr++;

                        try {
                            sNam1 = quellItem.getFullFilename();
                            sNam2 = zielItem.getFullFilename();

                            // Kopieren der Dateien
                            FileHelper.copyFile(sNam1, sNam2);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy removes the new target memo again, including its XML
                            // element and its folder entry.
                            pMemoListeZiel.DeleteTBMemoItem(zielItem);
                        }
                    }
                }
            }
        }
    }



    /**
     * A ListeItem representing a piece of content.
     */
    public static class TBMemoItem {

        private Element elementMemo;
        private TBMemoFolder tbMemoFolder;

        public TBMemoItem(Element pElementMemo, TBMemoFolder pTBMemoFolder) {
            elementMemo = pElementMemo;
            tbMemoFolder = pTBMemoFolder;
        }

        public void delete() {
            if (elementMemo != null) {
                elementMemo.getParentNode().removeChild(elementMemo);
            }
        }

        public String getId() {
            return XmlDomHelper.getAttributeValue(elementMemo, "id");
        }

        public void setId(String pId) {
            elementMemo.setAttribute("id", pId);
        }

        public String getGuid() {
            return XmlDomHelper.getAttributeValue(elementMemo, "guid");
        }

        public void setGuid(String pGuid) {
            elementMemo.setAttribute("guid", pGuid);
        }

        /**
         * Values are read from child elements of the SprachMemo element, with "" passed as the
         * default.
         */
        public String getName() { return XmlDomHelper.getChildElementValueAsText(elementMemo, "Name", "");  }

        public void setName(String pName) {XmlDomHelper.setChildElementTexValue(elementMemo, "Name", pName); };

        /**
         * Gets the text of this memo.
         */
        public String getText() {
            return XmlDomHelper.getChildElementValueAsText(elementMemo, "Text", "");
        }

        /**
         * Sets the text of this memo.
         */
        public void setText(String pText) {
            XmlDomHelper.setChildElementTexValue(elementMemo, "Text", pText);
        }

        /**
         * gets the text, if no text is set the name will be return
         */
        public String getDisplayText() {
            String sText = getText();
            if (sText.length() == 0) {
                sText =  getName();
            }
            return sText;
        }

        /**
         * Gets the SortNr of this memo.
         */
        public int getSortNr() {
            return XmlDomHelper.getChildElementValueAsInt(elementMemo, "SortNr", 0);
        }

        /**
         * Setzt die SortNr.
         */
        public void setSortNr(int pSortNr) {
            XmlDomHelper.setChildElementIntValue(elementMemo, "SortNr", pSortNr);
        }

        public String getFullFilename() {
            String sRet = "";
            if (tbMemoFolder != null) {
                // Resolves through the folder list by id. The result is "" when the id has no
                // registered file name or when no folder was given.
                sRet = tbMemoFolder.getFullFilename(getId());
            }
            return sRet;
        }
    }

}
