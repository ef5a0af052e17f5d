/*
 * Connects the app to one cloud drive, OneDrive through Microsoft Graph or Dropbox, picked from
 * the saved import account, and moves project data in both directions. CloudDrive is the front the
 * screens use: it logs in on demand, remembers whether an upload or download is waiting for that
 * login, and forwards completion and progress from the drive object to the registered listeners.
 * An upload sends a local project folder into the cloud folder, with XML files encrypted on the
 * way. A download fetches project files and daily-report folders whose name stamp is newer than
 * the last import, decrypts XML, imports project data and then saves the newest stamp. The
 * OneDrive side chains asynchronous Graph callbacks, while the Dropbox side runs its blocking SDK
 * calls inside AsyncTasks that report back on the UI thread.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.format.Time;

import androidx.fragment.app.Fragment;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import de.dorraren.btb.helper.DateHelper;
import de.dorraren.btb.helper.FileHelper;
import de.dorraren.btb.helper.GraphicsHelper;
import de.dorraren.msgraphsdk.MSGraphAuthClient;
import de.dorraren.msgraphsdk.MSGraphAuthException;
import de.dorraren.msgraphsdk.MSGraphAuthListener;
import de.dorraren.msgraphsdk.MSGraphConnectClient;
import de.dorraren.msgraphsdk.MSGraphConnectSession;
import de.dorraren.msgraphsdk.MSGraphDownloadOperation;
import de.dorraren.msgraphsdk.MSGraphDownloadOperationListener;
import de.dorraren.msgraphsdk.MSGraphOperation;
import de.dorraren.msgraphsdk.MSGraphOperationException;
import de.dorraren.msgraphsdk.MSGraphOperationListener;
import de.dorraren.msgraphsdk.MSGraphStatus;
import de.dorraren.msgraphsdk.MSGraphUploadOperationListener;
import de.dorraren.msgraphsdk.OverwriteOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every callback of the chosen drive object as its CloudAccessListener and passes it on
 * to the screen-side listeners with itself as source, so the drive objects never see those
 * listeners.
 */
public class CloudDrive implements CloudDriveInterfaces.CloudAccessListener {
    /**
     * Pending flags set by Upload and DownLoad: they mark a transfer that must start once a login
     * completes, and OnLoginCompleted clears the one it acts on; login() clears both so a plain
     * login reaches the login listener.
     */
    private boolean bDownLoad = false;
    private boolean bUpload = false;
    /**
     * Running flags that decide which listener OnProgress feeds; they are set and cleared only by
     * Upload, DownLoad and DownLoadTagesbericht, not by login.
     */
    private boolean bDownLoading = false;
    private boolean bUploading = false;
    private Activity mActivity;
    private Fragment mFragment;
    /**
     * Null when the saved account name is neither OneDrive nor Dropbox; every public method checks
     * it and then either reports completion at once or, for hasErrors and getErrorMessage, answers
     * with an account error.
     */
    private CloudDriveInterfaces.CloudAccess mCloudAccess;
    private String mNameCloudAccount;
    private CloudDriveLoginListener mLoginListener;
    private CloudDriveDownloadListener mDownloadListener;
    private CloudDriveUploadListener mUploadListener;
    private String mUploadFolder;
    /**
     * Cloud folder used for both directions: read from settings for OneDrive, fixed to /SYNC/BTB
     * for Dropbox, and empty when no drive is configured.
     */
    private String mBTBCloudFolder;

    /**
     * OneDrive access through the Graph client. Each operation is a chain of asynchronous
     * callbacks that share the fields below, so starting a new upload or download before the last
     * one has reported overwrites the state the running chain still uses. Results reach the outer
     * class through the CloudAccessListener calls.
     */
    public static class MSGraphOneDrive implements CloudDriveInterfaces.CloudAccess {

        private static final String APP_BTBV2_CLIENT_ID = "YOUR_MS_GRAPH_CLIENT_ID";
        private Activity myActivity;
        /**
         * Reset at the start of Login, logout, Upload and Download; later failures append to the
         * message, so several errors of one run are kept together in one text.
         */
        private boolean mHasErrors;
        private String strErrorMessage;
        private CloudDriveInterfaces.CloudAccessListener cloudAccessListener;
        /**
         * Set once a session connects; IsLoggedIn looks only at this field, and Login clears it
         * before connecting again.
         */
        private MSGraphConnectClient msGraphClient;
        private MSGraphAuthClient auth;
        private MSGraphAuthListener mLogoutListener;
        /**
         * Parallel lists kept in step: entry i of the first is the cloud path of a file to fetch,
         * entry i of the second its destination relative to the app root, or an empty string for a
         * project file that is imported after the download.
         */
        private List<String> mListDownLoadFiles;
        private List<String> mlistDownLoadDestPath;
        /**
         * Number of folder listings still in flight during a download; the listing whose
         * completion brings it back to zero decides what happens next.
         */
        private int mCurrentDownloadFolderNr;
        /**
         * Upload walk state: the tree of the local source folder, each node carrying its Graph
         * target path as attached object, and the node whose request is running.
         */
        private FileHelper.FileTree mFileTree;
        private FileHelper.FileTree.TreeNode mCurrentFileTreeNode;
        private String mBTBCloudFolder;
        private String mSourceFolder;
        /**
         * Tells the shared folder check in btbCloudFolderUpAndDownload which step follows and
         * which completion callback to report on failure.
         */
        private boolean mIsDownload;
        private BTBImport mBTBimport;
        /**
         * The last import stamp, read from settings, decides which items count as new; the new
         * stamp collects the newest accepted name stamp of this run and is written back only after
         * every queued file was downloaded.
         */
        private Date mLastImportDate;
        private Time mLastImportTime;
        private Date mNewImportDate;
        private Time mNewImportTime;
        /**
         * Upload progress counters: mCurrentFileNr counts only file nodes, while mCountFiles comes
         * from the tree's root node.
         */
        private int mCurrentFileNr;
        private int mCountFiles;

        /**
         * Only stores the activity; the auth client itself is created on the first Login or logout
         * call.
         */
        public MSGraphOneDrive(Activity activity) {
            myActivity = activity;
            mHasErrors = false;
            strErrorMessage = "";
            cloudAccessListener = null;
        }

        /**
         * Ends the Graph session. The auth client is created here as well, so logout also works on
         * an object where Login never ran; errors are reset and the outcome is not reported to any
         * listener.
         */
        @Override
        public void logout() {
            if(auth == null) {
                auth = new MSGraphAuthClient(myActivity, APP_BTBV2_CLIENT_ID);
            }
            mHasErrors = false;
            strErrorMessage = "";
            authLogout();
        }

        /**
         * With a connected client the session is ended directly. Otherwise the stored session is
         * restored first through initialize; once it is connected, one request to me/drives is
         * made and logout follows whether that request succeeds or fails. If initialize does not
         * reach CONNECTED, or fails, no logout is issued.
         */
        private void authLogout() {
            // One logout listener is kept and reused; it ignores the result, which is why logout
            // never calls the outer listener.
            if(mLogoutListener == null) {
                mLogoutListener = new MSGraphAuthListener() {
                    @Override
                    public void onAuthComplete(MSGraphStatus msGraphStatus, MSGraphConnectSession msGraphConnectSession, Object o) {

                    }

                    @Override
                    public void onAuthError(MSGraphAuthException e, Object o) {

                    }
                };
            }
            if(msGraphClient != null) {
                auth.logout(mLogoutListener);
            } else {
                auth.initialize(new MSGraphAuthListener() {
                    @Override
                    public void onAuthComplete(MSGraphStatus msGraphStatus, MSGraphConnectSession msGraphConnectSession, Object additionalInfo) {
                        if ((msGraphStatus == MSGraphStatus.CONNECTED)) {
                            // init connect client once we've successfully connected!
                            msGraphClient = new MSGraphConnectClient(msGraphConnectSession);
                            String strURL = "me/drives";
                            msGraphClient.getAsync(strURL, new MSGraphOperationListener() {
                                @Override
                                public void onError(MSGraphOperationException e, MSGraphOperation msGraphOperation) {
                                    auth.logout(mLogoutListener);
                                }

                                @Override
                                public void onComplete(MSGraphOperation msGraphOperation) {
                                    auth.logout(mLogoutListener);
                                }
                            });

                        }
                    }

                    @Override
                    public void onAuthError(MSGraphAuthException e, Object o) {

                    }
                });
            }
        }

        /**
         * Tries to restore an earlier session without user interaction. An auth error or any
         * status other than CONNECTED falls through to the interactive authLogin, so the login
         * result is reported either from here or from authLogin, never from both.
         */
        private void authInitialize() {
            auth.initialize(new MSGraphAuthListener() {
                @Override
                public void onAuthError(MSGraphAuthException e, Object additionalInfo) {
                    authLogin();
                }

                @Override
                public void onAuthComplete(MSGraphStatus msGraphStatus, MSGraphConnectSession msGraphConnectSession, Object additionalInfo) {
                    if ((msGraphStatus == MSGraphStatus.CONNECTED)) {
                        // init connect client once we've successfully connected!
                        msGraphClient = new MSGraphConnectClient(msGraphConnectSession);
                        if(cloudAccessListener != null) {
                            cloudAccessListener.OnLoginCompleted(this);
                        }
                    } else {
                        authLogin();
                    }
                }
            });
        }
        /**
         * Interactive sign-in asking for the openid, offline_access and Graph files read-write
         * scopes. A flow that completes without CONNECTED still reports OnLoginCompleted, with the
         * client cleared and an error set, so the outer class sees IsLoggedIn false and ends the
         * waiting transfer; only an auth error reports OnLoginFailed.
         */
        private void authLogin() {
            List<String> strList = Arrays.asList(
                    "openid",
                    "offline_access",
                    "https://graph.microsoft.com/files.readwrite");

            // once creating client, execute login operation; user's will login and auth their account
            auth.login(myActivity, strList, new MSGraphAuthListener() {
                @Override
                public void onAuthComplete(MSGraphStatus msGraphStatus, MSGraphConnectSession msGraphConnectSession, Object additionalInfo) {
                    if ((msGraphStatus == MSGraphStatus.CONNECTED)) {
                        // init connect client once we've successfully connected!
                        msGraphClient = new MSGraphConnectClient(msGraphConnectSession);
                    } else {
                        msGraphClient = null;
                        mHasErrors = true;
                        Resources res = myActivity.getResources();
                        strErrorMessage = res.getString(R.string.cloud_access_onedrive_no_connection);
                    }
                    if(cloudAccessListener != null) {
                        cloudAccessListener.OnLoginCompleted(this);
                    }
                }
                @Override
                public void onAuthError(MSGraphAuthException e, Object additionalInfo) {
                    mHasErrors = true;
                    strErrorMessage = e.getMessage();
                    // An exception without a message is replaced by a fixed German text, so
                    // hasErrors is never paired with an empty message here.
                    if(strErrorMessage == null) {
                        strErrorMessage = "Authentifizierung abgerochen";
                    }
                    if(cloudAccessListener != null) {
                        cloudAccessListener.OnLoginFailed(this);
                    }
                }
            });
        }

