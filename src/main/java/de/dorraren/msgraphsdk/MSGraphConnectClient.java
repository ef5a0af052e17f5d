/*
 * Three request paths share one set of helpers: requestAsync serves getAsync and postAsync,
 * uploadAsync PUTs a file, and downloadAsync streams an answer into a file. Each builds its URL
 * with toUrl and its connection with openConnection, which adds the session's bearer token. Each
 * then hands a Runnable to AsyncTask.THREAD_POOL_EXECUTOR and returns its operation object at
 * once. The background work fills that object and posts the outcome to the listener through
 * mainHandler. Only uploadAsync passes the answer through checkSuccess, so a Graph error becomes
 * onUploadFailed there, while requestAsync gives error answers to onComplete.
 */
package de.dorraren.msgraphsdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to Microsoft Graph with the session's access token. Paths are relative to the Graph
 * root, e.g. "me/drive/root:/BTB:/children"; their segments are percent-encoded here. The
 * requests run in the background and report on the main thread.
 */
public class MSGraphConnectClient {

    /**
     * The access token is read from this session each time openConnection runs.
     */
    private final MSGraphConnectSession session;
    /**
     * Bound to the main looper, so every listener call runs on the UI thread, whatever thread
     * built the client.
     */
    private final Handler mainHandler;

