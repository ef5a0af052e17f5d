/*
 * Keeps the app's settings in a small XML file, Settings.xml, in the app root folder given by
 * FileHelper, and gives typed access to a few values in it. The constructor writes a default tree
 * to disk when the file is missing, parses the file, and rebuilds the defaults if parsing fails.
 * It then keeps references to the settings root and to the Import, Account, LastImport and
 * WheaterRequest elements, which every accessor reads or writes. Setters only change the in-memory
 * DOM, so a change reaches the file only when save() is called.
 */
package de.dorraren.btb;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.io.File;
import java.util.Date;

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

public class BTBSettings {

	private String xmlFileName;
	private Document xmlDoc;

	private Element elementSettings;
	private Element elementImport;
	private Element elementImportAccount;
	private Element elementImportLastImport;
	private Element elementWheaterRequest;

	public BTBSettings(Context context) {
		xmlFileName = null;
		FileHelper fh = new FileHelper();

		File filePathApp = fh.getAppRootDir(context, true);
		xmlFileName = filePathApp.getAbsolutePath() + "/Settings.xml";
		File settingsFile = new File(xmlFileName);
		if (!settingsFile.exists()) {
			createSettings();
		}

		// The file is parsed again even right after createSettings, so xmlDoc always holds what is
		// on disk; loadDocument first resets xmlDoc to null, and it stays null if the file could
		// not be written or read.
		loadDocument();
		// An existing file that cannot be parsed is replaced by the default tree.
		if (xmlDoc == null && settingsFile.exists()) {
			createSettings();
		}

		// Each element reference starts as null, so when no document is loaded the guarded Import
		// and WheaterRequest accessors return their defaults and their setters do nothing.
		elementSettings = null;
		elementImport = null;
		elementImportAccount = null;
		elementImportLastImport = null;
		elementWheaterRequest = null;
		if (xmlDoc != null) {
			elementSettings = xmlDoc.getDocumentElement();
			if (elementSettings != null) {
				elementImport = XmlDomHelper.getChildElement(elementSettings, "Import", false, -1);
				if (elementImport != null) {
					elementImportAccount = XmlDomHelper.getChildElement(elementImport, "Account", false, -1);
					elementImportLastImport = XmlDomHelper.getChildElement(elementImport, "LastImport", false, -1);
				}
				// createSettings never writes WheaterRequest, so a fresh file always gets it here
				// with LocationRequest set to 1; the added element is held only in memory until
				// save() is called.
				elementWheaterRequest = XmlDomHelper.getChildElement(elementSettings, "WheaterRequest", false, -1);
				if (elementWheaterRequest == null) {
					elementWheaterRequest = XmlDomHelper.addChildElement(elementSettings, "WheaterRequest", -1);
					XmlDomHelper.setChildElementIntValue(elementWheaterRequest,"LocationRequest",1);
				}
			}
		}
	}

	public String getCurrentProjektFolder() {
		// createSettings writes no CurrentProjectFolder child, so a fresh settings file returns
		// the empty default here until the setter has been called.
		return XmlDomHelper.getChildElementValueAsText(elementSettings, "CurrentProjectFolder", "");
	}

	public void setCurrentProjektFolder(String folderProjekt) {
		XmlDomHelper.setChildElementTexValue(elementSettings, "CurrentProjectFolder", folderProjekt);
	}

	/**
	 * Returns an empty string when the Import or Account element is missing from the loaded file.
	 */
	public String getImportAccountName() {
		String value = "";
		if (elementImportAccount != null) {
			value = XmlDomHelper.getChildElementValueAsText(elementImportAccount, "Name", "");
		}
		return value;
	}

	public void setImportAccountName(String value) {
		if (elementImportAccount != null) {
			XmlDomHelper.setChildElementTexValue(elementImportAccount, "Name", value);
		}
	}

	public String getImportAccountFolder() {
		String value = "";
		if (elementImportAccount != null) {
			value = XmlDomHelper.getChildElementValueAsText(elementImportAccount, "Folder", "");
		}
		return value;
	}

	public void setImportAccountFolder(String value) {
		if (elementImportAccount != null) {
			XmlDomHelper.setChildElementTexValue(elementImportAccount, "Folder", value);
		}
	}

	/**
	 * Returns DateHelper's undefined-date value when LastImport is missing, the same value
	 * createSettings stores as the default.
	 */
	public Date getLastImportDate() {
		Date value = DateHelper.getDateUndef();
		if (elementImportLastImport != null) {
			value = XmlDomHelper.getChildElementValueAsDate(elementImportLastImport, "Date", DateHelper.getDateUndef());
		}
		return value;
	}

	public void setLastImportDate(Date date) {
		if (elementImportLastImport != null) {
			XmlDomHelper.setChildElementDateValue(elementImportLastImport, "Date", date);
		}
	}

	public Time getLastImportTime() {
		Time value = DateHelper.getTimeUndef();
		if (elementImportLastImport != null) {
			value = XmlDomHelper.getChildElementValueAsTime(elementImportLastImport, "Time", DateHelper.getTimeUndef());
		}
		return value;
	}