        /**
         * Drops any existing client and starts the silent-then-interactive chain; the result comes
         * later through OnLoginCompleted or OnLoginFailed, not as a return value.
         */
        @Override
        public void Login() {
            if(auth == null) {
                auth = new MSGraphAuthClient(myActivity, APP_BTBV2_CLIENT_ID);
            }
            msGraphClient = null;
            mHasErrors = false;
            strErrorMessage = "";
            authInitialize();
        }

        @Override
        public boolean hasErrors() {
            return mHasErrors;
        }

        /**
         * Returns the stored text only while mHasErrors is set, otherwise an empty string, so
         * leftover text from an earlier run is hidden once the flag is cleared.
         */
        @Override
        public String getErrorMessage() {
            String strError = "";
            if(mHasErrors == true) {
                strError = strErrorMessage;
            }
            return strError;
        }

        /**
         * Nothing to collect here: the Graph login result arrives through the auth listeners
         * above. setActivityResult below is empty for the same reason.
         */
        @Override
        public void InitAccess(Activity activity) {

        }

        @Override
        public void setActivityResult(int requestCode, int resultCode, Intent data) {

        }

        /**
         * Objects of any other type are ignored, and a null argument keeps the previous listener.
         */
        @Override
        public void setCloudAccessListener(Object listener) {
            if(listener != null) {
                if(listener instanceof CloudDriveInterfaces.CloudAccessListener) {
                    cloudAccessListener = (CloudDriveInterfaces.CloudAccessListener) listener;
                }
            }
        }

        @Override
        public boolean IsLoggedIn() {
            boolean bLoggedIn = false;
            if(msGraphClient != null) {
                bLoggedIn = true;
            }
            return bLoggedIn;
        }

        /**
         * Only records direction and folders and clears errors; the walk itself starts after
         * btbCloudFolderUpAndDownload has confirmed that the cloud folder exists. Without a
         * connected client that check ends at once with the no-connection error.
         */
        @Override
        public void Upload(String sourceFolder, String BTBCloudFolder) {
            mIsDownload = false;
            mBTBCloudFolder = BTBCloudFolder;
            mSourceFolder = sourceFolder;
            mHasErrors = false;
            strErrorMessage = "";

            // Items are addressed by path relative to the drive root in the form root:/path, which
            // later requests extend with :/children or :/content.
            String rootName = "me/drive/root";
            btbCloudFolderUpAndDownload(rootName, BTBCloudFolder);
        }

        /**
         * Builds a tree of the source folder and attaches each node's Graph path. srcPath keeps
         * the parent directory with its trailing slash, so the source folder's own name stays in
         * the target: for source /x/Projekt_7 and cloud folder SYNC/BTB, the file
         * /x/Projekt_7/a.jpg gets me/drive/root:/SYNC/BTB/Projekt_7/a.jpg. A node whose path does
         * not start with srcPath gets an empty string. The walk then starts at the root node with
         * the file counter at zero.
         */
        private void uploadFiles(String srcFolder, String rootName, String BTBCloudFolder) {
            if(msGraphClient != null) {
                File fromFile = new File(srcFolder);
                mFileTree = null;
                mFileTree = new FileHelper.FileTree(fromFile);
                String srcPath = srcFolder;
                int nPos = srcFolder.lastIndexOf('/');
                if(nPos > 0) {
                    srcPath = srcPath.substring(0, nPos + 1);
                }
                String BTBCloudFolderRel;
                FileHelper.FileTree.TreeNode curNode = mFileTree.getRootNode();
                while(curNode != null) {
                    String name = curNode.getAttachedFile().getAbsolutePath();
                    BTBCloudFolderRel = "";
                    if(name.startsWith(srcPath)) {
                        BTBCloudFolderRel = rootName + ":/" + BTBCloudFolder + "/" + name.substring(srcPath.length());
                    }
                    curNode.setAttachedObject(BTBCloudFolderRel);
                    curNode = curNode.getNextNode();
                }
                mCurrentFileTreeNode = mFileTree.getRootNode();
                mCurrentFileTreeNode.clearVisited();
                mCountFiles = mCurrentFileTreeNode.getCountFiles();
                mCurrentFileNr = 0;
                uploadFile();
            }
        }

        /**
         * Moves to the next node and handles it; once no node is left the upload is reported
         * complete. Every successful step, whether a folder check, a folder creation or a file
         * upload, ends here, so the walk sends exactly one request at a time.
         */
        private void uploadNextFile() {
            if(mCurrentFileTreeNode != null) {
                mCurrentFileTreeNode = mCurrentFileTreeNode.getNextNode();
            }
            if(mCurrentFileTreeNode != null) {
                uploadFile();
            } else {
                if(cloudAccessListener != null) {
                    cloudAccessListener.OnUploadCompleted(this);
                }
            }
        }

