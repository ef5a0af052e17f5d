package de.dorraren.msgraphsdk;

/**
 * Result of initialize, login and logout, always called once on the main thread.
 */
public interface MSGraphAuthListener {
    void onAuthComplete(MSGraphStatus status, MSGraphConnectSession session, Object userState);
    void onAuthError(MSGraphAuthException exception, Object userState);
}
