/*
 * Sends a multipart/form-data POST through Volley. getBody writes one text part for each getParams
 * entry, then one file part for each getByteData entry, and ends with a closing delimiter. Each
 * part opens with "--" plus a boundary that is fixed when the request is created, and
 * getBodyContentType reports that same boundary so the server can split the parts. The raw
 * NetworkResponse goes to the listener without being parsed.
 */
package com.garlenex.homeportal.main.component;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A POST whose body is multipart/form-data: one text part per entry of getParams() and one file
 * part per entry of getByteData(). Subclasses override those two to supply the parts.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Built once per request, so getBodyContentType and getBody always agree on the value.
     */
    private final String mBoundary = "apiclient-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;
    private final Map<String, String> mHeaders;

    public VolleyMultipartRequest(String url, Map<String, String> headers,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers given to the constructor replace Volley's defaults completely; only a null map
        // falls back to them.
        return (mHeaders != null) ? mHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    /**
     * The file parts, keyed by form field name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Returning null means no file parts, because getBody skips a null map.
        return null;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Volley's getParams returns null by default, which yields no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeString(bos, TWO_HYPHENS + mBoundary + LINE_END);
                    writeString(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    // The empty line after the headers ends the part's header block. The value
                    // follows, and its CRLF comes before the next delimiter.
                    writeString(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    writeString(bos, entry.getValue() + LINE_END);
                }
            }

            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writeString(bos, TWO_HYPHENS + mBoundary + LINE_END);
                    writeString(bos, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.fileName + "\"" + LINE_END);
                    // A part whose type is null gets no Content-Type line.
                    if (part.type != null)
                        writeString(bos, "Content-Type: " + part.type + LINE_END);
                    writeString(bos, LINE_END);
                    bos.write(part.content);
                    writeString(bos, LINE_END);
                }
            }

            // The boundary followed by two hyphens marks the end of the body. With no parts at
            // all, the body is just this one line.
            writeString(bos, TWO_HYPHENS + mBoundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream bos, String s) throws IOException {
        // UTF-8, matching the charset that the text parts declare.
        bos.write(s.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on unchanged, with a cache entry derived from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // With a null listener, a successful response is dropped.
        if (mListener != null) mListener.onResponse(response);
    }

    /**
     * One file of the form: its name, bytes and MIME type.
     */
    public static class DataPart {
        /**
         * getBody reads these private fields directly, since the outer class can access a nested
         * class's members.
         */
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String name, byte[] data, String mimeType) {
            fileName = name;
            content = data;
            type = mimeType;
        }
    }
}
