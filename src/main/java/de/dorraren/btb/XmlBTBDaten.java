package de.dorraren.btb;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

import de.dorraren.btb.AvaProjektListe.AvaProjektItem;

/***
 * Die Klasse dient zum lesen, erstellen, bearbeiten und schreiben
 * von Projektdaten
 *
 */
public class XmlBTBDaten {
	
	/**
	 * One DOM document is cached per file name. Changing the name discards it and loads the new
	 * file.
	 */
	private String mXmlDocumentFile;
	private Document mXmlDocument = null;
	
	public XmlBTBDaten() {
		// The field is still null here, so this counts as a change. An empty name loads nothing
		// and leaves the document null.
		setXmlFileNameProjekt("");
	}

	/**
	 * Liefert den Namen des Projektfiles zurück, das für die Auswahl eines Projekts
	 * Ausgewählt wurde. 
	 * @return Der Name des Projektfiles
	 */
	public String getXmlFileNameProjekt() {
		return mXmlDocumentFile;
	}
	
	/***
	 * Setzt den Namen des File, das als Quelle für die Projektlisten bzw. weitere
	 * Daten dienen 
	 * @param fileName Name des Projektfile
	 */
	public void setXmlFileNameProjekt(String fileName) {
		// Reloads only when the name changes, compared case-insensitively. Passing the same name
		// again reuses the cached document, including edits that are not yet saved. Null followed
		// by null does not reload.
		if(	(	(this.mXmlDocumentFile == null) && (fileName != null)	) ||
			(	(this.mXmlDocumentFile != null) && (fileName == null)	) ||
			(	(this.mXmlDocumentFile != null) && (this.mXmlDocumentFile.equalsIgnoreCase(fileName) == false)	) ) {

			// Bei geändertem Namen das Dokument neu laden
			this.mXmlDocumentFile = fileName;
			mXmlDocument = loadDocument(fileName);
		}
	}

	/***
	 * Lädt das übergebene Xml Dokument und liefert dieses als Document 
	 * zurück.
	 * @param docFile Der Name des Files
	 * @return Das eingelesene Dokuempnt, damit dann weitergearbeitet werden kann, sonst null
	 */
	private Document loadDocument(String docFile) {
		// A null or empty name, or a missing or unreadable file, yields null.
		if ( (docFile != null) && (docFile.length() > 0) ){
			File fileDocument = new File(docFile);

			if( (fileDocument.exists()) && (fileDocument.canRead()) ) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity-Referenzen nicht auflösen
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db;				
				try {
					db = dbf.newDocumentBuilder();
					return db.parse(fileDocument);
				} catch (Exception ex) {
					// A parse failure returns null as well. The list readers start a new empty
					// document only when the file does not exist, so a damaged file is not
					// overwritten by the next save.
					Log.e("Error: ", String.valueOf(ex.getMessage()));
				}
			}
		}
		return null;
	}
	
	/***
	 * Speichert das Document wieder in die XML-Datei
	 */
	public void saveDocument() {
		
		// Does nothing without a document or a file name. Otherwise the whole file is overwritten.
		if( (mXmlDocument != null) && (mXmlDocumentFile != null) && (mXmlDocumentFile.length() > 0) ) {
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult( new File(mXmlDocumentFile) );
				transformer.transform(new DOMSource(mXmlDocument), result);
				
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
				
			} catch (TransformerFactoryConfigurationError e) {
				e.printStackTrace();
				
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * Liest die Details für ein Projekt aus der Projektdatei
	 * @param zProjektFile Der Zu ladende Projekt-File
	 * @return AvaProjektItem mit gefüllten Eigeschaften, sonst null
	 */
	public AvaProjektItem getAvaProjektItem(String zProjektFile) {
		// Returns null when the file cannot be loaded.
		setXmlFileNameProjekt(zProjektFile);
		
		if(mXmlDocument != null) {
			return new AvaProjektItem(mXmlDocument.getDocumentElement());
		}
		
		return null;
	}
	
	/***
	 * Liest die Liste der Elemente für die Übersicht und Eingabe der 
	 * offenen Mängel
	 * @param zProjektFile Der zu ladende Projekt-File
	 * @param theUeMaengelListe Die zu füllende Mängelliste
	 */
	public void getListBTBOffeneMaengel(String zProjektFile, BTBOffeneMaengelListe theUeMaengelListe) {
		setXmlFileNameProjekt(zProjektFile);
		
		if(mXmlDocument != null) {
			Element theElement = mXmlDocument.getDocumentElement();
			theUeMaengelListe.setElementListe(theElement);
						
			NodeList nodeList = theElement.getChildNodes();
			if(nodeList != null)
				for(int i = 0; i < nodeList.getLength(); i++) {
					// Text- und Kommentarknoten überspringen
					if(!(nodeList.item(i) instanceof Element))
						continue;
					Element el = (Element)nodeList.item(i);
					if(el.getTagName().equalsIgnoreCase("Mangel")) {
						theUeMaengelListe.addElementOffenerMangel(el, -1);
					}
				}
			
		} else if (!new File(zProjektFile).exists()) {
			// Neuen ProjektFile erstellen
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			try {
				docBuilder = dbf.newDocumentBuilder();
				mXmlDocument = docBuilder.newDocument();
				Element theElement = mXmlDocument.createElement("ListeMaengel");
				mXmlDocument.appendChild(theElement);
				theUeMaengelListe.setElementListe(theElement);
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/***
	 * Liest die Liste der Elemente für die Übersicht und Eingabe der 
	 * offenen Anweisungen
	 * @param zProjektFile Der zu ladende Projekt-File
	 * @param theUeAnweisungenListe Die zu füllende Anweisungsliste
	 */
	public void getListBTBOffeneAnweisungen(String zProjektFile, BTBOffeneAnweisungenListe theUeAnweisungenListe) {
		setXmlFileNameProjekt(zProjektFile);
		
		if(mXmlDocument != null) {			
			Element theElement = mXmlDocument.getDocumentElement();
			theUeAnweisungenListe.setElementListe(theElement);
		
			NodeList nodeList = theElement.getChildNodes();
			if(nodeList != null) {
				for(int i = 0; i < nodeList.getLength(); i++) {
					// Text- und Kommentarknoten überspringen
					if(!(nodeList.item(i) instanceof Element))
						continue;
					Element el = (Element)nodeList.item(i);
					if(el.getTagName().equalsIgnoreCase("Anweisung")) {
						theUeAnweisungenListe.addElementOffeneAnweisung(el, -1);
					}
				}				
			}
			
		} else if (!new File(zProjektFile).exists()) {
			// Neuen ProjektFile erstellen
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			try {
				docBuilder = dbf.newDocumentBuilder();
				mXmlDocument = docBuilder.newDocument();
				// Same as for Mängel, but with the root "ListeAnweisungen".
				Element theElement = mXmlDocument.createElement("ListeAnweisungen");
				mXmlDocument.appendChild(theElement);
				theUeAnweisungenListe.setElementListe(theElement);
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
	}
}
