/*
 * Collects the string keys and integer request codes shared by the app's screens. These are
 * argument and saved-state keys for passing a project, a report, an item or the calling class
 * between screens, the display names of the three cloud accounts, and the codes that tell apart
 * the results of the Dropbox link, a photo capture or pick, and permission requests.
 */
package de.dorraren.btb;

public class BTBConstants {

    public static final String ARG_PROJEKT_NR = "projekt_Nr";

    public static final int ACTIVITY_RESULT_LINK_DROPBOX = 1000;

    public static final String CLOUD_ACCOUNT_NAME_GOOGLE_DRIVE = "Google Drive";
    public static final String CLOUD_ACCOUNT_NAME_DROPBOX = "Dropbox";
    public static final String CLOUD_ACCOUNT_NAME_ONEDRIVE = "OneDrive";

    public static final String ARG_FOLDER_PROJEKT = "folder_projekt";
    public static final String ARG_GUID_TAGESBERICHT = "guid_tagesbericht";
    public static final String ARG_ITEM_FOTO_ID = "item_foto_id";
    public static final String ARG_ITEM_MEMO_ID = "item_memo_id";
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_ITEM_CLASS_NAME = "item_class_name";
    public static final String ARG_CALLER_ACTIVITY_CLASS_NAME = "caller_activity_class_name";
    public static final String ARG_MAIN_ACTIVTIY_RESTARTED = "main_activity_restarted";

    /**
     * 1 and 2 tell a taken photo from a picked one; the permission codes below use 1001 to 1003,
     * distinct from the Dropbox code 1000.
     */
    public static final int FOTO_LISTVIEW_REQUEST_IMAGE_CAPTURE = 1;
    public static final int FOTO_LISTVIEW_PICK_IMAGE = 2;

    public static final int MY_PERMISSION_ACCESS_STORAGE = 1001;
    public static final int MY_PERMISSION_ACCESS_LOCATION = 1002;
    public static final int MY_PERMISSION_ACCESS_MICROPHONE = 1003;

    public static final String STATE_ACTIVATED_POSITION = "activated_position";
    public static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
}
