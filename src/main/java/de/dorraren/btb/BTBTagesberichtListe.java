/*
 * Holds the daily reports of one project folder in memory, each stored as BTBTagesbericht.xml in
 * its own subfolder of the project's Bautagebuch folder. Load scans those subfolders, parses each
 * file through XmlTBDaten and inserts the items into ITEMS, ordered by date, and into ITEM_MAP,
 * keyed by the tbguid attribute. If no report is found, one for today is created. AddTBofDate
 * creates a new folder and file named by a random UUID, and DeleteBTBTagesberichtItem removes the
 * item from both collections and deletes its folder.
 */
package de.dorraren.btb;

import android.text.format.Time;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.XmlDomHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

public class BTBTagesberichtListe {

	public List<BTBTagesberichtItem> ITEMS = new ArrayList<BTBTagesberichtItem>();
	public Map<String, BTBTagesberichtItem> ITEM_MAP = new HashMap<String, BTBTagesberichtItem>();

	private String folderProjekt;

	public BTBTagesberichtListe() {
		folderProjekt = "";
	}

	public String getFolderProjekt() {
		return folderProjekt;
	}

	/**
	 * Clears both collections first, so a reload replaces the previous project's items instead of
	 * merging with them; a null or empty path leaves the list empty.
	 */
	public void Load(String path) {

		ITEMS.clear();
		ITEM_MAP.clear();

		folderProjekt = path;

		if (folderProjekt != null) {
			if (folderProjekt.length() > 0) {

				String pathTBFolder = folderProjekt + "/Bautagebuch";

				XmlTBDaten xmlTbDaten = new XmlTBDaten();
				File folderTBFolder = new File(pathTBFolder);
				if (folderTBFolder.exists()) {
					File[] listFiles = folderTBFolder.listFiles();
					// File.listFiles returns null when the folder cannot be listed, which is
					// treated as having no reports.
					if (listFiles != null) {
						for (int p = 0; p < listFiles.length; p++) {
							if (listFiles[p].isDirectory()) {
								String pathTBFile = listFiles[p].getAbsolutePath() + "/BTBTagesbericht.xml";
								Element elementTB = xmlTbDaten.getTagesbericht(pathTBFile);
								if (elementTB != null) {
									// The item is built with a null element and filled by
									// setElementData, which copies the values but does not keep
									// the element, so its getters return these copied values.
									BTBTagesberichtItem tbItem = new BTBTagesberichtItem(null);
									tbItem.setElementData(elementTB);
									addBTBTagesberichtItem(tbItem);
								}
							}
						}
					}
				}

				// A report for today is created only when the folder name yields a project number
				// (see AddTBofDate); otherwise the list stays empty.
				if (ITEMS.size() == 0) {
					getTBFromToday(true);
				}
			}
		}

		sort();
	}
	/**
	 * Insertion sort using the same rule as addBTBTagesberichtItem: each item goes before the
	 * first entry for which CompareDates(item, entry) >= 0. The result is written back slot by
	 * slot, and ITEM_MAP needs no change because the objects are the same.
	 */
	private void sort() {
		List<BTBTagesberichtItem> listItems = new ArrayList<BTBTagesberichtItem>();
		for (int i = 0; i < ITEMS.size(); i++) {
			BTBTagesberichtItem toAdd = ITEMS.get(i);
			int nIndexToAdd = listItems.size();
			for (int j = 0; j < listItems.size(); j++) {
				BTBTagesberichtItem Item = listItems.get(j);
				if (DateHelper.CompareDates(toAdd.getTBDate(), Item.getTBDate()) >= 0) {
					nIndexToAdd = j;
					break;
				}
			}
			listItems.add(nIndexToAdd, toAdd);
		}
		for (int i = 0; i < ITEMS.size(); i++) {
			ITEMS.set(i, listItems.get(i));
		}
	}
	/**
	 * Linear search for an item whose date CompareDates rates equal to today; it returns null when
	 * none is found and bAdd is false, or when creating the new one fails.
	 */
	public BTBTagesberichtItem getTBFromToday(boolean bAdd) {
		BTBTagesberichtItem ret = null;

		Date dateToday = DateHelper.getDateToDay();

		for (int i = 0; i < ITEMS.size(); i++) {
			BTBTagesberichtItem item = ITEMS.get(i);
			if (DateHelper.CompareDates(dateToday, item.getTBDate()) == 0) {
				ret = item;
				break;
			}
		}

		if (ret == null && bAdd) {
			ret = AddTBofDate(dateToday);
		}

		return ret;
	}