    public MSGraphConnectClient(MSGraphConnectSession session) {
        this.session = session;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A 4xx or 5xx answer still reaches onComplete, with Graph's error JSON as the result; onError
     * gets only I/O, JSON and URI failures.
     */
    public MSGraphOperation getAsync(String path, MSGraphOperationListener listener) {
        return requestAsync("GET", path, null, listener);
    }

    /** Sends body as application/json, e.g. a new folder to "...:/children". */
    public MSGraphOperation postAsync(String path, JSONObject body, MSGraphOperationListener listener) {
        return requestAsync("POST", path, body, listener);
    }

    /** PUTs the file's bytes to path, which ends in ":/content". */
    public MSGraphOperation uploadAsync(final String path, final File file, final OverwriteOption overwrite,
                                       final MSGraphUploadOperationListener listener, Object userState) {
        // Returned before the Runnable runs, so its result is unset until the listener is called.
        final MSGraphOperation operation = new MSGraphOperation();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = toUrl(path);
                    // The option is sent as a query parameter; any other option sends no
                    // conflictBehavior. Because it starts with '?', the path must carry no query
                    // of its own.
                    if (overwrite == OverwriteOption.Overwrite) {
                        url += "?@microsoft.graph.conflictBehavior=replace";
                    }
                    HttpURLConnection connection = openConnection("PUT", url);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    // Fixed-length streaming sends Content-Length and writes the file through
                    // without buffering it whole in memory.
                    connection.setFixedLengthStreamingMode(file.length());
                    final int total = (int) file.length();
                    // Only this starting progress (0 of total) is posted; the copy below reports
                    // nothing until it completes.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadProgress(total, 0, operation);
                        }
                    });
                    try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                        copy(in, out);
                    }
                    // The body is read before the status check, so checkSuccess can take its
                    // message from Graph's error JSON.
                    operation.setResult(readResult(connection));
                    checkSuccess(connection, operation.getResult());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadCompleted(operation);
                        }
                    });
                } catch (IOException | JSONException | URISyntaxException e) {
                    postUploadFailed(listener, new MSGraphOperationException(e.getMessage(), e), operation);
                } catch (MSGraphOperationException e) {
                    postUploadFailed(listener, e, operation);
                }
            }
        });
        return operation;
    }

    /**
     * GETs path (ending in ":/content") into file. Graph answers with a redirect to a
     * pre-authenticated URL, which is fetched without the access token.
     */
    public MSGraphDownloadOperation downloadAsync(final String path, final File file,
                                                 final MSGraphDownloadOperationListener listener) {
        final MSGraphDownloadOperation operation = new MSGraphDownloadOperation();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = openConnection("GET", toUrl(path));
                    // Redirects are followed by hand, so the Authorization header never goes to
                    // the redirect target.
                    connection.setInstanceFollowRedirects(false);
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        // Resolving against the request URL handles both absolute and relative
                        // Location values.
                        URL location = new URL(connection.getURL(), connection.getHeaderField("Location"));
                        connection.disconnect();
                        connection = (HttpURLConnection) location.openConnection();
                        code = connection.getResponseCode();
                    }
                    // Integer division accepts 200 to 299. Only one redirect is followed, so a
                    // second 3xx also ends here as an error.
                    if (code / 100 != 2) {
                        throw new MSGraphOperationException("HTTP " + code + " " + connection.getResponseMessage());
                    }
                    // This is -1 when the server sends no length, and the listener gets that value
                    // as it is.
                    final int total = connection.getContentLength();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProgress(total, 0, operation);
                        }
                    });
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadCompleted(operation);
                        }
                    });
                } catch (IOException | URISyntaxException e) {
                    postDownloadFailed(listener, new MSGraphOperationException(e.getMessage(), e), operation);
                } catch (MSGraphOperationException e) {
                    postDownloadFailed(listener, e, operation);
                }
            }
        });
        return operation;
    }

    /**
     * Shared by GET and POST; with a null body, the request is sent when readResult asks for the
     * response code.
     */
    private MSGraphOperation requestAsync(final String method, final String path, final JSONObject body,
                                          final MSGraphOperationListener listener) {
        final MSGraphOperation operation = new MSGraphOperation();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = openConnection(method, toUrl(path));
                    // Only postAsync passes a body; openConnection has already enabled output for
                    // every method but GET.
                    if (body != null) {
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes("UTF-8"));
                        }
                    }
                    operation.setResult(readResult(connection));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(operation);
                        }
                    });
                } catch (IOException | JSONException | URISyntaxException e) {
                    final MSGraphOperationException exception = new MSGraphOperationException(e.getMessage(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(exception, operation);
                        }
                    });
                }
            }
        });
        return operation;
    }

    private void postUploadFailed(final MSGraphUploadOperationListener listener,
                                  final MSGraphOperationException exception, final MSGraphOperation operation) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUploadFailed(exception, operation);
            }
        });
    }

    private void postDownloadFailed(final MSGraphDownloadOperationListener listener,
                                    final MSGraphOperationException exception, final MSGraphDownloadOperation operation) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(exception, operation);
            }
        });
    }

    /**
     * Percent-encodes the path (spaces, umlauts, '#', '%') and resolves it against the Graph root.
     * A full URL, such as a listing's "@odata.nextLink", is used as it is.
     */
    private static String toUrl(String path) throws URISyntaxException {
        // Full URLs skip encoding but still get the bearer token in openConnection.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The multi-argument URI constructor quotes characters illegal in a path, so "Bericht
        // 1#2.pdf" becomes "Bericht%201%232.pdf". toASCIIString then encodes non-ASCII, e.g. "ü"
        // as "%C3%BC". Resolution keeps the root's last segment only if the root ends in '/'.
        return new URI(OAuth.getGraphRoot()).resolve(new URI(null, null, path, null)).toASCIIString();
    }

    private HttpURLConnection openConnection(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
        connection.setRequestProperty("Accept", "application/json");
        // Enabling output on HttpURLConnection would turn a GET into a POST, so it is set only for
        // other methods.
        if (!method.equals("GET")) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    /** The answer's JSON, error answers included; "{}" for an empty body. */
    private static JSONObject readResult(HttpURLConnection connection) throws IOException, JSONException {
        // The error stream serves 4xx and 5xx answers; it can be null when no body came, hence the
        // check below.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
        }
        // An empty answer, such as a 204, yields an empty JSONObject instead of a parse error.
        String text = bytes.toString("UTF-8").trim();
        return text.length() == 0 ? new JSONObject() : new JSONObject(text);
    }

    private static void checkSuccess(HttpURLConnection connection, JSONObject result)
            throws IOException, MSGraphOperationException {
        int code = connection.getResponseCode();
        // For a 409 whose body has an "error" object with code "nameAlreadyExists", the message
        // reads "nameAlreadyExists: " plus Graph's text; without that object it is the HTTP status
        // line.
        if (code / 100 != 2) {
            JSONObject error = result.optJSONObject("error");
            String message = error != null ? error.optString("code") + ": " + error.optString("message")
                    : "HTTP " + code + " " + connection.getResponseMessage();
            throw new MSGraphOperationException(message);
        }
    }

    /**
     * Neither stream is closed here; each caller closes its streams with try-with-resources or
     * finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
