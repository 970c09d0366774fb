package com.fentenex.core.utility.Volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * A request whose body is multipart/form-data: a text part for each entry of getParams() and a
 * file part for each entry of getByteData(). The listener gets the raw response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";

    private final String mBoundary = "volley-" + UUID.randomUUID();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * The file parts to send, by form field name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    writeText(out, "--" + mBoundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=" + getParamsEncoding() + LINE_END
                            + LINE_END);
                    out.write(param.getValue() == null ? new byte[0] : param.getValue().getBytes(getParamsEncoding()));
                    writeText(out, LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> part : data.entrySet()) {
                    DataPart dataPart = part.getValue();
                    writeText(out, "--" + mBoundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                            + dataPart.mFileName + "\"" + LINE_END
                            + "Content-Type: " + dataPart.mType + LINE_END
                            + LINE_END);
                    if (dataPart.mContent != null) {
                        out.write(dataPart.mContent);
                    }
                    writeText(out, LINE_END);
                }
            }
            writeText(out, "--" + mBoundary + "--" + LINE_END);
        } catch (IOException e) {
            throw new IllegalStateException("Could not build the multipart body", e);
        }
        return out.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * A file part: its file name, its bytes and its MIME type.
     */
    public static class DataPart {
        private final String mFileName;
        private final byte[] mContent;
        private final String mType;

        public DataPart(String fileName, byte[] content, String type) {
            mFileName = fileName;
            mContent = content;
            mType = type;
        }
    }
}
