/*
 * Reads a construction project's data from XML files into list objects. The project list file
 * projekte.xml is kept as a cached DOM document that is loaded lazily and can be written back. A
 * per-project Projekt.xml fills a single project item. Projektbeteiligte.xml, Bauzeitenplaene.xml
 * and a per-plan Vorgaenge.xml are streamed with SAX. Each parse method clears its target list,
 * creates an XmlProjektDatenHandler in one ParseMode, hands it that list and lets the reader fill
 * it. Load and parse methods do nothing while their directory field is null or empty.
 */
package de.dorraren.btb;

import android.util.Log;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.XmlDomHelper;
import de.dorraren.btb.helper.XmlSaxHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlProjektDaten
{
    /**
     * Selects the one kind of record a handler collects in a pass. Undefined matches no branch in
     * startElement or endElement, so a handler in that mode collects nothing.
     */
    public enum ParseMode
    {
        Undefined,
        ListProjektBeteiligte, ListAusfuehrendeFirmen, ListAuftraege, ListBauzeitenPlaene, ListBzpVorgaenge
    };

    /**
     * Base folder of one project. The SAX parse methods resolve the Projektbeteiligte and
     * Bauzeitenplaene subfolders below it.
     */
    private String projektDirectory;
    public String getProjektDirectory() { return projektDirectory; }
    public void setProjektDirectory(String projektDirectory)
    {
        this.projektDirectory = projektDirectory;
    }

    /**
     * Folder holding projekte.xml and one Projekt_<id> subfolder per project, used by
     * loadDocument, saveDocument and updateProjektProperties.
     */
    private String projektListDirectory;
    public String getProjektListDirectory() { return projektListDirectory; }
    public void setProjektListDirectory(String projektListDirectory) {
        this.projektListDirectory = projektListDirectory;
    }

    /**
     * Cached DOM of projekte.xml. It is null until getListAvaProjekte triggers loadDocument, and
     * it stays null if that load fails.
     */
    private org.w3c.dom.Document xmlDocProjektListe;

    /**
     * SAX handler that fills exactly one target list, chosen by parseMode. The matching setter
     * must be called before parsing, because every list field starts null and the handler calls
     * CreateNewItem or AddItem on it once a record is found.
     */
    public class XmlProjektDatenHandler extends DefaultHandler
    {
        private ParseMode parseMode;
        /**
         * True from the start tag of a recognized record to its end tag. It gates text collection
         * in characters and field assignment in endElement.
         */
        private boolean bReadElement;

        /**
         * Stack of the qNames of the currently open elements, root first. startElement pushes and
         * endElement pops. Inside <ListeAuftraege><ListeFirmen><Firma> it ends with
         * ListeAuftraege, ListeFirmen, Firma.
         */
        private List<String> listXmlPath;

        /**
         * Text of the most recently opened element. It is reset at every start tag, so at the end
         * tag of a leaf field it holds that field's whole text.
         */
        private String tempVal;

        private AvaProjektBeteiligteListe listAvaProjektBeteiligte;
        /**
         * Record under construction for the participants mode. It is committed to its list when
         * its Adresse element closes. The other temp fields below work the same way for their
         * modes.
         */
        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem tempAvaProjektBeteiligter;

        private AvaFirmenListe listAvaAusfuehrendeFirmen;
        private AvaFirmenListe.AvaFirmaItem tempAvaFirma;

        private AvaAuftragListe listAvaAuftraege;
        private AvaAuftragListe.AvaAuftragItem tempAvaAuftrag;

        private AvaBZPListe listAvaBauzeitenPlaene;
        private AvaBZPListe.AvaBZPItem tempAvaBZPItem;

        private AvaBZPVorgangListe listAvaBzpVorgaenge;
        private AvaBZPVorgangListe.AvaBZPVorgangItem tempAvaBZPVorgangItem;

        public AvaFirmenListe getAvaAusfuehrendeFirmen() { return listAvaAusfuehrendeFirmen; }
        public void setAvaAusfuehrendeFirmen(AvaFirmenListe value) { listAvaAusfuehrendeFirmen = value; }

        public AvaAuftragListe getAvaAuftraege() { return listAvaAuftraege; }
        public void setAvaAuftraege(AvaAuftragListe value) { listAvaAuftraege = value;}

        public AvaBZPListe getAvaBZPListe() { return listAvaBauzeitenPlaene; }
        public void setAvaBZPListe(AvaBZPListe value) { listAvaBauzeitenPlaene = value; }

        public AvaBZPVorgangListe getAvaBZPVorgangListe() { return listAvaBzpVorgaenge; }
        public void setAvaBZPVorgangListe(AvaBZPVorgangListe value) { listAvaBzpVorgaenge = value; }

        public void setAvaProjektBeteiligteListe(AvaProjektBeteiligteListe value) {
            listAvaProjektBeteiligte = value;
        }

        /**
         * Every list starts null and no record is open. Only the list matching parseMode needs to
         * be set.
         */
        public XmlProjektDatenHandler(ParseMode parseMode)
        {
            this.parseMode = parseMode;
            listXmlPath = new ArrayList<>();
            listAvaProjektBeteiligte = null;
            listAvaAusfuehrendeFirmen = null;
            listAvaAuftraege = null;
            listAvaBauzeitenPlaene = null;
            listAvaBzpVorgaenge = null;
            bReadElement = false;
        }

        @Override
        public void startDocument()
        {
            // Clears the flag so a reused handler does not start inside a record left open by an
            // earlier document.
            bReadElement = false;
        }

        /**
         * Pushes the element name, then checks it against its parent (and for some elements the
         * grandparent) to decide whether it starts a record in the current mode. Only element
         * names are compared, case-insensitively.
         */
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
        {
            String parentElement = "";
            String grandParentElement = "";

            // Reset for every element, including fields, so text from a previous sibling never
            // leaks into the next one.
            tempVal = "";
            listXmlPath.add(qName);

            // Firma is used by two modes. Under ListeAuftraege/ListeFirmen it starts a firm
            // record. Directly inside an Auftrag it is only a reference to a firm.
            if (qName.equalsIgnoreCase("firma")) {
                // pos is the index of the element just pushed, so pos-1 is its parent and pos-2
                // its grandparent. The guards keep the empty-string defaults near the root, and
                // those match no name.
                int pos = listXmlPath.size()-1;

                if (pos>0)
                    parentElement = listXmlPath.get(pos - 1);

                if (pos>1)
                    grandParentElement = listXmlPath.get(pos - 2);

                if (parseMode == ParseMode.ListAusfuehrendeFirmen)
                {
                    if (grandParentElement.equalsIgnoreCase("listeauftraege") && parentElement.equalsIgnoreCase("listefirmen"))
                    {
                        bReadElement = true;
                        tempAvaFirma = listAvaAusfuehrendeFirmen.CreateNewItem();
                        tempAvaFirma.setId(XmlSaxHelper.getAttributeValue(attributes, "id"));
                    }
                }
                else if (parseMode == ParseMode.ListAuftraege)
                {
                    // Copies only the refid attribute onto the open order. bReadElement is left as
                    // it is, so the order stays open and its later fields are still read.
                    if (bReadElement && grandParentElement.equalsIgnoreCase("listeauftraege") && parentElement.equalsIgnoreCase("auftrag"))
                    {
                        tempAvaAuftrag.setRefidFirma( XmlSaxHelper.getAttributeValue(attributes, "refid"));
                    }
                }

            } else if (qName.equalsIgnoreCase("auftrag"))
            {
                int pos = listXmlPath.size()-1;

                if (pos>0)
                    parentElement = listXmlPath.get(pos - 1);

                if (parseMode == ParseMode.ListAuftraege)
                {
                    // Only direct children of ListeAuftraege start an order. An Auftrag element
                    // found anywhere else is ignored.
                    if (parentElement.equalsIgnoreCase("listeauftraege"))
                    {
                        bReadElement = true;
                        tempAvaAuftrag = listAvaAuftraege.CreateNewItem();
                        tempAvaAuftrag.setId( XmlSaxHelper.getAttributeValue(attributes, "id"));
                    }
                }
            } else if (qName.equalsIgnoreCase("bauzeitenplan"))
            {
                int pos = listXmlPath.size()-1;
                if (pos>0)
                    parentElement = listXmlPath.get(pos - 1);

                // Only a Bauzeitenplan directly under Bauzeitenplaene starts a plan record.
                if (parseMode == ParseMode.ListBauzeitenPlaene)
                {
                    if (parentElement.equalsIgnoreCase("bauzeitenplaene"))
                    {
                        bReadElement = true;
                        tempAvaBZPItem = listAvaBauzeitenPlaene.CreateNewItem();

                        tempAvaBZPItem.setId( XmlSaxHelper.getAttributeValue(attributes, "id"));

                    }
                }
            } else if (qName.equalsIgnoreCase("vorgang"))
            {
                int pos = listXmlPath.size()-1;
                if (pos>0)
                    parentElement = listXmlPath.get(pos - 1);

                if (parseMode == ParseMode.ListBzpVorgaenge)
                {
                    // A Vorgang directly inside a Phase or a RootPhase starts a record. Each item
                    // is stamped with the plan id held by the list, the same id
                    // parseAvaBZPVorgaenge uses to build the file path.
                    if (parentElement.equalsIgnoreCase("phase") || parentElement.equalsIgnoreCase("rootphase"))
                    {
                        bReadElement = true;
                        tempAvaBZPVorgangItem = listAvaBzpVorgaenge.CreateNewItem();
                        tempAvaBZPVorgangItem.setId( XmlSaxHelper.getAttributeValue(attributes, "id"));
                        tempAvaBZPVorgangItem.setBzpId(listAvaBzpVorgaenge.getBZPId());
                    }
                }
            } else if (qName.equalsIgnoreCase("adresse"))
            {
                // Despite its name, grandParentElement here holds the element three levels up. For
                // a path ending in Projektbeteiligte, X, Bauherr, Adresse (X being any one
                // element) it is "Projektbeteiligte", and the direct parent Bauherr gives the
                // role.
                int pos = listXmlPath.size()-1;
                if (pos>2)
                    grandParentElement = listXmlPath.get(pos - 3);

                if (parseMode == ParseMode.ListProjektBeteiligte)
                {
                    if (grandParentElement.equalsIgnoreCase("projektbeteiligte"))
                    {
                        if (pos>0)
                            parentElement = listXmlPath.get(pos - 1);

                        // The role comes from the Adresse element's parent name. Any parent name
                        // not listed in getTypProjektBeteiligter yields Undef, and then no record
                        // is opened.
                        AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp typ = this.getTypProjektBeteiligter(parentElement);
                        if (typ != AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Undef)
                        {
                            bReadElement = true;
                            // The item is built directly rather than through a list factory,
                            // always as ItemArt.Beteiligter, with the id attribute passed to the
                            // constructor.
                            tempAvaProjektBeteiligter = new AvaProjektBeteiligteListe.AvaProjektBeteiligterItem(AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemArt.Beteiligter, typ, XmlSaxHelper.getAttributeValue(attributes, "id"));
                        }
                    }
                }
            }
        }

        /**
         * Maps an element name, ignoring case, to a participant role. Any other name, including an
         * empty string, gives Undef.
         */
        private AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp getTypProjektBeteiligter(String elementName)
        {
            AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Undef;

            if (elementName.equalsIgnoreCase("Bauherr"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Bauherr;
            else if (elementName.equalsIgnoreCase("Bauleiter"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Bauleiter;
            else if (elementName.equalsIgnoreCase("Architekt"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Architekt;
            else if (elementName.equalsIgnoreCase("Fachplaner"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Fachplaner;
            else if (elementName.equalsIgnoreCase("Behoerde"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Behoerde;
            else if (elementName.equalsIgnoreCase("Nachbar"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Nachbar;
            else if (elementName.equalsIgnoreCase("Sonstiger"))
                typ = AvaProjektBeteiligteListe.AvaProjektBeteiligterItem.ItemTyp.Sonstiger;

            return typ;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Text is only gathered while a record is open. A parser may deliver one element's
            // text in several chunks, which is why chunks are appended rather than assigned.
            if (bReadElement)
                tempVal = tempVal + new String(ch, start, length);
        }

        /**
         * While a record is open, the closing element either ends the record, which adds it to the
         * list and clears the flag, or, if its parent is the record element, is a field whose text
         * is in tempVal. Deeper descendants are ignored.
         */
        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {
            String parentElement = "";

            // The closing element is still on the stack here, so pos is its own index and pos-1
            // its parent. It is popped only at the very end.
            int pos = listXmlPath.size()-1;
            if (bReadElement)
            {
                if (pos>0)
                    parentElement = listXmlPath.get(pos - 1);

                if (parseMode == ParseMode.ListAusfuehrendeFirmen)
                {
                    // When the record itself closes, the field test below compares against the
                    // record's own parent (for example ListeFirmen), so no field is set by
                    // mistake.
                    if (qName.equalsIgnoreCase("firma"))
                    {
                        listAvaAusfuehrendeFirmen.AddItem(tempAvaFirma);
                        bReadElement = false;
                    }

                    // Only direct children of Firma are treated as fields. Unknown child names are
                    // skipped silently.
                    if (parentElement.equalsIgnoreCase("firma"))
                    {
                        if (qName.equalsIgnoreCase("email"))
                        {
                            tempAvaFirma.setEmail(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("handy"))
                        {
                            tempAvaFirma.setHandy(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("kurzbez"))
                        {
                            tempAvaFirma.setKurzBez(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("sparte"))
                        {
                            tempAvaFirma.setSparte(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("telefax"))
                        {
                            tempAvaFirma.setTelefax(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("telefon"))
                        {
                            tempAvaFirma.setTelefon(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("website"))
                        {
                            tempAvaFirma.setWebsite(tempVal);
                        }
                    }
                }
                else if (parseMode == ParseMode.ListAuftraege)
                {
                    // Closing the order commits it even when it has no Nummer or Bezeichnung.
                    if (qName.equalsIgnoreCase("auftrag"))
                    {
                        listAvaAuftraege.AddItem(tempAvaAuftrag);
                        bReadElement = false;
                    }

                    if (parentElement.equalsIgnoreCase("auftrag"))
                    {
                        if (qName.equalsIgnoreCase("nummer"))
                        {
                            tempAvaAuftrag.setNummer(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("bezeichnung"))
                        {
                            tempAvaAuftrag.setBezeichnung(tempVal);
                        }
                    }
                }
                else if (parseMode == ParseMode.ListBauzeitenPlaene)
                {
                    if (qName.equalsIgnoreCase("bauzeitenplan"))
                    {
                        listAvaBauzeitenPlaene.AddItem(tempAvaBZPItem);
                        bReadElement = false;
                    }

                    // Plan fields are read only from direct children of Bauzeitenplan.
                    if (parentElement.equalsIgnoreCase("bauzeitenplan"))
                    {
                        if (qName.equalsIgnoreCase("nummer"))
                        {
                            tempAvaBZPItem.setNummer(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("bezeichnung"))
                        {
                            tempAvaBZPItem.setBezeichnung(tempVal);
                        }
                    }
                }
                else if (parseMode == ParseMode.ListBzpVorgaenge)
                {
                    if (qName.equalsIgnoreCase("vorgang"))
                    {
                        listAvaBzpVorgaenge.AddItem(tempAvaBZPVorgangItem);
                        bReadElement = false;
                    }

                    if (parentElement.equalsIgnoreCase("vorgang"))
                    {
                        if (qName.equalsIgnoreCase("bezeichnung") || qName.equalsIgnoreCase("Bezeichnung"))
                        {
                            tempAvaBZPVorgangItem.setBezeichnung(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("auftragid"))
                        {
                            tempAvaBZPVorgangItem.setAuftragId(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("status"))
                        {
                            // Parses the text as int and narrows it to short, so "70000" becomes
                            // 4464. Non-numeric or empty text throws NumberFormatException. It
                            // escapes the SAX parse into the caller's catch, which ends the pass
                            // and keeps the items already added.
                            tempAvaBZPVorgangItem.setStatus((short) Integer.parseInt(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("sollstart"))
                        {
                            // All date fields go through DateHelper.DateFromXml, and a failure
                            // there also ends the whole pass the same way as a bad status.
                            tempAvaBZPVorgangItem.setDateSollStart(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("sollende"))
                        {
                            tempAvaBZPVorgangItem.setDateSollEnde(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("iststart"))
                        {
                            tempAvaBZPVorgangItem.setDateIstStart(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("istende"))
                        {
                            tempAvaBZPVorgangItem.setDateIstEnde(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("prognosestart"))
                        {
                            tempAvaBZPVorgangItem.setDatePrognoseStart(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("prognoseende"))
                        {
                            tempAvaBZPVorgangItem.setDatePrognoseEnde(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("IstErledigtDatum"))
                        {
                            tempAvaBZPVorgangItem.setDateIstErledigt(DateHelper.DateFromXml(tempVal));
                        }
                        else if (qName.equalsIgnoreCase("IstErledigtProzent"))
                        {
                            // Parses the percentage as a double, so "37.5" gives 37.5. Bad text
                            // ends the pass like a bad status.
                            tempAvaBZPVorgangItem.setProzentIstErledigt(Double.parseDouble(tempVal));
                        }
                    }
                }
                else if (parseMode == ParseMode.ListProjektBeteiligte)
                {
                    // The participant is committed when its Adresse closes. Its fields are read
                    // only from direct children of Adresse.
                    if (qName.equalsIgnoreCase("adresse"))
                    {
                        listAvaProjektBeteiligte.addItem(tempAvaProjektBeteiligter);
                        bReadElement = false;
                    }

                    if (parentElement.equalsIgnoreCase("adresse"))
                    {
                        if (qName.equalsIgnoreCase("email"))
                        {
                            tempAvaProjektBeteiligter.setEmail(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("handy"))
                        {
                            tempAvaProjektBeteiligter.setHandy(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("kurzbez"))
                        {
                            tempAvaProjektBeteiligter.setKurzbez(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("sparte"))
                        {
                            tempAvaProjektBeteiligter.setSparte(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("telefax"))
                        {
                            tempAvaProjektBeteiligter.setTelefax(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("telefon"))
                        {
                            tempAvaProjektBeteiligter.setTelefon(tempVal);
                        }
                        else if (qName.equalsIgnoreCase("website"))
                        {
                            tempAvaProjektBeteiligter.setWebsite(tempVal);
                        }
                    }
                }
            }

            // The pop comes last so the parent lookups above still see the closing element. The
            // guard avoids removing from an empty stack.
            if (pos >= 0)
                listXmlPath.remove(pos);
        }
    }

    /**
     * Fills the given project list from projekte.xml. The list is cleared first, the document is
     * loaded on first use, and each direct child element of the root named AvaProjekt (any case)
     * is passed to addElementAvaProjekt with -1. The root element itself is also handed to the
     * list.
     */
    public void getListAvaProjekte(AvaProjektListe listAvaProjekte)
    {
        if (listAvaProjekte != null)
        {
            // Cleared before loading, so a failed load leaves the list empty rather than stale.
            listAvaProjekte.ITEMS.clear();
            listAvaProjekte.ITEM_MAP.clear();

            // Loads only when no document is cached. Later calls reuse the cached DOM, including
            // one built in memory because the file was missing.
            if (this.xmlDocProjektListe == null)
                loadDocument();

            if (xmlDocProjektListe != null)
            {
                Element docElement = this.xmlDocProjektListe.getDocumentElement();
                listAvaProjekte.setElementProjektListe(docElement);

                NodeList nl = docElement.getChildNodes();
                org.w3c.dom.Element el;
                if (nl != null) {

                    for (int i = 0; i < nl.getLength(); i++) {
                        // Skips whitespace text, comments and other non-element children of the
                        // root.
                        if (!(nl.item(i) instanceof org.w3c.dom.Element))
                            continue;
                        el = (org.w3c.dom.Element) nl.item(i);

                        if (el.getTagName().equalsIgnoreCase("AvaProjekt"))
                            listAvaProjekte.addElementAvaProjekt(el, -1);
                        }
                    }
                }
            }
        }

    /**
     * Writes the cached document back to projekte.xml. The list's contents are not read here; it
     * is only tested for null. Nothing is written if the document was never loaded.
     */
    public void setListAvaProjekte(AvaProjektListe listAvaProjekte)
    {
        if (listAvaProjekte != null)
        {
            if (xmlDocProjektListe != null)
                saveDocument();
        }
    }

    /**
     * Reads <list dir>/Projekt_<id>/Projekt.xml and copies the number, name and address fields
     * into the item. With list dir "/p" and id "7" the file is /p/Projekt_7/Projekt.xml.
     */
    public void updateProjektProperties(AvaProjektListe.AvaProjektItem aProjekt)
    {
        if (aProjekt != null)
        {
            String projektId = aProjekt.getId();
            String dirName = this.projektListDirectory + "/Projekt_" + projektId;
            String projektFile = dirName + "/" + "Projekt.xml";

            DocumentBuilderFactory domFactory = DocumentBuilderFactory
                    .newInstance();
            try {
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                Document doc;

                File file = new File(projektFile);
                // A missing or unreadable file leaves the item unchanged, with no error logged.
                if (file.exists() && file.canRead()) {
                    doc = builder.parse(file);

                    if (doc != null) {
                        Element elementProjekt = doc.getDocumentElement();

                        aProjekt.setNummer(XmlDomHelper.getChildElementValueAsText(elementProjekt,"Nummer", ""));
                        aProjekt.setBezeichnung(XmlDomHelper.getChildElementValueAsText(elementProjekt,"Bezeichnung", ""));

                        // Adresse is optional. Without it only Nummer and Bezeichnung are updated.
                        // KFZStaat is read with "D" as the third argument, where the other fields
                        // pass an empty string.
                        Element elementAddress = XmlDomHelper.getChildElement(elementProjekt,"Adresse", false,-1);

                        if (elementAddress != null)
                        {
                            aProjekt.setAdrresseKFZStaat(XmlDomHelper.getChildElementValueAsText(elementAddress,"KFZStaat", "D"));
                            aProjekt.setAdrressePLZ(XmlDomHelper.getChildElementValueAsText(elementAddress,"PLZ", ""));
                            aProjekt.setAdrresseOrt(XmlDomHelper.getChildElementValueAsText(elementAddress,"Ort", ""));
                        }
                    }
                }
            } catch (Exception e) {
                // Any parser, IO or helper error is only logged. Fields set before the failure
                // keep their new values.
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Parses projekte.xml if it exists and is readable. Otherwise it builds an in-memory document
     * with an empty AvaProjektListe root, which reaches disk only through saveDocument.
     */
    private void loadDocument()
    {
        // Reset first so a failed load leaves null instead of an earlier document.
        this.xmlDocProjektListe = null;

        if (this.projektListDirectory != null && this.projektListDirectory.length()>0) {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory
                    .newInstance();
            try {
                DocumentBuilder builder = domFactory.newDocumentBuilder();

                File file = new File(this.projektListDirectory + "/" + "projekte.xml");
                if (file.exists() && file.canRead()) {
                    xmlDocProjektListe = builder.parse(file);
                } else {
                    xmlDocProjektListe = builder.newDocument();

                    Element elementRoot = xmlDocProjektListe.createElement("AvaProjektListe");
                    xmlDocProjektListe.appendChild(elementRoot);
                }

            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Serializes the cached document with a Transformer created without a stylesheet, replacing
     * projekte.xml in the list directory. Configuration and transform errors are printed, not
     * rethrown, so the caller cannot tell whether the write succeeded.
     */
    public void saveDocument()
    {
        if (this.xmlDocProjektListe != null)
        {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                StreamResult result = new StreamResult(new File(projektListDirectory + "/" + "projekte.xml"));
                DOMSource source = new DOMSource(xmlDocProjektListe);
                transformer.transform(source, result);
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerFactoryConfigurationError e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads orders from Projektbeteiligte.xml in one SAX pass. It then reads the executing firms
     * into a fresh AvaFirmenListe in a second pass over the same file and attaches them to the
     * orders. The list must not be null, since it is cleared before any check.
     */
    public void parseAVAAuftraege(AvaAuftragListe listAvaAuftraege)
    {
        listAvaAuftraege.ITEMS.clear();
        listAvaAuftraege.ITEM_MAP.clear();

        if (projektDirectory != null && projektDirectory.length() > 0)
        {
            File file;
            String filename = projektDirectory + "/" + "Projektbeteiligte" + "/" + "Projektbeteiligte.xml";

            file = new File(filename);
            // A missing file leaves the order list empty, and then no firms are read either.
            if (file.exists())
            {
                try (FileInputStream fis = new FileInputStream(file))
                {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    XmlProjektDatenHandler parseHandler = new XmlProjektDatenHandler(ParseMode.ListAuftraege);
                    parseHandler.setAvaAuftraege(listAvaAuftraege);
                    xr.setContentHandler(parseHandler);

                    InputSource inputStream = new InputSource(fis);
                    xr.parse(inputStream);

                    // lese auch die ausführenden Firmen
                    AvaFirmenListe listAvaFirmen = new AvaFirmenListe(projektDirectory);
                    // Runs only if the order pass did not throw. A failed order pass skips both
                    // the firm reading and AttachFirmen.
                    this.parseAVAAusfuehrendeFirmen(listAvaFirmen);

                    listAvaAuftraege.AttachFirmen(listAvaFirmen);
                }
                catch (Exception e)
                {
                    // The exception message is dropped, and orders added before the failure stay
                    // in the list.
                    Log.d("XML", "XmlProjektDatenHandler: parse() failed");
                }
            }
        }

    }

    /**
     * Reads the firms listed under ListeAuftraege/ListeFirmen in Projektbeteiligte.xml into the
     * given list, after clearing it.
     */
    public void parseAVAAusfuehrendeFirmen(AvaFirmenListe listAvaFirmen)
    {
        listAvaFirmen.ITEMS.clear();
        listAvaFirmen.ITEM_MAP.clear();

        if (projektDirectory != null && projektDirectory.length() > 0) {
            File file;
            String filename = projektDirectory + "/" + "Projektbeteiligte" + "/" + "Projektbeteiligte.xml";

            file = new File(filename);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    XmlProjektDatenHandler parseHandler = new XmlProjektDatenHandler(ParseMode.ListAusfuehrendeFirmen);
                    parseHandler.setAvaAusfuehrendeFirmen(listAvaFirmen);
                    xr.setContentHandler(parseHandler);

                    InputSource inputStream = new InputSource(fis);
                    xr.parse(inputStream);
                } catch (Exception e) {
                    Log.d("XML", "XmlProjektDatenHandler: parse() failed");
                }
            }
        }
    }

    /**
     * Reads the construction-time plans from Bauzeitenplaene/Bauzeitenplaene.xml below the project
     * folder, after clearing the list.
     */
    public void parseAvaBZP(AvaBZPListe listAvaBzp)
    {
        listAvaBzp.ITEMS.clear();
        listAvaBzp.ITEM_MAP.clear();

        if (projektDirectory != null && projektDirectory.length() > 0)
        {
            File file;
            String filename = this.projektDirectory + "/" + "Bauzeitenplaene" + "/" + "Bauzeitenplaene.xml";

            file = new File(filename);
            if (file.exists())
            {
                try (FileInputStream fis = new FileInputStream(file))
                {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    XmlProjektDatenHandler parseHandler = new XmlProjektDatenHandler(ParseMode.ListBauzeitenPlaene);
                    parseHandler.setAvaBZPListe(listAvaBzp);
                    xr.setContentHandler(parseHandler);

                    InputSource inputStream = new InputSource(fis);
                    xr.parse(inputStream);
                } catch (Exception e) {
                    Log.d("XML", "XmlProjektDatenHandler: parse() failed");
                }
            }
        }
    }

    /**
     * Reads the tasks of one plan, chosen by the list's getBZPId. With id "3" the file is
     * <project>/Bauzeitenplaene/Bauzeitenplan_3/Vorgaenge.xml. The handler stamps each item with
     * the same id.
     */
    public void parseAvaBZPVorgaenge(AvaBZPVorgangListe listAvaBzpVorgaenge)
    {
        listAvaBzpVorgaenge.ITEMS.clear();
        listAvaBzpVorgaenge.ITEM_MAP.clear();

        if (projektDirectory != null && projektDirectory.length() > 0)
        {
            File file;
            String filename = this.projektDirectory + "/" + "Bauzeitenplaene" + "/" + "Bauzeitenplan_" +
                    listAvaBzpVorgaenge.getBZPId() + "/" + "Vorgaenge.xml";

            file = new File(filename);
            if (file.exists())
            {
                try (FileInputStream fis = new FileInputStream(file))
                {
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        XmlProjektDatenHandler parseHandler = new XmlProjektDatenHandler(ParseMode.ListBzpVorgaenge);
                        parseHandler.setAvaBZPVorgangListe(listAvaBzpVorgaenge);
                        xr.setContentHandler(parseHandler);

                        InputSource inputStream = new InputSource(fis);
                        xr.parse(inputStream);
                }
                catch (Exception e)
                {
                    // A parse failure keeps the tasks read before it, and the error message is not
                    // logged.
                    Log.d("XML", "XmlProjektDatenHandler: parse() failed");
                }
            }
        }
    }

    /**
     * Reads project participants from Projektbeteiligte.xml. With bClear false, the items from
     * this file are added to whatever the list already holds instead of replacing it.
     */
    public void parseAVAProjektBeteiligte(AvaProjektBeteiligteListe listAvaProjektBeteiligte, boolean bClear)
    {
        if (bClear) {
            listAvaProjektBeteiligte.ITEMS.clear();
            listAvaProjektBeteiligte.ITEM_MAP.clear();
        }

        if (projektDirectory != null && projektDirectory.length() > 0)
        {
            File file;
            String filename = this.projektDirectory + "/" + "Projektbeteiligte" + "/" + "Projektbeteiligte.xml";

            file = new File(filename);
            if (file.exists())
            {
                try (FileInputStream fis = new FileInputStream(file))
                {
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        XmlProjektDatenHandler parseHandler = new XmlProjektDatenHandler(ParseMode.ListProjektBeteiligte);
                        parseHandler.setAvaProjektBeteiligteListe(listAvaProjektBeteiligte);
                        xr.setContentHandler(parseHandler);

                        InputSource inputStream = new InputSource(fis);
                        xr.parse(inputStream);

                }
                catch (Exception e)
                {
                    Log.d("XML", "XmlProjektDatenHandler: parse() failed");
                }
            }
        }
    }
}
