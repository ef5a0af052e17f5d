package de.dorraren.msgraphsdk;

/**
 * Called on the main thread. Any answer other than 2xx ends in onDownloadFailed.
 */
public interface MSGraphDownloadOperationListener {
    void onDownloadCompleted(MSGraphDownloadOperation operation);
    void onDownloadFailed(MSGraphOperationException exception, MSGraphDownloadOperation operation);
    void onDownloadProgress(int totalBytes, int bytesReceived, MSGraphDownloadOperation operation);
}
