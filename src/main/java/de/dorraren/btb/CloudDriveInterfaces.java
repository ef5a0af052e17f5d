/*
 * Defines the contract for a cloud storage backend: CloudAccess covers setup, login and logout,
 * upload, download and error reporting, and CloudAccessListener receives login, transfer and
 * progress callbacks; logout can throw the Dropbox SDK's DbxException.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.content.Intent;

import com.dropbox.core.DbxException;

public class CloudDriveInterfaces {

    public interface CloudAccess {
        void setCloudAccessListener(Object listener);
        void InitAccess(Activity activity);
        void Login();
        boolean IsLoggedIn();
        void setActivityResult(int requestCode, int resultCode, Intent data);
        void logout() throws DbxException;

        void Upload(String source, String fileId);
        void Download(String fileId);
        boolean hasErrors();
        String getErrorMessage();
    }
    public interface CloudAccessListener {
        void OnLoginCompleted(Object cloudSetup);
        void OnLoginFailed(Object cloudSetup);
        void OnUploadCompleted(Object uploadResult);
        void OnDownloadCompleted(Object downloadResult);
        void OnProgress(Object cloudSetup, int nAction, int nStatus, String strStatus);
    }
}
