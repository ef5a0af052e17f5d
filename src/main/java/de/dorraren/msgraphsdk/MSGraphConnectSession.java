package de.dorraren.msgraphsdk;

/**
 * The tokens of one sign-in. The refresh token is null when none was granted.
 */
public class MSGraphConnectSession {

    private final String accessToken;
    private final String refreshToken;

    MSGraphConnectSession(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }
}
