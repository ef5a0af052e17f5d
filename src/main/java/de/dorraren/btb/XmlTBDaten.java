/*
 * Loads one daily-report XML file into an in-memory DOM document, and can create a new one or save
 * it back. Reader methods empty a caller-supplied list object and refill it with matching child
 * elements of one container element under the document root. setXmlFileName, getTagesbericht and
 * createTagesbericht set xmlFileName and then load or build xmlDoc, which every other method
 * reads. So a file must be loaded or created before the list methods return anything, and
 * saveDocument writes whatever xmlDoc holds to the current file name.
 */
package de.dorraren.btb;

import android.util.Log;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlTBDaten
{
	/**
	 * Path of the report file; an empty or null name means nothing is loaded or saved.
	 */
	private	String	xmlFileName;
	/**
	 * Parsed or newly built report, shared by all reader methods; null when no file is set, the
	 * file is missing or unreadable, or parsing failed.
	 */
	private Document xmlDoc 		= null;

	public XmlTBDaten()
	{
		// Starting from a null name, setting "" counts as a change, so loadDocument runs once and
		// leaves xmlDoc null.
		this.setXmlFileName("");
	}


    public String getXmlFileName() {
        return xmlFileName;
    }
    /**
     * Reloads only when the name really changes, compared case-insensitively: switching from
     * "a.xml" to "A.XML" keeps the current document. Callers that need a forced reload use
     * getTagesbericht instead.
     */
    public void setXmlFileName(String value) {
        if ((this.xmlFileName == null && value != null) || (this.xmlFileName != null && value == null)
                || !this.xmlFileName.equalsIgnoreCase(value) ) {
            this.xmlFileName = value;
            this.loadDocument();
        }
    }

	public Element getElementTBDetails()
	{
		if (this.xmlDoc != null) {
			return this.xmlDoc.getDocumentElement();
		}
		return null;
	}

	public TBDetails getTBDetails()
	{
		if (this.xmlDoc != null) {
			// A new TBDetails wrapper is built around the root element on each call, so wrappers
			// from different calls share the same DOM.
			return new TBDetails(this.xmlDoc.getDocumentElement());
		}
		return null;
	}

	/**
	 * The same fill pattern is used by the other getList methods. The list is cleared first, so it
	 * ends up empty when no document is loaded. Only the first container with the given tag is
	 * used, and only its direct element children with the expected tag, matched
	 * case-insensitively, become items. Text and whitespace nodes are skipped.
	 */
	public void getListTBVorgaenge(TBVorgangListe listTBVorgaenge)
	{
		if (listTBVorgaenge != null) {
			listTBVorgaenge.ITEMS.clear();
			listTBVorgaenge.ITEM_MAP.clear();
			if (this.xmlDoc != null) {
				List<Node> nodesListeTBVorgaenge = XmlDomHelper.getChildNodesByTagName(this.xmlDoc.getDocumentElement(),
						"ListeTBVorgaenge");
				if (nodesListeTBVorgaenge != null && nodesListeTBVorgaenge.size() > 0) {
					// Only the first matching container counts; any later duplicates are ignored.
					Element elementListeTBVorgaenge = (Element) nodesListeTBVorgaenge.get(0);
					listTBVorgaenge.setElementListeTBVorgaenge(elementListeTBVorgaenge);
					NodeList nodes = elementListeTBVorgaenge.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							// getChildNodes also returns text and comment nodes, such as the
							// indentation between tags, which cannot be cast to Element.
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element elementTBVorgang = (Element) nodes.item(i);
							if (elementTBVorgang.getTagName().equalsIgnoreCase("TBVorgang")) {
								listTBVorgaenge.addElementTBVorgangItem(elementTBVorgang, null, -1);
							}
						}
					}
				}
			}

		}
	}

	public void getListTBMaengel(TBMangelListe listTBMaengel)
	{
		if (listTBMaengel != null) {
			listTBMaengel.ITEMS.clear();
			listTBMaengel.ITEM_MAP.clear();
			if (this.xmlDoc != null) {
				List<Node> nodesListeTBMaengel = XmlDomHelper.getChildNodesByTagName(this.xmlDoc.getDocumentElement(),
						"ListeTBMaengel");
				if (nodesListeTBMaengel != null && nodesListeTBMaengel.size() > 0) {
					Element elementListeTBMaengel = (Element) nodesListeTBMaengel.get(0);
					listTBMaengel.setElementListeTBMaengel(elementListeTBMaengel);
					NodeList nodes = elementListeTBMaengel.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element elementTBMangel = (Element) nodes.item(i);
							if (elementTBMangel.getTagName().equalsIgnoreCase("TBMangel")) {
								listTBMaengel.AddElementTBMangelItem(elementTBMangel, -1);
							}
						}
					}
				}
			}

		}
	}

	public void getListTBOffeneMaengel(TBOffeneMaengelListe listTBOffeneMaengel)
	{
		if (listTBOffeneMaengel != null) {
			listTBOffeneMaengel.ITEMS.clear();
			listTBOffeneMaengel.ITEM_MAP.clear();
			// Unlike the Vorgaenge, Maengel, Vorkommnisse, Teilnehmer, Firmen and Protokolle
			// methods, the container reference is reset here. An absent container therefore leaves
			// the list with no element from an earlier document.
			listTBOffeneMaengel.setElementListeTBOffeneMaengel(null);
			if (this.xmlDoc != null) {
				Element elementTBDetails = this.xmlDoc.getDocumentElement();
				Element elementListeTBOffeneMaengel = XmlDomHelper.getChildElement(
					elementTBDetails, "ListeTBOffeneMaengel", true, -1);
				if (elementListeTBOffeneMaengel != null) {
					listTBOffeneMaengel.setElementListeTBOffeneMaengel(elementListeTBOffeneMaengel);
					NodeList nodes = elementListeTBOffeneMaengel.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element elementTBOffenerMangel = (Element) nodes.item(i);
							if (elementTBOffenerMangel.getTagName().equalsIgnoreCase("TBOffenerMangel")) {
								listTBOffeneMaengel.addElementTBOffenerMangelItem(elementTBOffenerMangel, -1);
							}
						}
					}
				}
			}
		}
	}

	public void getListTBOffeneAnweisungen(TBOffeneAnweisungListe listAnweisungen)
	{
		if (listAnweisungen != null) {
			listAnweisungen.ITEMS.clear();
			listAnweisungen.ITEM_MAP.clear();
			listAnweisungen.setElementListeTBOffeneAnweisungen(null);
			if (this.xmlDoc != null) {
				Element elementTBDetails = this.xmlDoc.getDocumentElement();
				Element elementListeTBOffeneAnweisungen = XmlDomHelper.getChildElement(
					elementTBDetails, "ListeTBOffeneAnweisungen", true, -1);
				if (elementListeTBOffeneAnweisungen != null) {
					listAnweisungen.setElementListeTBOffeneAnweisungen(elementListeTBOffeneAnweisungen);
					NodeList nodes = elementListeTBOffeneAnweisungen.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element elementTBOffeneAnweisung = (Element) nodes.item(i);
							if (elementTBOffeneAnweisung.getTagName().equalsIgnoreCase("TBOffeneAnweisung")) {
								listAnweisungen.addElementTBOffeneAnweisungItem(elementTBOffeneAnweisung, -1);
							}
						}
					}
				}
			}
		}
	}

	public void getListTBVorkommnisse(TBVorkommnisListe listTBVorkommnisse)
	{
		if (listTBVorkommnisse != null) {
			listTBVorkommnisse.ITEMS.clear();
			listTBVorkommnisse.ITEM_MAP.clear();
			if (this.xmlDoc != null) {
				List<Node> nodesListeTBVorkommnisse = XmlDomHelper.getChildNodesByTagName(this.xmlDoc.getDocumentElement(),
						"ListeTBVorkommnisse");
				if (nodesListeTBVorkommnisse != null && nodesListeTBVorkommnisse.size() > 0) {
					Element elementListeTBVorkommnisse = (Element) nodesListeTBVorkommnisse.get(0);
					listTBVorkommnisse.setElementListeTBVorkommnisse(elementListeTBVorkommnisse);
					NodeList nodes = elementListeTBVorkommnisse.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element elementTBVorkommnis = (Element) nodes.item(i);
							if (elementTBVorkommnis.getTagName().equalsIgnoreCase("TBVorkommnis")) {
								listTBVorkommnisse.addElementTBVorkommnisItem(elementTBVorkommnis, -1);
							}
						}
					}
				}
			}
		}
	}

	public void getListTBTeilnehmer(TBTeilnehmerListe liste)
	{
		if (liste != null) {
			liste.ITEMS.clear();
			liste.ITEM_MAP.clear();
			if (this.xmlDoc != null) {
				List<Node> nodesListeTBTeilnehmer = XmlDomHelper.getChildNodesByTagName(this.xmlDoc.getDocumentElement(),
						"ListeTBTeilnehmer");
				if (nodesListeTBTeilnehmer != null && nodesListeTBTeilnehmer.size() > 0) {
					Element elementListeTBTeilnehmer = (Element) nodesListeTBTeilnehmer.get(0);
					liste.setElementListeTBTeilnehmer(elementListeTBTeilnehmer);
					NodeList nodes = elementListeTBTeilnehmer.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element element = (Element) nodes.item(i);
							// The decision is left to the item class's own test rather than a
							// fixed tag name.
							if (TBTeilnehmerListe.TBTeilnehmerItem.isElementTeilnehmer(element) == true ) {
								liste.addElementTBTeilnehmerItem(element, null, -1);
							}
						}
					}
				}
			}
		}
	}

	public void getListTBFirmen(TBFirmenListe listTBFirmen)
	{
		if (listTBFirmen != null) {
			listTBFirmen.ITEMS.clear();
			listTBFirmen.ITEM_MAP.clear();
			if (this.xmlDoc != null) {
				List<Node> nodesListeTBFirmen = XmlDomHelper.getChildNodesByTagName(this.xmlDoc.getDocumentElement(),
						"ListeTBPersonaleinsatz");
				if (nodesListeTBFirmen != null && nodesListeTBFirmen.size() > 0) {
					Element elementListeTBFirmen = (Element) nodesListeTBFirmen.get(0);
					listTBFirmen.setElementListeTBFirmen(elementListeTBFirmen);
					NodeList nodes = elementListeTBFirmen.getChildNodes();
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							if (!(nodes.item(i) instanceof Element))
								continue;
							Element elementTBFirma = (Element) nodes.item(i);
							if (elementTBFirma.getTagName().equalsIgnoreCase("TBFirma")) {
								listTBFirmen.addElementTBFirmaItem(elementTBFirma, null, -1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a two-level list: each TBProtokoll element is added as a top-level item, then each
	 * instruction element that item reports is added with that protocol item passed as its parent.
	 */
	public void getListTBProtokolle(TBProtokollListe listTBProtokolle)
	{
		if (listTBProtokolle != null) {
			listTBProtokolle.ITEMS.clear();
			listTBProtokolle.ITEM_MAP.clear();
			if (this.xmlDoc != null) {
				List<Node> nodesListeTBProtokolle = XmlDomHelper.getChildNodesByTagName(
					this.xmlDoc.getDocumentElement(), "ListeTBProtokolle");
				if (nodesListeTBProtokolle != null && nodesListeTBProtokolle.size() > 0) {
					Element elementListeTBProtokolle = (Element) nodesListeTBProtokolle.get(0);
					listTBProtokolle.setElementListeTBProtokolle(elementListeTBProtokolle);
					// Uses the helper's tag filter instead of scanning getChildNodes by hand, so
					// no Element check is needed before the cast.
					List<Node> nodesTBProtokoll = XmlDomHelper.getChildNodesByTagName(elementListeTBProtokolle, "TBProtokoll");
					if (nodesTBProtokoll != null) {
						for (int i = 0; i < nodesTBProtokoll.size(); i++) {
							TBProtokollListe.TBProtokollItem tbProtokollItem = null;
							Element elementTBProtokoll = (Element) nodesTBProtokoll.get(i);
							tbProtokollItem = listTBProtokolle.addElementTBProtokollItem(elementTBProtokoll, null, -1);
							// Anweisungen des Protokolls ergaenzen
							if (tbProtokollItem != null) {
								List<Element> listElementeAnweisung = tbProtokollItem.getListElementeAnweisungen();
								if (listElementeAnweisung != null) {
									for (int j = 0; j < listElementeAnweisung.size(); j++) {
										listTBProtokolle.addElementTBProtokollItem(
												listElementeAnweisung.get(j), tbProtokollItem, -1);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Assigns the field directly, bypassing setXmlFileName's change check, so the file is always
	 * re-read even when the name is unchanged. Returns the root element, or null if loading
	 * failed.
	 */
	public Element getTagesbericht(String value)
	{
		this.xmlFileName = value;
		this.loadDocument();
		Element r = null;
		if (this.xmlDoc != null) {
			r = this.xmlDoc.getDocumentElement();
		}
		return r;
	}

	/**
	 * Builds a fresh report document, writes it to fileName at once and returns its root element.
	 * The root carries the projektid and tbguid attributes and starts with a title, a date,
	 * undefined start and end times and empty containers. The container names must stay identical
	 * to those the getList methods search for, or newly created reports would yield empty lists.
	 */
	public Element createTagesbericht(String fileName, String projektId, String tbGuid, Date date)
	{
		this.xmlFileName = fileName;
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;
		try {
			dbFactory = DocumentBuilderFactory.newInstance();
			dBuilder = dbFactory.newDocumentBuilder();
			this.xmlDoc = dBuilder.newDocument();

			// add elements to Document
			Element rootElement = xmlDoc.createElement("BTBTagesbericht");
			//append root element to document
			xmlDoc.appendChild(rootElement);
			// set Attribute
			rootElement.setAttribute("projektid", projektId);
			// Both identifiers are stored as attributes on the root, not as child elements.
			rootElement.setAttribute("tbguid", tbGuid);
			// child elements
			XmlDomHelper.setChildElementTexValue(rootElement, "Bezeichnung", "Tagesbericht");
			XmlDomHelper.setChildElementDateValue(rootElement, "Datum", date);
			// Start and end times begin with DateHelper's undefined-time value rather than the
			// report date.
			XmlDomHelper.setChildElementTimeValue(rootElement, "ZeitVon", DateHelper.getTimeUndef());
			XmlDomHelper.setChildElementTimeValue(rootElement, "ZeitBis", DateHelper.getTimeUndef());
			XmlDomHelper.addChildElement(rootElement, "Wetter", -1);
			XmlDomHelper.addChildElement(rootElement, "ListeTBTeilnehmer", -1);
			XmlDomHelper.addChildElement(rootElement, "ListeTBPersonaleinsatz", -1);
			XmlDomHelper.addChildElement(rootElement, "ListeTBVorgaenge", -1);
			XmlDomHelper.addChildElement(rootElement, "ListeTBMaengel", -1);
			XmlDomHelper.addChildElement(rootElement, "ListeTBProtokolle", -1);
			XmlDomHelper.addChildElement(rootElement, "ListeTBVorkommnisse", -1);

		} catch (Exception e) {
			// Errors are only logged, so the method still goes on to save and return whatever
			// xmlDoc holds afterwards.
			Log.e("Error: ", e.getMessage());
		}
		Element r = null;
		if (this.xmlDoc != null) {
			// Saving happens before returning, so the file exists on disk as soon as the caller
			// gets the root element.
			this.saveDocument();
			r = this.xmlDoc.getDocumentElement();
		}
		return r;
	}



	public void loadDocument()
	{
		// Clearing first means a failed or skipped load never leaves the previous file's document
		// in place. List objects filled earlier still reference elements of the old document until
		// they are filled again.
		this.xmlDoc = null;
		if (this.xmlFileName != null && this.xmlFileName.length() > 0) {
			// Bei lesendem Zugriff testen, ob die Datei existiert und gelesen werden kann
			File fileXml = new File(this.xmlFileName);
			// A missing or unreadable file is not treated as an error; xmlDoc simply stays null.
			if (fileXml.exists() == true && fileXml.canRead() == true) {
				DocumentBuilderFactory dbFactory;
				DocumentBuilder dBuilder;
				try {
					dbFactory = DocumentBuilderFactory.newInstance();
					dBuilder = dbFactory.newDocumentBuilder();
					this.xmlDoc = dBuilder.parse(fileXml);
				} catch (Exception e) {
					// String.valueOf turns a null exception message into the text "null" before it
					// is logged.
					Log.e("Error: ", String.valueOf(e.getMessage()));
				}
			}
		}

	}

	/**
	 * Serialises xmlDoc to xmlFileName with a Transformer built without a stylesheet, which copies
	 * the DOM unchanged and overwrites the file. Nothing is written unless both a document and a
	 * non-empty name exist. Failures are printed as stack traces and never reach the caller.
	 */
	public void saveDocument()
	{
		if (this.xmlDoc != null) {
			if (this.xmlFileName != null && this.xmlFileName.length() > 0) {
				try {
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					StreamResult result = new StreamResult(new File(this.xmlFileName));
					DOMSource dSource = new DOMSource(this.xmlDoc);
					transformer.transform(dSource, result);
				} catch (TransformerConfigurationException tce) {
					tce.printStackTrace();
				} catch (TransformerFactoryConfigurationError tfce) {
					tfce.printStackTrace();
				} catch (TransformerException te) {
					te.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the text after the last underscore of a folder name. For example, "site_12" gives
	 * "12" and "a_b_7" gives "7". Without an underscore, with only a leading one ("_12") or with
	 * null or empty input, the result is "". A trailing underscore ("site_") also yields "".
	 */
	public static String getProjektIdFromFolder(String tbFolder)
	{
		String r = "";
		if (tbFolder != null && tbFolder.length() > 0) {
			int posUnderscore = tbFolder.lastIndexOf("_");
			// Requiring a position above 0 ensures that an underscore as the first character does
			// not count as a separator.
			if (posUnderscore > 0) {
				r = tbFolder.substring(posUnderscore+1);
			}

		}
		return r;
	}



}
