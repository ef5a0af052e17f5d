/*
 * Holds nine string fields and copies them to and from an Android Bundle or Intent under fixed key
 * names. The setters store "" instead of null, and Init resets every field to "". The keys written
 * by toBundle and toIntent must match those read by fromBundle and fromIntent, or values are lost
 * on the way back.
 */
package de.dorraren.btb;

import android.content.Intent;
import android.os.Bundle;

import de.dorraren.btb.helper.ActivityHelper;

public class BTBInstanceState {


	private String strFolderProjekt;
	private String strProjektNr;
	private String strTBGuid;	
	private String strItemID;
	private String strItemClassName;
	private String strItemFotoID;
	private String strItemMemoID;
	private String strCallerActivityClassName;
	private String strMainActivityRestarted;
	
	/**
	 * Calls Init so the getters return "" rather than null before any setter or from-method runs.
	 */
	public BTBInstanceState()
	{
		Init();
	}
	
	
	/**
	 * Public so an existing instance can be reset and reused; sets all nine fields to "".
	 */
	public void Init()
	{
		strFolderProjekt ="";
		strProjektNr = "";
		strTBGuid = "";
		strItemID = "";
		strItemClassName = "";
		strItemFotoID = "";
	    strItemMemoID = "";
		strCallerActivityClassName = "";
		strMainActivityRestarted = "";
	}
	
	public String getFolderProjekt() {
		return strFolderProjekt;
	}

	public void setFolderProjekt(String strValue) {
		// Each setter maps null to "", so values stored through setters are never null.
		strFolderProjekt = strValue == null ? "" : strValue;
	}

	public String getProjektNr() {
		return strProjektNr;
	}

	public void setProjektNr(String strValue) {
		strProjektNr = strValue == null ? "" : strValue;
	}

	public String getTBGuid() {
		return strTBGuid;
	}

	public void setTBGuid(String strValue) {
		strTBGuid = strValue == null ? "" : strValue;
	}

	public String getItemID() {
		return strItemID;
	}

	public void setItemID(String strValue) {
		strItemID = strValue == null ? "" : strValue;
	}

	public String getItemClassName() {
		return strItemClassName;
	}

	public void setItemClassName(String strValue) {
		strItemClassName = strValue == null ? "" : strValue;
	}

	public String getItemFotoID() {
		return strItemFotoID;
	}

	public void setItemFotoID(String strValue) {
		strItemFotoID = strValue == null ? "" : strValue;
	}

	public String getItemMemoID() {
		return strItemMemoID;
	}

	public void setItemMemoID(String strValue) {
		strItemMemoID = strValue == null ? "" : strValue;
	}

	public String getCallerActivityClassName() {
		return strCallerActivityClassName;
	}

	public void setCallerActivityClassName(String strValue) {
		strCallerActivityClassName = strValue == null ? "" : strValue;
	}

	public String getMainActivityRestarted() {
		return strMainActivityRestarted;
	}

	public void setMainActivityRestarted(String strValue) {
		strMainActivityRestarted = strValue == null ? "" : strValue;
	}

	
	/**
	 * Overwrites all nine fields with whatever ActivityHelper.getStringArguments returns; unlike
	 * the setters, no null-to-"" mapping happens here. The keys must stay identical to those in
	 * toBundle.
	 */
	public void fromBundle(Bundle lInstanceBundle)
	{
		strFolderProjekt = ActivityHelper.getStringArguments(lInstanceBundle, "folder_projekt");
		strProjektNr = ActivityHelper.getStringArguments(lInstanceBundle, "projekt_Nr");
		strTBGuid = ActivityHelper.getStringArguments(lInstanceBundle, "guid_tagesbericht");
		strItemID = ActivityHelper.getStringArguments(lInstanceBundle, "item_id");
		strItemClassName = ActivityHelper.getStringArguments(lInstanceBundle, "item_class_name");
		strItemFotoID = ActivityHelper.getStringArguments(lInstanceBundle, "item_foto_id");
		strItemMemoID = ActivityHelper.getStringArguments(lInstanceBundle, "item_memo_id");
		strCallerActivityClassName = ActivityHelper.getStringArguments(lInstanceBundle, "caller_activity_class_name");
		strMainActivityRestarted = ActivityHelper.getStringArguments(lInstanceBundle, "main_activity_restarted");
	}

	/**
	 * Writes all nine fields, empty ones included, so fromBundle finds every key it reads.
	 */
	public void toBundle(Bundle lInstanceBundle)
	{
		lInstanceBundle.putString("folder_projekt", strFolderProjekt);
		lInstanceBundle.putString("projekt_Nr", strProjektNr);
		lInstanceBundle.putString("guid_tagesbericht", strTBGuid);
		lInstanceBundle.putString("item_id", strItemID);
		lInstanceBundle.putString("item_class_name", strItemClassName);
		lInstanceBundle.putString("item_foto_id", strItemFotoID);
		lInstanceBundle.putString("item_memo_id", strItemMemoID);
		lInstanceBundle.putString("caller_activity_class_name", strCallerActivityClassName);
		lInstanceBundle.putString("main_activity_restarted", strMainActivityRestarted);
	}

	/**
	 * Same as fromBundle but reads Intent extras; the key names match those of the Bundle methods,
	 * so both transports use one naming.
	 */
	public void fromIntent(Intent intent)
	{
		strFolderProjekt = ActivityHelper.getStringArguments(intent, "folder_projekt");
		strProjektNr = ActivityHelper.getStringArguments(intent, "projekt_Nr");
		strTBGuid = ActivityHelper.getStringArguments(intent, "guid_tagesbericht");
		strItemID = ActivityHelper.getStringArguments(intent, "item_id");
		strItemClassName = ActivityHelper.getStringArguments(intent, "item_class_name");
		strItemFotoID = ActivityHelper.getStringArguments(intent, "item_foto_id");
		strItemMemoID = ActivityHelper.getStringArguments(intent, "item_memo_id");
		strCallerActivityClassName = ActivityHelper.getStringArguments(intent, "caller_activity_class_name");
		strMainActivityRestarted = ActivityHelper.getStringArguments(intent, "main_activity_restarted");
	}

	/**
	 * Sets all nine extras on each call, replacing any extras already stored under these keys; the
	 * keys must match fromIntent.
	 */
	public void toIntent(Intent intent)
	{
		intent.putExtra("folder_projekt", strFolderProjekt);
		intent.putExtra("projekt_Nr", strProjektNr);
		intent.putExtra("guid_tagesbericht", strTBGuid);
		intent.putExtra("item_id", strItemID);
		intent.putExtra("item_class_name", strItemClassName);
		intent.putExtra("item_foto_id", strItemFotoID);
		intent.putExtra("item_memo_id", strItemMemoID);
		intent.putExtra("caller_activity_class_name", strCallerActivityClassName);
		intent.putExtra("main_activity_restarted", strMainActivityRestarted);
	}
	
}
