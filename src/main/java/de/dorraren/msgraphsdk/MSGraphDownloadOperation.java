package de.dorraren.msgraphsdk;

/**
 * One file download; the bytes go to the file given to downloadAsync.
 */
public class MSGraphDownloadOperation {

    MSGraphDownloadOperation() {
    }
}
