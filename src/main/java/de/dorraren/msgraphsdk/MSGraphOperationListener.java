package de.dorraren.msgraphsdk;

/**
 * onComplete gets every answer with a JSON body, Graph error answers included; onError only
 * transport and parse failures. Called on the main thread.
 */
public interface MSGraphOperationListener {
    void onComplete(MSGraphOperation operation);
    void onError(MSGraphOperationException exception, MSGraphOperation operation);
}
