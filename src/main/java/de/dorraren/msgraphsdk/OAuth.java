package de.dorraren.msgraphsdk;

/**
 * Values of the OAuth 2.0 flow against the Microsoft identity platform, and the one place where
 * the service roots are read. The system properties "btb.msgraph.authority" and
 * "btb.msgraph.graph" point them elsewhere, e.g. at a stand-in on this machine.
 */
final class OAuth {

    /** Native-client redirect; the login dialog catches it and never loads it. */
    static final String REDIRECT_URI = "https://login.microsoftonline.com/common/oauth2/nativeclient";

    enum GrantType {
        AUTHORIZATION_CODE,
        REFRESH_TOKEN
    }

    private OAuth() {
    }

    /** Root of the "authorize" and "token" endpoints, ending in '/'. */
    static String getAuthority() {
        return System.getProperty("btb.msgraph.authority", "https://login.microsoftonline.com/common/oauth2/v2.0/");
    }

    /** Root that Graph paths such as "me/drive/root" are resolved against, ending in '/'. */
    static String getGraphRoot() {
        return System.getProperty("btb.msgraph.graph", "https://graph.microsoft.com/v1.0/");
    }
}