	public BTBTagesberichtItem AddTBofToDay() {
		Date dateToday = DateHelper.getDateToDay();
		BTBTagesberichtItem ret = AddTBofDate(dateToday);
		return ret;
	}
	/**
	 * The project number is the text after the last underscore in the whole folder path; for
	 * example, "/sdcard/Projekt_123" gives "123". With no underscore, or an underscore at the end,
	 * the number is empty and null is returned without creating anything.
	 */
	public BTBTagesberichtItem AddTBofDate(Date date) {
		BTBTagesberichtItem ret = null;

		String newId = "";

		String projektNr = "";
		int nIndLastUnderLine = folderProjekt.lastIndexOf("_");
		if (nIndLastUnderLine >= 0) {
			projektNr = folderProjekt.substring(nIndLastUnderLine + 1);
		}
		if (projektNr.length() > 0) {

			// The same UUID names the folder, as BTBTagesbericht_ followed by the UUID, and is
			// passed to createTagesbericht as the report id; DeleteBTBTagesberichtItem rebuilds
			// the folder path from this id.
			newId = UUID.randomUUID().toString();
			String pathTB = folderProjekt + "/Bautagebuch/BTBTagesbericht_" + newId;

			FileHelper fh = new FileHelper();
			fh.CreateDir(pathTB);

			XmlTBDaten xmlTbDaten = new XmlTBDaten();
			String pathTBFile = pathTB + "/BTBTagesbericht.xml";
			Element elementTB = xmlTbDaten.createTagesbericht(pathTBFile, projektNr, newId, date);
			if (elementTB != null) {
				ret = new BTBTagesberichtItem(null);
				ret.setElementData(elementTB);
				addBTBTagesberichtItem(ret);
			}
		}

		return ret;
	}
	public void DeleteBTBTagesberichtItem(BTBTagesberichtItem tbBerichtItem) {
		if (tbBerichtItem != null) {

			String id = tbBerichtItem.getId();
			ITEMS.remove(tbBerichtItem);
			ITEM_MAP.remove(id);

			String pathTB = folderProjekt + "/Bautagebuch/BTBTagesbericht_" + id;

			FileHelper fh = new FileHelper();
			fh.deleteFolder( pathTB);
		}
	}
	/**
	 * Items whose id is already in ITEM_MAP are ignored. A new item goes before the first existing
	 * item for which CompareDates(new, existing) >= 0, so an equal date is placed ahead of the
	 * existing one.
	 */
	public void addBTBTagesberichtItem(BTBTagesberichtItem tbBerichtItem) {
		if (tbBerichtItem != null) {
			Date toAddDateBerichtItem = tbBerichtItem.getTBDate();

			String id = tbBerichtItem.getId();
			if (!ITEM_MAP.containsKey(id)) {
				// -1: no newer-or-equal position found, append at the end
				int nIndex = -1;
				for (int i = 0; i < ITEMS.size(); i++) {
					BTBTagesberichtItem Item = ITEMS.get(i);
					if (DateHelper.CompareDates(toAddDateBerichtItem, Item.getTBDate()) >= 0) {
						nIndex = i;
						break;
					}
				}
				if (nIndex >= 0 && nIndex < ITEMS.size()) {
					ITEMS.add(nIndex, tbBerichtItem);
				} else {
					ITEMS.add(tbBerichtItem);
				}
				ITEM_MAP.put(id, tbBerichtItem);
			}
		}
	}

	/**
	 * Wraps one report. Its getters re-read the DOM element when one was given to the constructor,
	 * and otherwise return the values copied by setElementData.
	 */
	public static class BTBTagesberichtItem {

		private Element mElementTB;

		private String mGuid;
		private String mBezeichnung;
		private Date mTBDate;
		private Time mTBTimeVon;
		private Time mTBTimeBis;

		public BTBTagesberichtItem(Element elementTB) {
			mElementTB = elementTB;
			setElementData(mElementTB);
		}

		public String getId() {
			if (mElementTB != null) {
				mGuid = XmlDomHelper.getAttributeValue(mElementTB, "tbguid");
			}
			return mGuid;
		}
		public String getBezeichnung() {
			if (mElementTB != null) {
				mBezeichnung = XmlDomHelper.getChildElementValueAsText(mElementTB, "Bezeichnung", "");
			}
			return mBezeichnung;
		}
		public Date getTBDate() {
			if (mElementTB != null) {
				mTBDate = XmlDomHelper.getChildElementValueAsDate(mElementTB, "Datum", DateHelper.getDateUndef());
			}
			return mTBDate;
		}
		public Time getTBTimeVon() {
			if (mElementTB != null) {
				mTBTimeVon = XmlDomHelper.getChildElementValueAsTime(mElementTB, "ZeitVon", DateHelper.getTimeUndef());
			}
			return mTBTimeVon;
		}
		public Time getTBTimeBis() {
			if (mElementTB != null) {
				mTBTimeBis = XmlDomHelper.getChildElementValueAsTime(mElementTB, "ZeitBis", DateHelper.getTimeUndef());
			}
			return mTBTimeBis;
		}

		/**
		 * Copies id, title, date and the two times from tbElement without storing it. A null
		 * element resets them to empty strings and DateHelper's undefined date and time.
		 */
		public void setElementData(Element tbElement) {
			if (tbElement != null) {
				mGuid = XmlDomHelper.getAttributeValue(tbElement, "tbguid");
				mBezeichnung = XmlDomHelper.getChildElementValueAsText(tbElement, "Bezeichnung", "");
				mTBDate = XmlDomHelper.getChildElementValueAsDate(tbElement, "Datum", DateHelper.getDateUndef());
				mTBTimeVon = XmlDomHelper.getChildElementValueAsTime(tbElement, "ZeitVon", DateHelper.getTimeUndef());
				mTBTimeBis = XmlDomHelper.getChildElementValueAsTime(tbElement, "ZeitBis", DateHelper.getTimeUndef());
			}else {
				mGuid = "";
				mBezeichnung = "";
				mTBDate = DateHelper.getDateUndef();
				mTBTimeVon = DateHelper.getTimeUndef();
				mTBTimeBis = DateHelper.getTimeUndef();
			}
		}
	}
}