	public void setLastImportTime(Time time) {
		if (elementImportLastImport != null) {
			XmlDomHelper.setChildElementTimeValue(elementImportLastImport, "Time", time);
		}
	}

	/**
	 * The result is false only if WheaterRequest is absent or LocationRequest holds 0; a missing
	 * LocationRequest child reads as 1 and any other number, such as 2, reads as true.
	 */
	public boolean getWheatherRequestByLocationRequest() {
		boolean value = false;
		if (elementWheaterRequest != null) {
			int nValue = XmlDomHelper.getChildElementValueAsInt(elementWheaterRequest, "LocationRequest", 1);
			if (nValue != 0) {
				value = true;
			}
		}
		return value;
	}

	/**
	 * Stored as the integer 1 or 0, which the getter maps back to true or false.
	 */
	public void setWheatherRequestByLocationRequest(boolean bValue) {
		if (elementWheaterRequest != null) {
			int nValue = 0;
			if (bValue) {
				nValue = 1;
			}
			XmlDomHelper.setChildElementIntValue(elementWheaterRequest, "LocationRequest", nValue);
		}
	}

	public boolean getImportAutoDownloadProjekt() {
		boolean value = false;
		if (elementImport != null) {
			// createSettings writes no AutoDownloadProjekt child, so new settings read 0 here and
			// the getter returns false.
			int nValue = XmlDomHelper.getChildElementValueAsInt(elementImport, "AutoDownloadProjekt", 0);
			if (nValue != 0) {
				value = true;
			}
		}
		return value;
	}

	public void setImportAutoDownloadProjekt(boolean bValue) {
		if (elementImport != null) {
			int nValue = 0;
			if (bValue) {
				nValue = 1;
			}
			XmlDomHelper.setChildElementIntValue(elementImport, "AutoDownloadProjekt", nValue);
		}
	}

	/**
	 * Builds the default tree: a BTBSettings root holding Import, with Account (empty Name and a
	 * default Folder) and LastImport (undefined Date and Time). It replaces xmlDoc and writes it
	 * to disk. On an exception the error is only logged.
	 */
	private Element createSettings() {
		Element root = null;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            xmlDoc  = docBuilder.newDocument();
            String nameRoot = "BTBSettings";
            root = xmlDoc.createElement(nameRoot);
            xmlDoc.appendChild(root);
			Element setting = XmlDomHelper.addChildElement(root, "Import", -1);
			Element account = XmlDomHelper.addChildElement(setting, "Account", -1);
			XmlDomHelper.setChildElementTexValue(account, "Name", "");
			XmlDomHelper.setChildElementTexValue(account, "Folder", "DORRAREN/SYNC/BTB");
			Element lastImport = XmlDomHelper.addChildElement(setting, "LastImport", -1);
			XmlDomHelper.setChildElementDateValue(lastImport, "Date", DateHelper.getDateUndef());
			XmlDomHelper.setChildElementTimeValue(lastImport, "Time", DateHelper.getTimeUndef());
        }catch (Exception ex) {
        	Log.e("Error: ", ex.getMessage());
        }

        // xmlDoc is set as soon as newDocument succeeds, so if a later step throws, the partly
        // built tree is still saved and its root returned.
        if (xmlDoc != null) {
        	saveDocument();
            root = xmlDoc.getDocumentElement();
        }

        return root;
	}

	/**
	 * xmlDoc stays null unless the file name is set, the file exists, can be read and parses;
	 * parse errors are only logged, and the constructor uses the null result to rebuild the
	 * defaults.
	 */
	private void loadDocument() {
        xmlDoc = null;
        if (xmlFileName != null) {
        	if (xmlFileName.length() > 0) {
    	        File file = new File(xmlFileName);
    	        if (file.exists()) {
	    	        if (file.canRead()) {
	    		        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    	        try {
		    		        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		    		        xmlDoc = docBuilder.parse(file);
		    	        
		    	        }catch (Exception ex) {
		    	        	Log.e("Error: ", String.valueOf(ex.getMessage()));
		    	        }
	    	        }
    	        }
        	}
        }
	}

	/**
	 * The only public way to write changes to disk; without it, values set through the setters are
	 * lost when the object is dropped.
	 */
	public void save() {
		saveDocument();
	}
	/**
	 * Serializes the whole DOM with a default Transformer, overwriting the file. Errors are
	 * printed and not thrown, so a caller cannot tell whether the write worked.
	 */
	private void saveDocument() {
		if (xmlDoc != null) {
			if (xmlFileName != null) {
				if (xmlFileName.length() > 0) {
			        try {
						TransformerFactory transFactory = TransformerFactory.newInstance();
						Transformer transformer;
						transformer = transFactory.newTransformer();
						StreamResult result = new StreamResult(new File(xmlFileName));
						DOMSource docSource = new DOMSource(xmlDoc);
						transformer.transform(docSource, result);
					} catch (TransformerConfigurationException e) {
						e.printStackTrace();
					} catch (TransformerFactoryConfigurationError e) {
						e.printStackTrace();
					} catch (TransformerException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
