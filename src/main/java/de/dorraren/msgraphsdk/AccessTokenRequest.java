/*
 * Supplies the form fields for exchanging an authorization code for a token. The superclass
 * receives the HTTP client and service root, and this class adds the code, redirect URI and a
 * fixed authorization-code grant type.
 */
package de.dorraren.msgraphsdk;

import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * An access token request during the OAuth flow.
 *
 */
class AccessTokenRequest extends TokenRequest {

    private final OAuth.GrantType grantType;
    private final String redirectUri;
	private final String code;

    public AccessTokenRequest(final HttpClient httpClient, final String serviceRoot,
                       final String redirectUri, final String code) {
        super(httpClient, serviceRoot);
		this.redirectUri = redirectUri;
		this.code = code;
        this.grantType = OAuth.GrantType.AUTHORIZATION_CODE;
    }

    @Override
    protected void constructBody(final List<NameValuePair> params) {
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("redirect_uri", redirectUri));
        // The grant type is lower-cased with Locale.US so the value does not change with the
        // device locale, as an "I" would under a Turkish locale.
        params.add(new BasicNameValuePair("grant_type", grantType.toString().toLowerCase(
                Locale.US)));
    }
}
