// Stands in for ksoap2-android's HttpTransportSE: sends an envelope as a SOAP 1.1 HTTP POST
// (text/xml with a SOAPAction header) and reads the reply into the same envelope.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private final String mUrl;
    private final int mTimeout;

    public HttpTransportSE(String url, int timeout) {
        mUrl = url;
        mTimeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.createRequestData();
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // SOAP 1.1 gives the action as a quoted URI.
            connection.setRequestProperty("SOAPAction", soapAction.startsWith("\"") ? soapAction : "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int code = connection.getResponseCode();
            // A fault comes with HTTP 500; its envelope is read for the fault text.
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) {
                    throw new IOException("HTTP " + code + " from " + mUrl);
                }
                envelope.parseResponse(in);
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + mUrl);
            }
        } finally {
            connection.disconnect();
        }
    }
}
