/*
 * Sends one Volley request and turns its JSON answer into an object of the given class. Volley
 * calls getHeaders, getBodyContentType and getBody to send the request. It then calls
 * parseNetworkResponse on a worker thread to build the object, and deliverResponse to pass it to
 * the listener. When the charset is unsupported or the JSON does not match, the error is logged to
 * Crashlytics and goes to the error listener as a ParseError. The Gson instance and the boundary
 * are static, so every request shares them.
 */
package it.ralrovio.android.comunication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request whose JSON answer is parsed by Gson into the given class. The params go as a
 * form body; when data parts are given the body is multipart/form-data instead, carrying the
 * params and then the files.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * Dates in the backend's JSON are in the form yyyy-MM-dd HH:mm:ss.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Fixed once when the class loads. The content type header and every delimiter in getBody use
     * this same string, so they always agree.
     */
    private static final String BOUNDARY = "ralrovio-" + System.currentTimeMillis();
    /**
     * Multipart lines must end in CR LF, so plain "\n" must not be used here.
     */
    private static final String LINE_END = "\r\n";

    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Map<String, DataPart> dataParts;
    private final Response.Listener<T> listener;

    /**
     * A file sent in a multipart body: its file name and its bytes.
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    /**
     * A POST request.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params,
                       Map<String, DataPart> dataParts, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(url, Method.POST, clazz, headers, params, dataParts, listener, errorListener);
    }

    public GsonRequest(String url, int method, Class<T> clazz, Map<String, String> headers, Map<String, String> params,
                       Map<String, DataPart> dataParts, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.params = params;
        this.dataParts = dataParts;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's defaults.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // May be null. Volley's default body is then empty.
        return params;
    }

    @Override
    public String getBodyContentType() {
        // Must make the same null-or-empty test as getBody, so the declared type always matches
        // the body that is sent.
        if (dataParts != null && !dataParts.isEmpty())
            return "multipart/form-data; boundary=" + BOUNDARY;
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With no files, Volley builds the url-encoded body from getParams.
        if (dataParts == null || dataParts.isEmpty())
            return super.getBody();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Each param becomes a text part. A null value is sent as an empty string.
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    write(bos, "--" + BOUNDARY + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END);
                    write(bos, "Content-Type: text/plain; charset=" + getParamsEncoding() + LINE_END + LINE_END);
                    write(bos, (param.getValue() != null ? param.getValue() : "") + LINE_END);
                }
            }
            // Example: a file "p.jpg" under key "photo" gives the header lines name="photo";
            // filename="p.jpg", then the octet-stream type, a blank line, the raw bytes and CR LF.
            for (Map.Entry<String, DataPart> part : dataParts.entrySet()) {
                write(bos, "--" + BOUNDARY + LINE_END);
                write(bos, "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                        + part.getValue().fileName + "\"" + LINE_END);
                write(bos, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                bos.write(part.getValue().content);
                write(bos, LINE_END);
            }
            // The closing delimiter ends in "--", after all parts.
            write(bos, "--" + BOUNDARY + "--" + LINE_END);
        } catch (IOException e) {
            // The stream itself is in memory. The checked exception can only come from getBytes
            // rejecting the params encoding.
            throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), e);
        }
        return bos.toByteArray();
    }

    private void write(ByteArrayOutputStream bos, String text) throws IOException {
        // Every header and text value uses the params encoding, which is also named in the text
        // parts' charset.
        bos.write(text.getBytes(getParamsEncoding()));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset of the Content-Type header, or UTF-8 when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache entry is built from the response headers, so Volley caches as the server
            // says.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Crashlytics.logException(e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread, so the listener may touch views.
        listener.onResponse(response);
    }
}