        /**
         * Handles the current node with three listeners built for each call. A folder node is
         * checked with a GET on its path and, when the reply carries the error code itemNotFound,
         * created with a POST to its parent's children. A file node is uploaded to path:/content
         * with overwrite. Any other failure stops the walk through onUploadError, which still
         * reports OnUploadCompleted.
         */
        private void uploadFile() {

            MSGraphUploadOperationListener opListenerUploadFile = new MSGraphUploadOperationListener() {
                @Override
                public void onUploadCompleted(MSGraphOperation operation) {
                    // After an XML file has gone up, the temporary .crypt copy made before the
                    // upload is removed; other files leave nothing behind.
                    String strFileName = mCurrentFileTreeNode.getAttachedFile().getAbsolutePath();
                    if(strFileName.toLowerCase().endsWith(".xml")) {
                        File file = new File(strFileName + ".crypt");
                        if(file.exists()) {
                            FileHelper helper = new FileHelper();
                            helper.deleteFile(file);
                        }
                    }
                    uploadNextFile();
                }

                @Override
                public void onUploadFailed(MSGraphOperationException e, MSGraphOperation operation) {
                    onUploadError(e, operation);
                }

                @Override
                public void onUploadProgress(int total, int current, MSGraphOperation operation) {
                    if(cloudAccessListener != null) {
                        // Progress is reported per file, not per byte: the counters say which file
                        // of how many is under way, and the total and current values of the upload
                        // are not passed on.
                        cloudAccessListener.OnProgress(this, mCurrentFileNr, mCountFiles, mCurrentFileTreeNode.getAttachedFile().getName());
                    }
                }
            };
            MSGraphOperationListener opListenerCreateFolder  = new MSGraphOperationListener() {
                @Override
                public void onError(MSGraphOperationException e, MSGraphOperation msGraphOperation) {
                    onUploadError(e, msGraphOperation);
                }

                @Override
                public void onComplete(MSGraphOperation msGraphOperation) {
                    // A request can complete and still carry an error object in its reply, so the
                    // reply is checked before the walk continues.
                    JSONObject jsonResponse = msGraphOperation.getResult();
                    StringBuilder strCode = new StringBuilder("");
                    StringBuilder strError = new StringBuilder("");
                    boolean bError = getResultError(jsonResponse, strCode, strError);
                    if(bError == false) {
                        uploadNextFile();
                    } else {
                        onUploadError(strError.toString());
                    }
                }
            };

            MSGraphOperationListener opListener = new MSGraphOperationListener() {
                @Override
                public void onError(MSGraphOperationException e, MSGraphOperation msGraphOperation) {
                    onUploadError(e, msGraphOperation);
                }

                @Override
                public void onComplete(MSGraphOperation msGraphOperation) {
                    JSONObject jsonResponse = msGraphOperation.getResult();
                    StringBuilder strCode = new StringBuilder("");
                    StringBuilder strError = new StringBuilder("");
                    boolean bError = getResultError(jsonResponse, strCode, strError);
                    if(bError == false) {
                        uploadNextFile();
                    } else {
                        // Only a missing folder leads to creation. The path is split at its last
                        // '/', so me/drive/root:/SYNC/BTB/Projekt_7 posts the name Projekt_7 with
                        // an empty folder facet to me/drive/root:/SYNC/BTB:/children, after which
                        // the walk moves on.
                        if(strCode.toString().equalsIgnoreCase("itemNotFound")) {
                            String strBTBCloudFolder = (String) mCurrentFileTreeNode.getAttachedObject();
                            String strParentPath = strBTBCloudFolder;
                            int nPos = strBTBCloudFolder.lastIndexOf('/');
                            if (nPos > 0) {
                                strParentPath = strBTBCloudFolder.substring(0, nPos);
                                strBTBCloudFolder = strBTBCloudFolder.substring(nPos + 1);
                            }
                            JSONObject jsonUploadFolder = new JSONObject();
                            try {
                                jsonUploadFolder.put("name",strBTBCloudFolder);
                                jsonUploadFolder.put("folder", new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String strPostString = strParentPath + ":/children";
                            msGraphClient.postAsync(strPostString, jsonUploadFolder, opListenerCreateFolder);
                        } else {
                            onUploadError(strError.toString());
                        }
                    }
                }
            };

            if(msGraphClient != null) {

                FileHelper.FileTree.TreeNode treeNode = mCurrentFileTreeNode;

                if (treeNode != null) {
                    File f = treeNode.getAttachedFile();
                    if (f.isDirectory() == true) {
                        String strBTBCloudFolder = (String) treeNode.getAttachedObject();
                        msGraphClient.getAsync(strBTBCloudFolder, opListener);
                    } else {
                        // Counted before the upload starts, so the first file shows as 1 of
                        // mCountFiles in its progress reports.
                        mCurrentFileNr++;
                        String filePath = f.getName();
                        String strFileName = f.getAbsolutePath();
                        File fileToUpload = f;
                        // XML files are encrypted into a sibling file with the .crypt suffix, and
                        // that copy is what goes up; onUploadCompleted deletes it again.
                        if(filePath.toLowerCase().endsWith(".xml")) {
                            String cryptedFileName = strFileName + ".crypt";
                            FileHelper cryptHandler = new FileHelper();
                            cryptHandler.encryptFile(strFileName, cryptedFileName);
                            fileToUpload = new File(cryptedFileName);
                        }
                        // When CompressImageFile returns true the file at the original path is
                        // uploaded, which replaces any choice made just above.
                        if(GraphicsHelper.CompressImageFile(strFileName)) {
                            fileToUpload = new File(strFileName);
                        }
                        String strBTBCloudFolder = (String) treeNode.getAttachedObject();
                        // The :/content address with overwrite replaces a cloud file of the same
                        // path instead of failing on it.
                        msGraphClient.uploadAsync(strBTBCloudFolder + ":/content", fileToUpload, OverwriteOption.Overwrite, opListenerUploadFile, null);
                    }
                }
            }
        }

        /**
         * Returns true when the reply has an error member, then appends its code to strCode and
         * 'code: message' to strError. If that member cannot be read as an object, the code
         * becomes Exception and the text uses the thrown exception's message. A reply without an
         * error member leaves both builders untouched.
         */
        private boolean getResultError(JSONObject jsonResponse, StringBuilder strCode, StringBuilder strError) {
            boolean bError = false;
            if (jsonResponse.has("error")) {
                bError = true;
                try {
                    JSONObject jsonErrResp = jsonResponse.getJSONObject("error");
                    strCode.append(jsonErrResp.optString("code"));
                    strError.append(strCode.toString() + ": " + jsonErrResp.optString("message"));
                } catch (Exception e) {
                    strCode.append("Exception");
                    strError.append(strCode.toString() + ": " + e.getMessage());
                }
            }
            return bError;
        }

        /**
         * Falls back to the fixed text Upload-Error when no exception is given.
         */
        private void onUploadError(MSGraphOperationException e, MSGraphOperation msGraphOperation) {
            String strMsg = "Upload-Error";
            if(e != null) {
                strMsg = e.getMessage();
            }
            onUploadError(strMsg);
        }

        /**
         * Appends to the message instead of replacing it and ends the upload by reporting
         * OnUploadCompleted with mHasErrors set; callers tell success from failure only through
         * hasErrors.
         */
        private void onUploadError(String strMsg) {
            strErrorMessage += strMsg;
            mHasErrors = true;
            if(cloudAccessListener != null) {
                cloudAccessListener.OnUploadCompleted(this);
            }
        }

        /**
         * Per-run state is reset only when a client is connected: the stamps from settings, a
         * fresh importer, the emptied file lists and the listing counter at zero. Without a
         * client, btbCloudFolderUpAndDownload reports the missing connection instead.
         */
        @Override
        public void Download(String BTBCloudFolder) {
            mHasErrors = false;
            strErrorMessage = "";
            mIsDownload = true;
            mBTBCloudFolder = BTBCloudFolder;
            if(msGraphClient != null) {
                BTBSettings btbSettings = new BTBSettings(myActivity);
                mLastImportDate = btbSettings.getLastImportDate();
                mLastImportTime = btbSettings.getLastImportTime();
                mNewImportDate = DateHelper.getDateUndef();
                mNewImportTime = DateHelper.getTimeUndef();
                // The importer is replaced on every connected run, so nothing from an earlier
                // import carries over.
                if(mBTBimport != null) {
                    mBTBimport = null;
                }
                if(mBTBimport == null) {
                    mBTBimport = new BTBImport();
                }
                if(mListDownLoadFiles == null) {
                    mListDownLoadFiles = new ArrayList<String>();
                }
                if(mlistDownLoadDestPath == null) {
                    mlistDownLoadDestPath = new ArrayList<String>();
                }
                mListDownLoadFiles.clear();
                mlistDownLoadDestPath.clear();
                mCurrentDownloadFolderNr = 0;
            }
            String rootName = "me/drive/root";
            btbCloudFolderUpAndDownload(rootName, BTBCloudFolder);
        }

        private String GetBTBCloudFolderDORRAREN() {
            return getBTBCloudFolderDORRAREN(mBTBCloudFolder);
        }

        /**
         * Shared first step of Upload and Download: a GET on root:/folder must return an item with
         * a folder facet before anything else happens. On success it starts the folder listing or
         * the upload walk; a missing folder facet, a request error or a missing client each set an
         * error and report the completion that matches mIsDownload.
         */
        private void btbCloudFolderUpAndDownload(String rootName, String BTBCloudFolder) {
            if(msGraphClient != null) {
                String strURL = rootName + ":/" + BTBCloudFolder;
                msGraphClient.getAsync(strURL, new MSGraphOperationListener() {
                    @Override
                    public void onError(MSGraphOperationException e, MSGraphOperation msGraphOperation) {
                        String strMsg = e.getMessage();
                        strErrorMessage += strMsg;
                        mHasErrors = true;
                        if(cloudAccessListener != null) {
                            if(mIsDownload) {
                                cloudAccessListener.OnDownloadCompleted(this);
                            } else {
                                cloudAccessListener.OnUploadCompleted(this);
                            }
                        }
                    }
                    @Override
                    public void onComplete(MSGraphOperation msGraphOperation) {
                        JSONObject jsonRoot = msGraphOperation.getResult();
                        // An item without a folder facet, such as a file at that path, is reported
                        // the same way as a missing folder.
                        JSONObject jsonFolderBTBUpload = jsonRoot.optJSONObject("folder");
                        if(jsonFolderBTBUpload != null) {
                            if(mIsDownload) {
                                getDownloadFiles(rootName, BTBCloudFolder, "");
                            } else {
                                uploadFiles(mSourceFolder, rootName, BTBCloudFolder);
                            }
                        } else {
                            Resources res = myActivity.getResources();
                            strErrorMessage += res.getString(R.string.cloud_access_folder_not_found);
                            // The resource text carries the markers #download_ordner# and
                            // #cloud_konto#, filled with the configured folder and the drive name.
                            strErrorMessage = strErrorMessage.replace("#download_ordner#", mBTBCloudFolder);
                            strErrorMessage = strErrorMessage.replaceAll("#cloud_konto#", "OneDrive");
                            mHasErrors = true;
                            if (cloudAccessListener != null) {
                                if (mIsDownload) {
                                    cloudAccessListener.OnDownloadCompleted(this);
                                } else {
                                    cloudAccessListener.OnUploadCompleted(this);
                                }
                            }
                        }
                    }
                });
            } else {
                Resources res = myActivity.getResources();
                strErrorMessage += res.getString(R.string.cloud_access_onedrive_no_connection);
                mHasErrors = true;
                if(cloudAccessListener != null) {
                    if(mIsDownload) {
                        cloudAccessListener.OnDownloadCompleted(this);
                    } else {
                        cloudAccessListener.OnUploadCompleted(this);
                    }
                }
            }
        }

        /**
         * Decides from the stamp in a name whether an item is newer than the last import. The
         * stamp is the 14 characters after the first '_d20', read as yyyyMMddHHmmss; a name
         * without that marker, with fewer characters after it or with a non-digit among them is
         * rejected. An accepted item also raises mNewImportDate and mNewImportTime when it is
         * newer than what they hold, so they end as the newest stamp seen in the run.
         */
        private boolean IsItemToUpdate(String strItemName) {
            boolean bToUpdate = false;
            String strName = strItemName.toLowerCase();
            int nPos = strName.indexOf("_d20");
            // nPos + 16 covers the two characters of '_d' plus the 14 digits; nPos > 0 also
            // rejects a name that starts with '_d20'.
            if(nPos > 0 && strName.length() >= (nPos + 16)) {
                boolean bOK = true;
                // Skipping '_d' leaves nPos on the first year digit, so the '20' of the marker is
                // part of the 14 digits.
                nPos += 2;
                int nLast = nPos + 14;
                for(int n = nPos; n < nLast; n++) {
                    if(!Character.isDigit(strName.charAt(n))) {
                        bOK = false;
                        break;
                    }
                }
                if(bOK) {
                    String strDateTime = strName.substring(nPos, nLast);
                    // Digits 0 to 3 are the year, 4 to 5 the month, 6 to 7 the day and 8 to 13
                    // hour, minute and second, rebuilt as day.month.year and hour:minute:second
                    // strings for the DateHelper parsers.
                    String strPhoneDate = strDateTime.substring(6, 8) + "." + strDateTime.substring(4, 6) + "." + strDateTime.substring(0, 4);
                    String strPhoneTime = strDateTime.substring(8, 10) + ":" + strDateTime.substring(10, 12) + ":" + strDateTime.substring(12, 14);
                    Date phoneDate = DateHelper.DateFromString(strPhoneDate, Locale.GERMANY);
                    Time phoneTime = DateHelper.TimeFromString(strPhoneTime);
                    //Jetzt Prüfen, ob Dateizeit neuer als Zeitpunkt der letzten Datenimport ist
                    int nCompare = DateHelper.CompareDates(phoneDate, mLastImportDate);
                    if(nCompare > 0) {
                        nCompare = 1;
                    } else {
                        if(nCompare == 0) {
                            nCompare = DateHelper.CompareTimes(phoneTime, mLastImportTime);
                            if(nCompare > 0) {
                                nCompare = 1;
                            } else {
                                if(nCompare == 0) {
                                    nCompare = 0;
                                } else {
                                    nCompare = -1;
                                }
                            }
                        } else {
                            nCompare = -1;
                        }
                    }
                    if(nCompare > 0) {
                        //Datei ist neuer > mit Daten importieren und Datum / Zeit merken
                        bToUpdate = true;
                        // Same comparison against the newest stamp of this run; an equal stamp
                        // keeps the value already held.
                        nCompare = DateHelper.CompareDates(phoneDate, mNewImportDate);
                        if(nCompare > 0) {
                            nCompare = 1;
                        } else {
                            if(nCompare == 0) {
                                nCompare = DateHelper.CompareTimes(phoneTime, mNewImportTime);
                                if(nCompare > 0) {
                                    nCompare = 1;
                                } else {
                                    if(nCompare == 0) {
                                        nCompare = 0;
                                    } else {
                                        nCompare = -1;
                                    }
                                }
                            } else {
                                nCompare = -1;
                            }
                        }
                        if(nCompare > 0) {
                            //Neuer Zeitstempel merken
                            mNewImportDate = phoneDate;
                            mNewImportTime = phoneTime;
                        }
                    }
                }
            }
            return bToUpdate;
        }

        /**
         * Lists one cloud folder and sorts its children. In the top folder, whose items have a
         * parent named BTB, btbprojekt_ files with a newer stamp are queued for import with an
         * empty destination. The TBUpload folder is entered without a destination; below it,
         * folders named p<id>_d<stamp>_btbtagesbericht_<rest> with a newer stamp are entered with
         * a destination under Projekt_<id>/Bautagebuch. Inside such a destination files are queued
         * and subfolders entered with their name appended.
         */
        private void getDownloadFiles(String rootName, String BTBCloudFolder, String RelDestPath) {
            if(msGraphClient != null) {
                // Counted before the request, so the listing stays in flight until its callback
                // decrements. A child listing started from a callback is counted before its
                // parent's decrement, so the counter cannot reach zero while any listing is still
                // pending. Example: top folder 1, TBUpload started 2, top done 1, TBUpload done
                // without matching children 0.
                mCurrentDownloadFolderNr++;
                String strURL = rootName + ":/" + BTBCloudFolder + ":/children";
                msGraphClient.getAsync(strURL, new MSGraphOperationListener() {
                    @Override
                    public void onError(MSGraphOperationException e, MSGraphOperation msGraphOperation) {
                        onDownloadFilesError(e.getMessage());
                    }

                    @Override
                    public void onComplete(MSGraphOperation msGraphOperation) {
                        try {
                            JSONObject jsonValues = msGraphOperation.getResult();
                            JSONArray jsonArrayFileChilds = null;
                            if(jsonValues != null) {
                                jsonArrayFileChilds = jsonValues.optJSONArray("value");
                            }
                            if (jsonArrayFileChilds != null) {
                                for (int nFile = 0; nFile < jsonArrayFileChilds.length(); nFile++) {
                                    JSONObject jsonIElement = jsonArrayFileChilds.optJSONObject(nFile);
                                    if (jsonIElement != null) {
                                        String strName = jsonIElement.optString("name");
                                        String strNameLower = strName.toLowerCase();

                                        JSONObject jsonParent = null;
                                        if(jsonIElement.has("parentReference")) {
                                            jsonParent = jsonIElement.getJSONObject("parentReference");
                                        }
                                        // The parent name is read from its name member, or from
                                        // the last segment of its path when no name is given, so a
                                        // path ending in /SYNC/BTB yields BTB.
                                        String strParentName = getItemName(jsonParent);

                                        JSONObject jsonFile = null;
                                        if(jsonIElement.has("file")) {
                                            jsonFile = jsonIElement.getJSONObject("file");
                                        }
                                        JSONObject jsonFolder = null;
                                        if(jsonIElement.has("folder")) {
                                            jsonFolder = jsonIElement.getJSONObject("folder");
                                        }
                                        if(jsonFile != null) {  //Typ deskfile oder remotefile > Download
                                            //Katalog ist "/SYNC/BTB" > direkt Projektdateien runterladen
                                            if(strParentName.equalsIgnoreCase("BTB") && strNameLower.startsWith("btbprojekt_") && IsItemToUpdate(strName)) {
                                                mListDownLoadFiles.add(BTBCloudFolder + "/" + strName);
                                                mlistDownLoadDestPath.add("");
                                            } else if (RelDestPath.length() > 0) {
                                                mListDownLoadFiles.add(BTBCloudFolder + "/" + strName);
                                                mlistDownLoadDestPath.add(RelDestPath + "/" + strName);
                                            }
                                        } else if(jsonFolder != null) { //Typ dir (folder)
                                            if(strParentName.equalsIgnoreCase("TBUpload")) {
                                                // The id is the text between the leading 'p' and the
                                                // first '_d', and the report part starts right after
                                                // the '_' in front of btbtagesbericht_, so
                                                // p7_d<stamp>_btbtagesbericht_3 maps to
                                                // /Projekt_7/Bautagebuch/btbtagesbericht_3, keeping
                                                // the case of the cloud name.
                                                int nPosD = strNameLower.indexOf("_d");
                                                int nPosTB = strNameLower.indexOf("_btbtagesbericht_");
                                                if (strNameLower.startsWith("p") && nPosD > 0 && nPosTB > nPosD) {
                                                    if (IsItemToUpdate(strName)) {
                                                        //UnterVerzeichnis auf OneDrive
                                                        String strRootPath = "Projekt_" + strName.substring(1, nPosD);
                                                        String strBTBPath = strRootPath + "/Bautagebuch/" + strName.substring(nPosTB + 1);
                                                        getDownloadFiles(rootName, BTBCloudFolder + "/" + strName, RelDestPath + "/" + strBTBPath);
                                                    }
                                                }
                                            } else {
                                                // TBUpload itself is entered with an empty
                                                // destination, so its own loose files are skipped;
                                                // any other folder is entered only inside a report
                                                // destination.
                                                if(RelDestPath.length() > 0 || (strParentName.equalsIgnoreCase("BTB") && strName.equalsIgnoreCase("TBUpload"))) {
                                                    String strRelDest = RelDestPath;
                                                    if (RelDestPath.length() > 0) {
                                                        strRelDest += "/" + strName;
                                                    }
                                                    getDownloadFiles(rootName, BTBCloudFolder + "/" + strName, strRelDest);
                                                }
                                            }
                                        }
                                    }
                                }
                                // A folder with more children than one page goes on with the
                                // next page, which counts as one more listing in flight.
                                String strNextLink = jsonValues.optString("@odata.nextLink");
                                if (strNextLink.length() > 0) {
                                    mCurrentDownloadFolderNr++;
                                    msGraphClient.getAsync(strNextLink, this);
                                }
                                // This listing is done. When it was the last one, an empty queue
                                // becomes the no-files error; otherwise an earlier listing error
                                // is reported as completion without downloads, and only an
                                // error-free run starts downloading at file 0.
                                mCurrentDownloadFolderNr--;
                                if ((mListDownLoadFiles == null) || (mListDownLoadFiles.size() <= 0)) {
                                    if(mCurrentDownloadFolderNr == 0) {
                                        Resources res = myActivity.getResources();
                                        strErrorMessage += res.getString(R.string.cloud_access_no_download_files);
                                        strErrorMessage = strErrorMessage.replace("#download_ordner#", GetBTBCloudFolderDORRAREN());
                                        strErrorMessage = strErrorMessage.replaceAll("#cloud_konto#", "OneDrive");
                                        mHasErrors = true;
                                        if (cloudAccessListener != null) {
                                            cloudAccessListener.OnDownloadCompleted(this);
                                        }
                                    }
                                } else {
                                    if(mCurrentDownloadFolderNr == 0) {
                                        // After a failed listing nothing is downloaded, so the
                                        // import stamp stays where it was.
                                        if(mHasErrors) {
                                            if (cloudAccessListener != null) {
                                                cloudAccessListener.OnDownloadCompleted(this);
                                            }
                                        } else {
                                            downloadFile(0);
                                        }
                                    }
                                }
                            } else {
                                // A reply without a value array is taken as an error reply, and
                                // its error text ends this listing.
                                StringBuilder strError = new StringBuilder("");
                                getResultError(jsonValues, new StringBuilder(""), strError);
                                onDownloadFilesError(strError.toString());
                            }
                        } catch (Exception ex) {
                            onDownloadFilesError(ex.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * A failed listing counts as finished, with its error kept. The last listing to finish
         * reports the download as completed.
         */
        private void onDownloadFilesError(String strMsg) {
            strErrorMessage += strMsg;
            mHasErrors = true;
            mCurrentDownloadFolderNr--;
            if(mCurrentDownloadFolderNr == 0 && cloudAccessListener != null) {
                cloudAccessListener.OnDownloadCompleted(this);
            }
        }

        /**
         * Returns the name member, else the text after the last '/' of the path member, else an
         * empty string; a path whose only '/' is its first character also gives an empty name.
         */
        private String getItemName(JSONObject jsonItem) {
            String strName = "";
            if(jsonItem != null) {
                if(jsonItem.has("name")) {
                    strName = jsonItem.optString("name");
                } else if(jsonItem.has("path")) {
                    String strPath = jsonItem.optString("path");
                    int nPos = strPath.lastIndexOf('/');
                    if(nPos > 0) {
                        strName = strPath.substring(nPos + 1);
                    }
                }
            }
            return strName;
        }

        /**
         * Downloads the queued files one at a time, each completion starting the next index. Past
         * the last index the newest stamp is saved, when one was found, and the download is
         * reported complete. A failed transfer stops the chain and reports completion with the
         * error, leaving the saved stamp unchanged; files skipped for a bad destination do not
         * stop it.
         */
        private void downloadFile(int nFileNo) {
            if(nFileNo >= mListDownLoadFiles.size()) {
                if(DateHelper.isDateUndef(mNewImportDate) == false) {
                    //Zeitpunkt des letzten Imports für die Neuerungen merken
                    BTBSettings btbSettings = new BTBSettings(myActivity);
                    btbSettings.setLastImportDate(mNewImportDate);
                    btbSettings.setLastImportTime(mNewImportTime);
                    btbSettings.save();
                }
                //Fertig mit Herunterladen, aufrufen Completed Listener
                if(cloudAccessListener != null) {
                    cloudAccessListener.OnDownloadCompleted(this);
                }
            } else {
                String filePath = mListDownLoadFiles.get(nFileNo);
                String destRelFile = mlistDownLoadDestPath.get(nFileNo);
                // Only the folder part of the destination is kept, because the file name is taken
                // from the cloud path below; an empty destination means the app root itself.
                if (destRelFile.length() > 0) {
                    //Verzeichnisanteil des Imports bestimmen
                    int nPos = destRelFile.lastIndexOf('/');
                    if (nPos > 0) {
                        destRelFile = destRelFile.substring(0, nPos);
                    }
                }
                String strFileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                String strName = strFileName.toLowerCase();
                // Project files lose their stamp on disk: BTBProjekt_12_d<stamp>.xml is stored as
                // BTBProjekt_12.xml, so each newer download takes the place of the earlier copy of
                // that project.
                if(strName.startsWith("btbprojekt_") && strName.endsWith(".xml")) {
                    int nPosD = strName.indexOf("_d");
                    if(nPosD > 0) {
                        strFileName = strFileName.substring(0, nPosD) + ".xml";
                    }
                }
                String currentFilename = strFileName;
                FileHelper helper = new FileHelper();
                File currentFile = null;
                File file = helper.getAppRootDir(myActivity, true);
                String strAppRoot = file.getAbsolutePath();
                String strDestFile = strAppRoot + destRelFile;
                String currentDestFilePath = strDestFile + "/" + currentFilename;
                // The target must resolve inside the app root on canonical paths and its folder
                // must be creatable; otherwise this file is skipped without setting an error.
                if(!isInsideFolder(file, new File(currentDestFilePath)) || helper.CreateDir(strDestFile) == false) {
                    //Fehler > nächstes Download
                    downloadFile(nFileNo + 1);
                } else {
                    currentFile = new File(currentDestFilePath);
                    // An existing file is removed first so the download writes a new file rather
                    // than meeting an old one.
                    if(currentFile.exists()) {
                        currentFile.delete();
                    }
                    // One-based file number for progress, fixed in a local because the progress
                    // listener runs later.
                    int lfdFileNr = nFileNo + 1;
                    String contentPath = "me/drive/root:/" + filePath + ":/content";
                    msGraphClient.downloadAsync(contentPath, currentFile, new MSGraphDownloadOperationListener() {
                        @Override
                        public void onDownloadCompleted(MSGraphDownloadOperation msGraphDownloadOperation) {
                            //Automatisch Daten in App-Root importieren
                            FileHelper fileHelper = new FileHelper();
                            // An empty destination marks a project file, which is decrypted when
                            // it is XML and then imported into the app root; report files are only
                            // decrypted when they are XML.
                            String strRelPath = mlistDownLoadDestPath.get(nFileNo);
                            boolean bImport = strRelPath.length() == 0;
                            if (currentDestFilePath.toLowerCase().endsWith(".xml")) {
                                fileHelper.decryptFile(currentDestFilePath);
                            }
                            if (bImport) {
                                String appRootDirName = fileHelper.getAppRootDir(myActivity, true).getAbsolutePath();
                                mBTBimport.ImportProjektData(currentDestFilePath, appRootDirName);
                            }
                            //Nächste Datei herunterladen
                            downloadFile(nFileNo + 1);
                        }

                        @Override
                        public void onDownloadFailed(MSGraphOperationException e, MSGraphDownloadOperation msGraphDownloadOperation) {
                            String strMsg = e.getMessage();
                            strErrorMessage += strMsg;
                            mHasErrors = true;
                            if(cloudAccessListener != null) {
                                cloudAccessListener.OnDownloadCompleted(this);
                            }
                        }

                        @Override
                        public void onDownloadProgress(int total, int current, MSGraphDownloadOperation msGraphDownloadOperation) {
                            if(cloudAccessListener != null) {
                                cloudAccessListener.OnProgress(this, lfdFileNr, mListDownLoadFiles.size(), currentFilename);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Dropbox access through the Dropbox SDK. Login reuses a token kept in shared preferences or
     * starts the OAuth flow, whose token InitAccess collects afterwards. Upload and Download each
     * run as one AsyncTask that does all blocking SDK calls in the background and reports once on
     * the UI thread, with progress sent through publishProgress.
     */
    public static class Dropbox implements CloudDriveInterfaces.CloudAccess {

        private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
        private static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
        private Activity myActivity;
        private Fragment  myFragment;
        private Context myContext;
        private boolean mHasErrors;
        private String mErrorMessage;
        private DbxClientV2 mDbxClientV2;
        private String mAccessToken;
        /**
         * Set when the OAuth flow is started, so InitAccess reads the token only once per flow;
         * without it InitAccess does nothing.
         */
        private boolean mAccessRequested;
        private CloudDriveInterfaces.CloudAccessListener cloudAccessListener;

        /**
         * Works with an activity or a fragment; getMyActivity falls back to the fragment's
         * activity, and the application context taken here is the one the OAuth flow starts from.
         */
        public Dropbox(Activity activity, Fragment fragment) {
            myActivity = activity;
            myFragment = fragment;
            myContext = getMyActivity().getApplicationContext();
            mHasErrors = false;
            mErrorMessage = "";
            mDbxClientV2 = null;
            mAccessToken = "";
            mAccessRequested = false;
            cloudAccessListener = null;
        }

        /**
         * Does nothing while a client exists. Without a saved token it starts the OAuth flow and
         * waits for InitAccess. With a token it builds a client and checks it by fetching the
         * current account: success reports OnLoginCompleted, failure drops client and token in
         * memory and starts the OAuth flow instead.
         */
        @Override
        public void Login() {
            if(mDbxClientV2 == null) {
                Activity activity = getMyActivity();
                InitAccessToken(activity);

                if (mAccessToken == null || mAccessToken.length() == 0) {
                    mAccessRequested = true;
                    Auth.startOAuth2Authentication(myContext, DROPBOX_APP_KEY);
                } else {
                    DbxRequestConfig config = GetDbxRequestConfig();
                    mDbxClientV2 = new DbxClientV2(config, mAccessToken);
                    new Dropbox.GetCurrentAccountTask(mDbxClientV2, new GetCurrentAccountTask.Callback() {

                        @Override
                        public void onComplete(FullAccount result) {
                            cloudAccessListener.OnLoginCompleted(this);
                        }

                        @Override
                        public void onError(Exception e) {
                            mDbxClientV2 = null;
                            mAccessToken = "";
                            mAccessRequested = true;
                            Auth.startOAuth2Authentication(myContext, DROPBOX_APP_KEY);
                        }
                    }).execute();
                }
            }
        }

        /**
         * Prefers the activity given at construction; with none it asks the fragment, which gives
         * null while the fragment is not attached.
         */
        private Activity getMyActivity() {
            Activity activity = myActivity;
            if(activity == null && myFragment != null) {
                activity = myFragment.getActivity();
            }
            return activity;
        }

        /**
         * When no client exists it is built from the saved token so that token can still be
         * revoked. The token is cleared in memory and preferences before revoking, and the client
         * is dropped whichever way the revocation ends.
         */
        @Override
        public void logout() {
            if(mDbxClientV2 == null) {
                InitAccessToken(getMyActivity());
                mDbxClientV2 = GetDbxClientV2();
            }
            if (mDbxClientV2 != null) {
                if (mAccessToken.length() > 0) {
                    mAccessToken = "";
                    // Mode 0 is Context.MODE_PRIVATE, the same preferences file that
                    // InitAccessToken and InitAccess use.
                    SharedPreferences prefs = getMyActivity().getSharedPreferences(getMyActivity().getString(R.string.SHARED_PREFERENCE_FILE_KEYS), 0);
                    prefs.edit().putString("dbx-access-token", mAccessToken).apply();
                }
                new LogoutTask(mDbxClientV2, new LogoutTask.Callback() {
                    @Override
                    public void onComplete() {
                        mDbxClientV2 = null;
                    }

                    @Override
                    public void onError(Exception e) {
                        mDbxClientV2 = null;
                    }
                }).execute();
            }
        }

        /**
         * Loads the saved token only when none is held and an activity is at hand; a missing entry
         * gives an empty token.
         */
        private void InitAccessToken(Activity activity) {
            if (activity != null) {
                if (mAccessToken == null || mAccessToken.length() == 0) {
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.SHARED_PREFERENCE_FILE_KEYS), Context.MODE_PRIVATE);
                    mAccessToken = prefs.getString("dbx-access-token", "");
                }
            }
        }

        /**
         * Consumes the OAuth result only once after Login requested it. The client is rebuilt
         * from the new token before the result is reported. An empty token therefore leaves
         * IsLoggedIn false.
         */
        @Override
        public void InitAccess(Activity activity) {
            if(mAccessRequested) {
                if (activity != null) {
                    mAccessRequested = false;
                    mAccessToken = Auth.getOAuth2Token();
                    if (mAccessToken == null) {
                        mAccessToken = "";
                    }
                    mDbxClientV2 = GetDbxClientV2();
                    if (mAccessToken.length() > 0) {
                        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.SHARED_PREFERENCE_FILE_KEYS), Context.MODE_PRIVATE);
                        prefs.edit().putString("dbx-access-token", mAccessToken).apply();
                        cloudAccessListener.OnLoginCompleted(this);
                    } else {
                        mHasErrors = true;
                        mErrorMessage = getMyActivity().getResources().getString(R.string.cloud_access_dropbox_no_connection);
                        cloudAccessListener.OnLoginFailed(this);
                    }
                }
            }
        }

        /**
         * Builds a client only from a non-empty token; callers treat a null result as not logged
         * in.
         */
        private DbxClientV2 GetDbxClientV2() {
            DbxClientV2 client = null;
            if(mAccessToken != null && mAccessToken.length() > 0) {
                DbxRequestConfig config = GetDbxRequestConfig();
                client = new DbxClientV2(config, mAccessToken);
            }
            return client;
        }

        /**
         * When the system property "btb.dropbox.host" is set (e.g. "http://127.0.0.1:8765"), every
         * SDK request goes to that host instead of the Dropbox hosts; otherwise the SDK's own
         * requestor is used.
         */
        private static DbxRequestConfig GetDbxRequestConfig() {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("Bautagebuch.relax");
            final String strHost = System.getProperty("btb.dropbox.host");
            if (strHost != null && strHost.length() > 0) {
                final HttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
                builder = builder.withHttpRequestor(new HttpRequestor() {
                    private String toHost(String url) {
                        return strHost + url.substring(url.indexOf('/', "https://".length()));
                    }

                    // Each request kind goes through the standard requestor with only the address
                    // rewritten; headers pass through unchanged.
                    @Override
                    public Response doGet(String url, Iterable<Header> headers) throws IOException {
                        return requestor.doGet(toHost(url), headers);
                    }

                    @Override
                    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                        return requestor.startPost(toHost(url), headers);
                    }

                    @Override
                    public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
                        return requestor.startPostInStreamingMode(toHost(url), headers);
                    }

                    @Override
                    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                        return requestor.startPut(toHost(url), headers);
                    }
                });
            }
            return builder.build();
        }


        @Override
        public boolean IsLoggedIn() {
            boolean bLoggedIn = false;
            if(mDbxClientV2 != null) {
                bLoggedIn = true;
            }
            return bLoggedIn;
        }

        @Override
        public boolean hasErrors() {
            return mHasErrors;
        }

        @Override
        public String getErrorMessage() {
            return mErrorMessage;
        }

        @Override
        public void setCloudAccessListener(Object listener) {
            if(listener != null) {
                if(listener instanceof CloudDriveInterfaces.CloudAccessListener) {
                    cloudAccessListener = (CloudDriveInterfaces.CloudAccessListener) listener;
                }
            }
        }

        /**
         * Runs only with a client; without one no task is started and no listener is called.
         */
        @Override
        public void Download(String BTBCloudFolder) {
            mErrorMessage = "";
            mHasErrors = false;
            if (mDbxClientV2 != null) {
                new DownloadFilesTask(BTBCloudFolder, getMyActivity(), mDbxClientV2, new DownloadFilesTask.Callback() {
                    @Override
                    public void onDownloadComplete(String strError) {
                        if(cloudAccessListener != null) {
                            cloudAccessListener.OnDownloadCompleted(this);
                        }
                    }

                    @Override
                    public void setProgress(int nPos, int nMax, String strFileName) {
                        if(cloudAccessListener != null) {
                            cloudAccessListener.OnProgress(this, nPos, nMax, strFileName);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        String strMsg = e.getMessage();
                        mErrorMessage += strMsg;
                        mHasErrors = true;
                        if(cloudAccessListener != null) {
                            cloudAccessListener.OnDownloadCompleted(this);
                        }
                    }
                }).execute();
            }
        }

        /**
         * Starts the upload task with the client currently held; task errors are appended to the
         * message and still end with OnUploadCompleted.
         */
        @Override
        public void Upload(String sourceFolder, String BTBCloudFolder) {
            mHasErrors = false;
            mErrorMessage = "";
            new UploadFilesTask(sourceFolder, BTBCloudFolder, mDbxClientV2, new UploadFilesTask.Callback() {
                @Override
                public void onUploadComplete(String strError) {
                    if(cloudAccessListener != null) {
                        cloudAccessListener.OnUploadCompleted(this);
                    }
                }

                @Override
                public void setProgress(int nPos, int nMax, String strFileName) {
                    if(cloudAccessListener != null) {
                        cloudAccessListener.OnProgress(this, nPos, nMax, strFileName);
                    }
                }

                @Override
                public void onError(Exception e) {
                    mErrorMessage += e.getMessage();
                    mHasErrors = true;
                    if(cloudAccessListener != null) {
                        cloudAccessListener.OnUploadCompleted(this);
                    }
                }
            }).execute();
        }

        @Override
        public void setActivityResult(int requestCode, int resultCode, Intent data) {

        }


        /**
         * Uploads a whole local folder in the background: it collects folders and files first,
         * deletes the matching cloud folder, recreates every folder, then uploads each file with
         * overwrite. The first exception stops the run and is reported through onError on the UI
         * thread; success returns the cloud folder path.
         */
        private static class UploadFilesTask extends AsyncTask<Void, Integer, String> {

            public interface Callback {
                void onUploadComplete(String strError);
                void setProgress(int nPos, int nMax, String strFileName);
                void onError(Exception e);
            }

            private Exception mException;
            private final DbxClientV2 mDbxClient;
            private final Callback mCallback;
            /**
             * Folder names are relative to the source's parent, so the first entry is the source
             * folder's own name; the file list leaves out .crypt copies.
             */
            private List<File> mListUploadFiles = null;
            private List<String> mListUploadFolderNames = null;
            /**
             * Parent path of the source, lowercased; only its length is used when cutting folder
             * names.
             */
            private String mUploadSourceRootName = null;
            private String mCurrentUploadFilename;
            private String mSourceRootPath;
            private String mDestRootPath;

            UploadFilesTask(String sourceRootPath, String destRootPath, DbxClientV2 dbxClient, Callback callback) {
                mSourceRootPath = sourceRootPath;
                mDestRootPath = destRootPath;
                mDbxClient = dbxClient;
                mCallback = callback;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onUploadComplete(s);
                }
            }

            /**
             * Walks depth first and adds a folder before its contents, so the folder list holds
             * parents ahead of children. For source /x/Projekt_7 the names run Projekt_7,
             * Projekt_7/Bautagebuch and so on. Files ending in .crypt are left out, so temporary
             * encrypted copies are not sent as files of their own.
             */
            private void getUploadFiles(File srcFile) {
                if(srcFile.isDirectory() == true) {
                    String strUploadFolderName = srcFile.getAbsolutePath().substring(mUploadSourceRootName.length() + 1);
                    mListUploadFolderNames.add(strUploadFolderName);
                    File[] files = srcFile.listFiles();
                    if (files != null && files.length > 0) {
                        for (int n = 0; n < files.length; n++) {
                            getUploadFiles(files[n]);
                        }
                    }
                } else {
                    if(srcFile.isFile()) {
                        String strlwrFilename = srcFile.getName().toLowerCase();
                        if(!(strlwrFilename.endsWith(".crypt"))) {
                            mListUploadFiles.add(srcFile);
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread and passes the one-based file number, the total count and
                // the current relative name.
                mCallback.setProgress(values[0], mListUploadFiles.size(), mCurrentUploadFilename);
            }

            @Override
            protected String doInBackground(Void... ignore) {
                try {
                    if(mListUploadFiles == null) {
                        mListUploadFiles = new ArrayList<File>();
                    }
                    mListUploadFiles.clear();
                    if(mListUploadFolderNames == null) {
                        mListUploadFolderNames = new ArrayList<String>();
                    }
                    mListUploadFolderNames.clear();
                    // A source without a '/' after its first character collects nothing, and the
                    // task then returns null without setting an error.
                    int nLastPos = mSourceRootPath.lastIndexOf("/");
                    if(nLastPos > 0) {
                        mUploadSourceRootName = mSourceRootPath.substring(0, nLastPos).toLowerCase();
                        getUploadFiles(new File(mSourceRootPath));
                    }
                    if(mListUploadFiles != null && mListUploadFiles.size() > 0) {
                        // The cloud root is the destination plus the source folder's name, for
                        // example /SYNC/BTB/Projekt_7.
                        String strCloudFolderRoot = mDestRootPath + "/" + mListUploadFolderNames.get(0);
                        Metadata folderMetadata = null;
                        try {
                            folderMetadata = mDbxClient.files().getMetadata(strCloudFolderRoot);    //Nur, wenn nicht vorhanden, abfangen (ohne Fehlermeldung)
                        } catch (DbxException exMetadata) {
                            folderMetadata = null;
                        }
                        // A failing metadata call counts as an absent folder; an existing cloud
                        // copy is deleted with all its contents, so the upload replaces it
                        // entirely instead of merging.
                        if(folderMetadata != null) {
                            //Dropbox-Ordner wird gelöscht und neu angelegt
                            mDbxClient.files().deleteV2(strCloudFolderRoot);
                        }
                        // Folders are created in list order, parents first.
                        for(int n = 0; n < mListUploadFolderNames.size(); n++) {
                            String strName = mDestRootPath + "/" + mListUploadFolderNames.get(n);
                            mDbxClient.files().createFolderV2(strName);
                        }

                        for (int n = 0; n < mListUploadFiles.size(); n++) {
                            File fileUpload = mListUploadFiles.get(n);
                            mCurrentUploadFilename = fileUpload.getAbsolutePath();
                            // Relative name under the source folder:
                            // /x/Projekt_7/Bautagebuch/a.jpg gives Bautagebuch/a.jpg and the
                            // remote path /SYNC/BTB/Projekt_7/Bautagebuch/a.jpg.
                            mCurrentUploadFilename = mCurrentUploadFilename.substring(mSourceRootPath.length() + 1);
                            String strRemoteFile = strCloudFolderRoot + "/" + mCurrentUploadFilename;
                            publishProgress(n+1);
                            String strFileName = fileUpload.getAbsolutePath();
                            File fileToUpload = fileUpload;
                            boolean bDeleteFile = false;
                            // XML goes up from an encrypted .crypt copy that is deleted
                            // afterwards; for other files CompressImageFile is called and the file
                            // at the original path is uploaded whatever it returns.
                            if(strFileName.toLowerCase().endsWith(".xml")) {
                                String cryptedFileName = strFileName + ".crypt";
                                FileHelper cryptHandler = new FileHelper();
                                cryptHandler.encryptFile(strFileName, cryptedFileName);
                                fileToUpload = new File(cryptedFileName);
                                bDeleteFile = true;
                            } else if(GraphicsHelper.CompressImageFile(strFileName)) {
                                fileToUpload = new File(strFileName);
                            }
                            // try-with-resources closes the stream even when the upload throws.
                            try (FileInputStream in = new FileInputStream(fileToUpload)) {
                                mDbxClient.files().uploadBuilder(strRemoteFile).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                            }
                            if(bDeleteFile) {
                                try {
                                    fileToUpload.delete();
                                } catch (Exception e) {
                                }
                            }
                        }
                        return strCloudFolderRoot;
                    }
                } catch (DbxException exUploadFiles) {
                    mException = exUploadFiles;
                } catch (Exception exUploadFiles) {
                    mException = exUploadFiles;
                }
                return null;
            }
        }

        /**
         * Downloads one file, given as metadata, to a fixed local path, creating the parent folder
         * first; the number passed at construction is published as progress before the transfer
         * starts.
         */
        private static class DownloadFileTask extends AsyncTask<FileMetadata, Integer, File> {

            public interface Callback {
                void onDownloadComplete(File result);
                void setProgress(int nPos);
                void onError(Exception e);
            }

            private Exception mException;
            private Integer mDownloadNo;
            private File mDestFilePath;
            private final DbxClientV2 mDbxClient;
            private final DownloadFileTask.Callback mCallback;

            DownloadFileTask(Integer downloadNo, File destFilePath, DbxClientV2 dbxClient, DownloadFileTask.Callback callback) {
                mDownloadNo = downloadNo;
                mDestFilePath = destFilePath;
                mDbxClient = dbxClient;
                mCallback = callback;
            }

            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onDownloadComplete(result);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                mCallback.setProgress(values[0]);
            }

            @Override
            protected File doInBackground(FileMetadata... params) {
                FileMetadata metadata = params[0];
                try {
                    publishProgress(mDownloadNo);

                    String downloadPath = mDestFilePath.getAbsolutePath();
                    int nPos = downloadPath.lastIndexOf("/");
                    String folderPath = downloadPath.substring(0, nPos);
                    File parentFolder = new File(folderPath);
                    if (!parentFolder.exists()) {
                        boolean bCreated = parentFolder.mkdirs();
                        if (bCreated == false) {
                            mException = new RuntimeException("Ordner kann nicht angelegt werden: " + parentFolder);
                            return null;
                        }
                    } else {
                        if(!parentFolder.isDirectory()) {
                            mException = new IllegalStateException("Download-Pfad ist kein Ordner: " + parentFolder);
                            return null;
                        }
                    }

                    OutputStream outputStream = new FileOutputStream(mDestFilePath);
                    mDbxClient.files().download(metadata.getPathLower(), metadata.getRev())
                            .download(outputStream);
                    return mDestFilePath;
                } catch (DbxException | IOException e) {
                    mException = e;
                }
                return null;
            }
        }

        /**
         * Does the whole Dropbox download in the background: reads the last import stamp, collects
         * the wanted files recursively, downloads them one by one into the app root, decrypts XML,
         * imports project files and saves the newest stamp. Files whose destination would leave
         * the app root are skipped; the first failing transfer or folder problem stops the run
         * with that exception.
         */
        private static class DownloadFilesTask extends AsyncTask<Void, Integer, String> {

            public interface Callback {
                void onDownloadComplete(String strError);
                void setProgress(int nPos, int nMax, String strFileName);
                void onError(Exception e);
            }

            private Activity mActivity;
            private Exception mException;
            private String mRootDestPath;
            private String mSourcePath;
            private final DbxClientV2 mDbxClient;
            private final DownloadFilesTask.Callback mCallback;
            String mCurrentDownloadFilename = "";
            private List<FileMetadata> mListDownloadFiles = null;
            private Date mLastImportDate;
            private Time mLastImportTime;
            private Date mNewImportDate;
            private Time mNewImportTime;
            private BTBImport mBTBimport;

            DownloadFilesTask(String sourcePath, Activity activity, DbxClientV2 dbxClient, Callback callback) {
                mActivity = activity;
                mSourcePath = sourcePath;
                mDbxClient = dbxClient;
                mCallback = callback;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onDownloadComplete(s);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                mCallback.setProgress(values[0], mListDownloadFiles.size(), mCurrentDownloadFilename);
            }

            @Override
            protected String doInBackground(Void... ignore) {
                try {
                    BTBSettings btbSettings = new BTBSettings(mActivity);
                    mLastImportDate = btbSettings.getLastImportDate();
                    mLastImportTime = btbSettings.getLastImportTime();
                    mNewImportDate = DateHelper.getDateUndef();
                    mNewImportTime = DateHelper.getTimeUndef();
                    mBTBimport = null;
                    mBTBimport = new BTBImport();

                    FileHelper appRootDirUtils = new FileHelper();
                    File appRootDir = appRootDirUtils.getAppRootDir(mActivity, true);
                    mRootDestPath = appRootDir.getAbsolutePath();
                    if(mListDownloadFiles == null) {
                        mListDownloadFiles = new ArrayList<FileMetadata>();
                    }
                    mListDownloadFiles.clear();
                    getDownloadMetadataFiles(mSourcePath);
                    // An empty result is turned into an exception, so a run that finds nothing new
                    // reports through onError rather than onDownloadComplete.
                    if(mListDownloadFiles.size() > 0) {
                        FileHelper appFileHelper = new FileHelper();
                        boolean bError = false;

                        int nFileNo = 0;
                        while (nFileNo < mListDownloadFiles.size() && bError == false) {
                            FileMetadata metadata = mListDownloadFiles.get(nFileNo);
                            String destPath = getDestPath(metadata);
                            mCurrentDownloadFilename = metadata.getName();
                            // Progress is published before the path check, so skipped files still
                            // advance the count.
                            publishProgress(nFileNo + 1);

                            File destFilePath = new File(destPath);
                            // Canonical paths keep downloads inside the app root; a file that
                            // would land elsewhere is skipped without an error.
                            if (!isInsideFolder(new File(mRootDestPath), destFilePath)) {
                                nFileNo++;
                                continue;
                            }

                            String downloadPath = destFilePath.getAbsolutePath();
                            int nPos = downloadPath.lastIndexOf("/");
                            String folderPath = downloadPath.substring(0, nPos);
                            File parentFolder = new File(folderPath);
                            if (!parentFolder.exists()) {
                                boolean bCreated = parentFolder.mkdirs();
                                if (bCreated == false) {
                                    mException = new RuntimeException("Ordner kann nicht angelegt werden: " + parentFolder);
                                    return null;
                                }
                            } else {
                                if (!parentFolder.isDirectory()) {
                                    mException = new IllegalStateException("Download-Pfad ist kein Ordner: " + parentFolder);
                                    return null;
                                }
                            }

                            OutputStream outputStream = new FileOutputStream(destFilePath);
                            try {
                                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev())
                                        .download(outputStream);
                                // The stream is flushed after the transfer and closed in finally,
                                // whether the transfer failed or not.
                                outputStream.flush();
                            } catch (DbxException ex) {
                                mException = ex;
                                bError = true;
                            } catch (Exception ex) {
                                mException = ex;
                                bError = true;
                            } finally {
                                outputStream.close();
                            }
                            if (bError) {
                                return null;
                            }
                            String strDownloadFile = destFilePath.getAbsolutePath();
                            boolean bImport = false;
                            // Only paths with a btbprojekt_ file name after a '/' are imported;
                            // report files are stored and, when XML, decrypted.
                            if(strDownloadFile.toLowerCase().indexOf("/btbprojekt_") > 0) {
                                bImport = true;
                            }
                            if (strDownloadFile.toLowerCase().endsWith(".xml")) {
                                appFileHelper.decryptFile(strDownloadFile);
                            }
                            if(bImport) {
                                mBTBimport.ImportProjektData(strDownloadFile, mRootDestPath);
                            }
                            nFileNo++;
                        }
                        // The stamp is saved only after every listed file was handled, so a run
                        // that stopped early starts again from the old stamp next time.
                        if(DateHelper.isDateUndef(mNewImportDate) == false) {
                            //Zeitpunkt des letzten Imports für die Neuerungen auf Drop Box merken
                            btbSettings.setLastImportDate(mNewImportDate);
                            btbSettings.setLastImportTime(mNewImportTime);
                            btbSettings.save();
                        }
                    } else {
                        mException = new RuntimeException("Keine neuen Download-Dateien auf: Dropbox/Apps/SampleCorp" + mSourcePath);
                        return null;
                    }
                    return mSourcePath;
                } catch (DbxException exMetadata) {
                    mException = exMetadata;
                } catch (Exception exDownloadFiles) {
                    mException = exDownloadFiles;
                }
                return null;
            }

            /**
             * Lists a folder page by page, recursing into accepted subfolders and adding accepted
             * files. All files are collected before any download begins, so the stamp filter has
             * already moved mNewImportDate to the newest accepted stamp by then.
             */
            private void getDownloadMetadataFiles(String strFolderPath) throws DbxException {
                ListFolderResult result = mDbxClient.files().listFolder(strFolderPath);
                while(result != null) {
                    List<Metadata> entries = result.getEntries();
                    Metadata metadata;
                    for (int n = 0; n < entries.size(); n++) {
                        metadata = entries.get(n);
                        if(IsMetadataToDownload(metadata)) {
                            if(metadata instanceof FolderMetadata) {
                                getDownloadMetadataFiles(metadata.getPathDisplay());
                            } else if(metadata instanceof FileMetadata) {
                                FileMetadata file = (FileMetadata)metadata;
                                mListDownloadFiles.add(file);
                            }
                        }
                    }
                    // A folder with more entries than one result goes on with the cursor.
                    result = result.getHasMore() ? mDbxClient.files().listFolderContinue(result.getCursor()) : null;
                }
            }

            /**
             * Filters by lowercased path. Folders: TBUpload itself, and folders below it whose
             * fifth segment contains _btbtagesbericht_ with a newer stamp; split('/') puts an
             * empty string first, so /sync/btb/tbupload/p7_d<stamp>_btbtagesbericht_3 has that
             * name at index 4. A subfolder deeper down is judged by that same segment. Files:
             * btbprojekt_*.xml directly under /sync/btb with a newer stamp, or any path containing
             * _btbtagesbericht_.
             */
            private boolean IsMetadataToDownload(Metadata metadata) {
                boolean bMetadataToDownload = false;
                if(metadata instanceof FolderMetadata) {
                    String strLowerPath = metadata.getPathLower();
                    if(strLowerPath.startsWith("/sync/btb/tbupload/")) {
                        String[] strPathContent = strLowerPath.split("/");
                        if(strPathContent.length > 4) {
                            if(strPathContent[4].indexOf("_btbtagesbericht_") > 0) {
                                bMetadataToDownload = IsValidImportDateTime(strPathContent[4]);
                            }
                        }
                    } else if(strLowerPath.equalsIgnoreCase("/sync/btb/tbupload")) {
                        bMetadataToDownload = true;
                    }
                } else if(metadata instanceof FileMetadata) {
                    String strLowerPath = metadata.getPathLower();
                    if(strLowerPath.startsWith("/sync/btb/btbprojekt_") && strLowerPath.endsWith(".xml")) {
                        bMetadataToDownload = IsValidImportDateTime(metadata.getName());
                    } else {
                        if(strLowerPath.indexOf("_btbtagesbericht_") > 0) {
                            bMetadataToDownload = true;
                        }
                    }
                }
                return bMetadataToDownload;
            }

            /**
             * Reads the 14 characters after the first '_d' as yyyyMMddHHmmss without checking that
             * they are digits, and applies the newer-than-last-import rule, raising the run's
             * newest stamp on the way.
             */
            private boolean IsValidImportDateTime(String strName) {
                boolean bValid = false;
                //Dateien mit Datum und Zeit-Stempel überprüfen
                if(strName != null && strName.length() > 0) {
                    strName = strName.toLowerCase();
                    int nPos = strName.indexOf("_d");
                    if(nPos > 0) {
                        String strDateTime = strName.substring(nPos + 2);
                        String strPhoneDate = strDateTime.substring(6, 8) + "." + strDateTime.substring(4, 6) + "." + strDateTime.substring(0, 4);
                        String strPhoneTime = strDateTime.substring(8, 10) + ":" + strDateTime.substring(10, 12) + ":" + strDateTime.substring(12, 14);
                        Date phoneDate = DateHelper.DateFromString(strPhoneDate, Locale.GERMANY );
                        Time phoneTime = DateHelper.TimeFromString(strPhoneTime);
                        //Jetzt Prüfen, ob DropBox-Dateizeit neuer als Zeitpunkt der letzten Datenimport ist
                        int nCompare = DateHelper.CompareDates(phoneDate, mLastImportDate);
                        if (nCompare > 0) {
                            nCompare = 1;
                        } else {
                            if (nCompare == 0) {
                                nCompare = DateHelper.CompareTimes(phoneTime, mLastImportTime);
                                if (nCompare > 0) {
                                    nCompare = 1;
                                } else {
                                    if (nCompare == 0) {
                                        nCompare = 0;
                                    } else {
                                        nCompare = -1;
                                    }
                                }
                            } else {
                                nCompare = -1;
                            }
                        }
                        if(nCompare > 0) {
                            //Datei ist neuer > mit Daten importieren und Datum / Zeit merken
                            bValid = true;
                            nCompare = DateHelper.CompareDates(phoneDate, mNewImportDate);
                            if (nCompare > 0) {
                                nCompare = 1;
                            } else {
                                if (nCompare == 0) {
                                    nCompare = DateHelper.CompareTimes(phoneTime, mNewImportTime);
                                    if (nCompare > 0) {
                                        nCompare = 1;
                                    } else {
                                        if (nCompare == 0) {
                                            nCompare = 0;
                                        } else {
                                            nCompare = -1;
                                        }
                                    }
                                } else {
                                    nCompare = -1;
                                }
                            }
                            if (nCompare > 0) {
                                //Neuer Zeitstempel merken
                                mNewImportDate = phoneDate;
                                mNewImportTime = phoneTime;
                            }
                        }
                    }
                }
                return bValid;
            }

            /**
             * Maps a cloud file to its local path under the app root. Project XML directly under
             * /sync/btb drops the stamp: BTBProjekt_12_d<stamp>.xml becomes
             * <root>/BTBProjekt_12.xml. A report file needs at least six segments with the report
             * folder at index 4, so /SYNC/BTB/TBUpload/P7_D<stamp>_BTBTagesbericht_3/a.jpg becomes
             * <root>/Projekt_7/Bautagebuch/BTBTagesbericht_3/a.jpg in display case. Any other file
             * maps to the root folder itself.
             */
            private String getDestPath(FileMetadata metadata) {
                String strDestPath = mRootDestPath + "/";
                String strName = metadata.getName();
                String strLowerPath = metadata.getPathLower();
                String strSourcePath = metadata.getPathDisplay();
                if(strLowerPath.startsWith("/sync/btb/btbprojekt_") && strLowerPath.endsWith(".xml")) {
                    int nPos = strName.toLowerCase().indexOf("_d");
                    if(nPos > 0) {
                        strDestPath += strName.substring(0, nPos) + ".xml";
                    } else {
                        strDestPath += strName;
                    }
                } else {
                    //Verzeichnisstruktur abarbeiten: Tagesbericht-Ordner unter Projekt_nnn/Bautagebuch ablegen
                    String[] strArrayPathDisplay = strSourcePath.split("/");
                    String[] strArrayPathLower = strLowerPath.split("/");
                    if(strArrayPathLower.length >= 6) {
                        if (strLowerPath.startsWith("/sync/btb/tbupload/")) {
                            int nPos = strArrayPathLower[4].indexOf("_btbtagesbericht_");
                            if (nPos > 0) {
                                int nPosD = strArrayPathLower[4].indexOf("_d");
                                if (nPosD > 0) {
                                    String strBTBPath = "Projekt_" + strArrayPathDisplay[4].substring(1, nPosD) + "/Bautagebuch/";
                                    strBTBPath += strArrayPathDisplay[4].substring(nPos + 1);
                                    for (int n = 5; n < strArrayPathDisplay.length; n++) {
                                        strBTBPath += "/" + strArrayPathDisplay[n];
                                    }
                                    strDestPath += strBTBPath;
                                }
                            }
                        }
                    }
                }
                return strDestPath;
            }
        }

        /**
         * Fetches the current account in the background only to prove that the saved token still
         * works; any failure arrives as onError.
         */
        private static class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

            public interface Callback {
                void onComplete(FullAccount result);
                void onError(Exception e);
            }

            private final DbxClientV2 mDbxClient;
            private final Callback mCallback;
            private Exception mException;

            GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
                mDbxClient = dbxClient;
                mCallback = callback;
            }

            @Override
            protected void onPostExecute(FullAccount result) {
                super.onPostExecute(result);
                if (mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onComplete(result);
                }
            }

            @Override
            protected FullAccount doInBackground(Void... params) {
                try {
                    return mDbxClient.users().getCurrentAccount();
                } catch (DbxException e) {
                    mException = e;
                }
                return null;
            }
        }

        /**
         * Lists one folder, given as the first execute argument, in the background and hands back
         * the first page of entries.
         */
        private static class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

            public interface Callback {
                void onDataLoaded(ListFolderResult result);
                void onError(Exception e);
            }

            private final DbxClientV2 mDbxClient;
            private final Callback mCallback;
            private Exception mException;

            public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
                mDbxClient = dbxClient;
                mCallback = callback;
            }

            @Override
            protected void onPostExecute(ListFolderResult result) {
                super.onPostExecute(result);

                if (mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onDataLoaded(result);
                }
            }

            @Override
            protected ListFolderResult doInBackground(String... params) {
                try {
                    return mDbxClient.files().listFolder(params[0]);
                } catch (DbxException e) {
                    mException = e;
                }
                return null;
            }
        }

        /**
         * Revokes the client's token in the background. A revocation error is only printed and
         * never stored, so onPostExecute always takes the onComplete branch.
         */
        private static class LogoutTask extends AsyncTask<Void, Void, Void> {

            public interface Callback {
                void onComplete();
                void onError(Exception e);
            }

            private final DbxClientV2 mDbxClient;
            private final Callback mCallback;
            private Exception mException;

            LogoutTask(DbxClientV2 dbxClient, Callback callback) {
                mDbxClient = dbxClient;
                mCallback = callback;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (mException != null) {
                    mCallback.onError(mException);
                } else {
                    mCallback.onComplete();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mDbxClient.auth().tokenRevoke();
                } catch (DbxException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    /**
     * Reads the saved account right away; reInit repeats this so a changed account setting gets a
     * new drive object.
     */
    public CloudDrive(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
        init();
    }

    public void reInit() {
        init();
    }

    /**
     * Picks the drive by the saved account name, ignoring case. Any other name, or none, leaves
     * mCloudAccess null with an empty folder, which later calls answer with an immediate
     * completion and an account error. A new drive object starts logged out, so the first transfer
     * after init goes through Login.
     */
    private void init() {
        mBTBCloudFolder = "";
        BTBSettings btbSettings = new BTBSettings(mActivity);
        mNameCloudAccount = btbSettings.getImportAccountName();
        mCloudAccess = null;
        if(mNameCloudAccount != null && mNameCloudAccount.equalsIgnoreCase("OneDrive")) {
            mCloudAccess = new MSGraphOneDrive(mActivity);
            mCloudAccess.setCloudAccessListener(this);
            mBTBCloudFolder = btbSettings.getImportAccountFolder();
        } else if(mNameCloudAccount != null && mNameCloudAccount.equalsIgnoreCase("Dropbox")) {
            mCloudAccess = new Dropbox(mActivity, mFragment);
            mCloudAccess.setCloudAccessListener(this);
            mBTBCloudFolder = "/SYNC/BTB";
        }
    }

    /**
     * Passed straight to the drive; both drive types leave it empty.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if(mCloudAccess != null) {
            mCloudAccess.setActivityResult(requestCode, resultCode, data);
        }
    }

    public String getAccountName() {
        return mNameCloudAccount;
    }

    /**
     * null clears the listener; an object of another type leaves the old one in place. The two
     * setters below follow the same rule.
     */
    public void setCloudDriveLoginListener(Object listener) {
        if(listener == null) {
            mLoginListener = null;
        } else {
            if(listener instanceof CloudDriveLoginListener) {
                mLoginListener = (CloudDriveLoginListener) listener;
            }
        }
    }

    public void setCloudDriveDownloadListener(Object listener) {
        if(listener == null) {
            mDownloadListener = null;
        } else {
            if(listener instanceof CloudDriveDownloadListener) {
                mDownloadListener = (CloudDriveDownloadListener) listener;
            }
        }
    }

    public void setCloudDriveUploadListener(Object listener) {
        if(listener == null) {
            mUploadListener = null;
        } else {
            if(listener instanceof CloudDriveUploadListener) {
                mUploadListener = (CloudDriveUploadListener) listener;
            }
        }
    }

    /**
     * When not logged in, the upload is remembered through bUpload and started from
     * OnLoginCompleted; otherwise it starts at once. With no drive the upload listener hears
     * completion immediately, and hasErrors then answers true.
     */
    public void Upload(String sourcePath) {
        if(mCloudAccess != null) {
            bUpload = true;
            bUploading = true;
            bDownLoad = false;
            bDownLoading = false;
            mUploadFolder = sourcePath;
            if(mCloudAccess.IsLoggedIn() == false) {
                mCloudAccess.Login();
            } else {
                mCloudAccess.Upload(mUploadFolder, mBTBCloudFolder);
            }
        } else {
            if(mUploadListener != null) {
                mUploadListener.OnUploadCompleted(this);
            }
        }
    }

    /**
     * Exceptions from the drive's logout are caught and printed, so a failing logout does not
     * reach the caller.
     */
    public void logout() {
        if(mCloudAccess != null) {
            try {
                mCloudAccess.logout();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A plain login: clearing the pending flags makes OnLoginCompleted report to the login
     * listener. When already logged in, nothing is called back.
     */
    public void login() {
        if(mCloudAccess != null) {
            bUpload = false;
            bDownLoad = false;
            if(mCloudAccess.IsLoggedIn() == false) {
                mCloudAccess.Login();
            }
        } else {
            if(mLoginListener != null) {
                mLoginListener.OnLoginCompleted(this);
            }
        }
    }

    /**
     * Dropbox picks up the OAuth token only through this call, after Login has started the flow;
     * the OneDrive side ignores it.
     */
    public void InitAccess(Activity activity) {
        if(mCloudAccess != null) {
            mCloudAccess.InitAccess(activity);
        }
    }

    /**
     * Marks a download as pending and running; when a login is needed first, OnLoginCompleted
     * starts the download afterwards.
     */
    public void DownLoad() {
        if(mCloudAccess != null) {
            bUpload = false;
            bUploading = false;
            bDownLoad = true;
            bDownLoading = true;
            if(mCloudAccess.IsLoggedIn() == false) {
                mCloudAccess.Login();
            } else {
                mCloudAccess.Download(mBTBCloudFolder);
            }
        } else {
            if(mDownloadListener != null) {
                mDownloadListener.OnDownloadCompleted(this);
            }
        }
    }

    /**
     * Runs the same steps as DownLoad; both drive types fetch report folders as part of every
     * download.
     */
    public void DownLoadTagesbericht() {
        if(mCloudAccess != null) {
            bUpload = false;
            bUploading = false;
            bDownLoad = true;
            bDownLoading = true;
            if(mCloudAccess.IsLoggedIn() == false) {
                mCloudAccess.Login();
            } else {
                mCloudAccess.Download(mBTBCloudFolder);
            }
        } else {
            if(mDownloadListener != null) {
                mDownloadListener.OnDownloadCompleted(this);
            }
        }
    }

    /**
     * Called after a login attempt completes, which on OneDrive includes one that ended without a
     * connection, so IsLoggedIn is checked again. A pending download or upload is then started, or
     * reported complete with the drive's error, and its flag cleared; without pending work the
     * login listener is told.
     */
    @Override
    public void OnLoginCompleted(Object source) {
        if(bDownLoad) {
            bDownLoad = false;
            if(mCloudAccess.IsLoggedIn()) {
                mCloudAccess.Download(mBTBCloudFolder);
            } else {
                if(mDownloadListener != null) {
                    mDownloadListener.OnDownloadCompleted(this);
                }
            }
        } else if(bUpload) {
            bUpload = false;
            if(mCloudAccess.IsLoggedIn()) {
                mCloudAccess.Upload(mUploadFolder, mBTBCloudFolder);
            } else {
                if(mUploadListener != null) {
                    mUploadListener.OnUploadCompleted(this);
                }
            }
        } else {
            if(mLoginListener != null) {
                mLoginListener.OnLoginCompleted(this);
            }
        }
    }

    /**
     * Reports the failure as a completed transfer or login; the pending flags stay set here until
     * the next Upload, DownLoad or login call resets them.
     */
    @Override
    public void OnLoginFailed(Object source) {
        if(bDownLoad) {
            if(mDownloadListener != null) {
                mDownloadListener.OnDownloadCompleted(this);
            }
        } else if(bUpload) {
            if(mUploadListener != null) {
                mUploadListener.OnUploadCompleted(this);
            }
        } else {
            if(mLoginListener != null) {
                mLoginListener.OnLoginCompleted(this);
            }
        }
    }

    /**
     * Passes completion on with this CloudDrive as source, so listeners never see the drive
     * object.
     */
    @Override
    public void OnDownloadCompleted(Object source) {
        if(mDownloadListener != null) {
            mDownloadListener.OnDownloadCompleted(this);
        }
    }

    @Override
    public void OnUploadCompleted(Object source) {
        if(mUploadListener != null) {
            mUploadListener.OnUploadCompleted(this);
        }
    }

    /**
     * Routes progress by the running flags; exceptions thrown by a listener are swallowed so
     * progress reporting cannot break a transfer.
     */
    @Override
    public void OnProgress(Object source, int current, int total, String message) {
        try {
            if (mUploadListener != null && bUploading) {
                mUploadListener.OnUploadProgress(this, current, total, message);
            }
            if (mDownloadListener != null && bDownLoading) {
                mDownloadListener.OnDownloadProgress(this, current, total, message);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * No configured drive counts as an error, so callers go on to show getErrorMessage.
     */
    public boolean hasErrors() {
        if(mCloudAccess != null) {
            return mCloudAccess.hasErrors();
        }
        return true;
    }

    /**
     * Without a drive the message says that no account is set, or, when a name is saved but not
     * supported, that this account is not implemented, with the name put in place of
     * #cloud_konto#.
     */
    public String getErrorMessage() {
        if(mCloudAccess != null) {
            return mCloudAccess.getErrorMessage();
        }
        Resources res = mActivity.getResources();
        String strErrorMsg = res.getString(R.string.cloud_access_no_account);
        if(mNameCloudAccount != null && mNameCloudAccount.length() != 0) {
            strErrorMsg = res.getString(R.string.cloud_access_account_not_implemented);
            strErrorMsg = strErrorMsg.replaceAll("#cloud_konto#", mNameCloudAccount);
        }
        return strErrorMsg;
    }

    /**
     * Screen-side callbacks; completion is reported for success and failure alike, and hasErrors
     * tells the two apart.
     */
    public interface CloudDriveLoginListener {
        void OnLoginCompleted(CloudDrive source);
    }

    public interface CloudDriveDownloadListener {
        void OnDownloadCompleted(CloudDrive source);
        void OnDownloadProgress(CloudDrive source, int current, int total, String message);
    }

    public interface CloudDriveUploadListener {
        void OnUploadCompleted(CloudDrive source);
        void OnUploadProgress(CloudDrive source, int current, int total, String message);
    }

    /**
     * Compares canonical paths, so '..' and symbolic links are resolved first. The separator is
     * added to the base before the prefix test, so /r/sub is inside /r but /rx/a is not; the base
     * itself counts as inside, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cuts the path after its last "/dorraren/" segment, case-insensitively. Example:
     * "Apps/Dorraren/BTB" gives "Apps/Dorraren" (index 4 plus 9). "dorraren/BTB" gives "dorraren". Other
     * paths, including "/dorraren/..." where the match is at index 0, come back unchanged.
     */
    public static String getBTBCloudFolderDORRAREN(String strBTBCloudFolder) {
        String strCloudFolderDORRAREN = strBTBCloudFolder;
        //Prüfen, ob im Pfad ein Ordner DORRAREN enthalten ist; Pfad bis einschließlich dieses Ordners liefern
        int nPos = strBTBCloudFolder.toLowerCase().lastIndexOf("/dorraren/");
        if (nPos > 0) {
            strCloudFolderDORRAREN = strBTBCloudFolder.substring(0, nPos + "/dorraren".length());
        } else if (strBTBCloudFolder.toLowerCase().startsWith("dorraren/")) {
            strCloudFolderDORRAREN = strBTBCloudFolder.substring(0, "dorraren".length());
        }
        return strCloudFolderDORRAREN;
    }
}
