package de.dorraren.msgraphsdk;

/**
 * Called on the main thread. Any answer other than 2xx ends in onUploadFailed.
 */
public interface MSGraphUploadOperationListener {
    void onUploadCompleted(MSGraphOperation operation);
    void onUploadFailed(MSGraphOperationException exception, MSGraphOperation operation);
    void onUploadProgress(int totalBytes, int bytesSent, MSGraphOperation operation);
}
