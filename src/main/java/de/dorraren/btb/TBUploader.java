/*
 * Uploads a daily-report folder through CloudDrive and reports progress and outcome in dialogs.
 * uploadTagesbericht first checks connectivity. On the first upload it creates the CloudDrive and
 * registers this object as its listener, then shows a progress dialog that cannot be cancelled.
 * Progress callbacks rewrite the dialog text, and the completion callback closes it and shows an
 * error or success alert. Activity results carrying the authorisation request code are forwarded
 * to the CloudDrive.
 */
package de.dorraren.btb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import de.dorraren.btb.helper.NetworkHelper;
import de.dorraren.btb.helper.NumericHelper;

public class TBUploader implements CloudDrive.CloudDriveUploadListener {

    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private Fragment mFragment;
    private CloudDrive mCloudDrive;

    public TBUploader(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    /**
     * Has no effect before the first uploadTagesbericht, because that is where mCloudDrive is
     * created.
     */
    public void InitAccess(Activity activity) {
        if(mCloudDrive != null){
            mCloudDrive.InitAccess(activity);
        }
    }

    /**
     * Returns true whenever the request code matches, even if no CloudDrive exists yet, so the
     * caller knows the result belongs here.
     */
    public boolean setActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;

        // Request-Code der Cloud-Autorisierung
        if(requestCode == BTBConstants.ACTIVITY_RESULT_LINK_DROPBOX) {
            ret = true;

            if(mCloudDrive != null){
                mCloudDrive.setActivityResult(requestCode, resultCode, data);
            }
        }

        return ret;
    }

    public void uploadTagesbericht(String folder) {
        Resources res = mActivity.getResources();

        if ( ! NetworkHelper.IsConnected(mActivity) ) {
            // If Network for the upload is not available,
            // show user a dialog with the error.
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

            // Set the title and message of the dialog
            dialog.setTitle(res.getString(R.string.tagesbericht_upload_dialag_error_no_inet_titel));
            dialog.setMessage(res.getString(R.string.tagesbericht_upload_dialag_error_message_no_internet_access));

            // Displays dialog on screen
            dialog.show();
        }
        else {
            // Created once and reused for later uploads, so the listener is registered only once.
            if(mCloudDrive == null){
                mCloudDrive = new CloudDrive(mActivity, mFragment);
                mCloudDrive.setCloudDriveUploadListener(this);
            }

            if ( mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setTitle("");
                // Not cancelable, so the dialog closes only in OnUploadCompleted.
                mProgressDialog.setCancelable(false);
            }

            mProgressDialog.setMessage(res.getString(R.string.tagesbericht_uploading));
            mProgressDialog.show();

            mCloudDrive.Upload(folder);
        }
    }

    @Override
    public void OnUploadProgress(CloudDrive sender, int currentBatch, int alleBatches, String fileTitle) {
        if ( mProgressDialog != null ) {
            Resources res = mActivity.getResources();

            if ( res != null ) {
                String msg = res.getString(R.string.tagesbericht_uploading_file);

                // The file name goes in with replace, which inserts it literally. The counters go
                // in with replaceAll, where "$" and "\" in the replacement text would have special
                // meaning.
                msg = msg.replace("#upload_file#", fileTitle);
                msg = msg.replaceAll("#datei_nr#", NumericHelper.IntToString(currentBatch, 0));
                msg = msg.replaceAll("#datei_anzahl#", NumericHelper.IntToString(alleBatches, 0));

                mProgressDialog.setMessage(msg);
            }
        }
    }

    @Override
    public void OnUploadCompleted(CloudDrive sender) {
        // Callbacks from any other CloudDrive instance are ignored.
        if ( sender == mCloudDrive ) {
            if ( mProgressDialog != null ) {
                mProgressDialog.dismiss();
            }

            if ( mCloudDrive.hasErrors()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

                // Set the title and message of the dialog
                dialog.setTitle(R.string.tagesbericht_upload_dialog_error_title);
                dialog.setMessage(mCloudDrive.getErrorMessage());

                // Displays dialog on screen
                dialog.show();
            }
            else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

                // Set the title and message of the dialog
                dialog.setTitle(R.string.tagesbericht_upload_dialog_success_title);
                dialog.setMessage(R.string.tagesbericht_upload_dialog_success_message);

                // Displays dialog on screen
                dialog.show();

            }
        }
    }
}
