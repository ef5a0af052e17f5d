package de.dorraren.msgraphsdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to the token endpoint below serviceRoot. Subclasses fill the form; the client id is
 * added here. The answer becomes a session, an error answer an MSGraphAuthException.
 */
abstract class TokenRequest {

    private final HttpClient httpClient;
    private final String serviceRoot;

    TokenRequest(final HttpClient httpClient, final String serviceRoot) {
        this.httpClient = httpClient;
        this.serviceRoot = serviceRoot;
    }

    protected abstract void constructBody(List<NameValuePair> params);

    /** Runs on the calling thread, so never on the main thread. */
    MSGraphConnectSession execute(final String clientId) throws MSGraphAuthException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", clientId));
        constructBody(params);
        HttpPost post = new HttpPost(serviceRoot + "token");
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpClient.execute(post);
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            if (json.has("error")) {
                throw new MSGraphAuthException(json.optString("error_description", json.optString("error")));
            }
            return new MSGraphConnectSession(json.getString("access_token"), json.optString("refresh_token", null));
        } catch (IOException | JSONException e) {
            throw new MSGraphAuthException(e.getMessage(), e);
        }
    }
}
