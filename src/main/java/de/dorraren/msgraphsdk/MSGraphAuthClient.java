package de.dorraren.msgraphsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign-in with the OAuth 2.0 authorization-code flow. The refresh token is kept in the app's
 * preferences, so initialize can restore the session without UI. Every listener call comes once,
 * on the main thread; the token requests run in the background.
 */
public class MSGraphAuthClient {

    private static final String PREFERENCES_NAME = "de.dorraren.msgraphsdk";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_SCOPE = "scope";

    private final Context context;
    private final String clientId;
    private final HttpClient httpClient;
    private final Handler mainHandler;

    public MSGraphAuthClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        // DefaultHttpClient, as in Android's own Apache HTTP library; the newer builders of
        // httpclient 4.3+ clash with the org.apache.http.conn.ssl classes of the framework.
        this.httpClient = new DefaultHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Redeems the stored refresh token. Without one the status is NOT_CONNECTED; a refused one
     * ends in onAuthError.
     */
    public void initialize(final MSGraphAuthListener listener) {
        SharedPreferences preferences = getPreferences();
        final String refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null);
        final String scope = preferences.getString(KEY_SCOPE, "");
        if (refreshToken == null) {
            postAuthComplete(listener, MSGraphStatus.NOT_CONNECTED, null);
            return;
        }
        requestSession(new TokenRequest(httpClient, OAuth.getAuthority()) {
            @Override
            protected void constructBody(List<NameValuePair> params) {
                params.add(new BasicNameValuePair("refresh_token", refreshToken));
                params.add(new BasicNameValuePair("scope", scope));
                params.add(new BasicNameValuePair("grant_type",
                        OAuth.GrantType.REFRESH_TOKEN.toString().toLowerCase(Locale.US)));
            }
        }, scope, listener);
    }

    /**
     * Shows the authorize page in a dialog. When the page redirects to the redirect URI, the code
     * is exchanged for tokens. Cancelling the dialog ends in onAuthError without a message.
     */
    public void login(Activity activity, Iterable<String> scopes, final MSGraphAuthListener listener) {
        final String scope = TextUtils.join(" ", scopes);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(OAuth.REDIRECT_URI)) {
                    return false;
                }
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                if (code == null) {
                    listener.onAuthError(new MSGraphAuthException(uri.getQueryParameter("error_description")), null);
                } else {
                    requestSession(new AccessTokenRequest(httpClient, OAuth.getAuthority(), OAuth.REDIRECT_URI, code),
                            scope, listener);
                }
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onAuthError(new MSGraphAuthException(null), null);
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(OAuth.getAuthority() + "authorize?client_id=" + Uri.encode(clientId)
                + "&response_type=code&response_mode=query&redirect_uri=" + Uri.encode(OAuth.REDIRECT_URI)
                + "&scope=" + Uri.encode(scope));
    }

    /**
     * Forgets the stored tokens and the sign-in cookies of the login page.
     */
    public void logout(MSGraphAuthListener listener) {
        getPreferences().edit().clear().apply();
        CookieManager.getInstance().removeAllCookies(null);
        postAuthComplete(listener, MSGraphStatus.NOT_CONNECTED, null);
    }

    private void requestSession(final TokenRequest request, final String scope, final MSGraphAuthListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MSGraphConnectSession session = request.execute(clientId);
                    getPreferences().edit().putString(KEY_REFRESH_TOKEN, session.getRefreshToken())
                            .putString(KEY_SCOPE, scope).apply();
                    postAuthComplete(listener, MSGraphStatus.CONNECTED, session);
                } catch (final MSGraphAuthException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthError(e, null);
                        }
                    });
                }
            }
        });
    }

    private void postAuthComplete(final MSGraphAuthListener listener, final MSGraphStatus status,
                                  final MSGraphConnectSession session) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthComplete(status, session, null);
            }
        });
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
