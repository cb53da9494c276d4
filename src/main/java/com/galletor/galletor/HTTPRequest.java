/*
 * Sends one HTTP request with optional headers, content type and UTF-8 body, and returns the whole
 * response body as a string. Non-2xx statuses and network failures surface as IOException, and the
 * finally block releases the connection and streams either way.
 */
package com.galletor.galletor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

public final class HTTPRequest {

    private HTTPRequest() {}

    public static String httpRequest(String address, String method, String requestBody) throws IOException {
        // Shorthand with no extra headers and no Content-Type.
        return httpRequest(address, method, requestBody, null, null);
    }

    public static String httpRequest(String address, String method, String requestBody, Map<String, String> headers, String contentType) throws IOException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream requestBodyOutputStream = null;

        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            // Exceeding either limit throws an IOException from the call that was waiting.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            // A null body sends nothing and leaves output disabled, as for GET; an empty string
            // still opens the output stream and writes zero bytes.
            if (requestBody != null) {
                byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();

                requestBodyOutputStream = os;

                os.write(input, 0, input.length);
                os.close();
            }

            int responseCode = connection.getResponseCode();
            // e.g. 204 is read and gives "", while 404 throws with the code in the message.
            if (responseCode >= 200 && responseCode <= 299) {
                inputStream = new BufferedInputStream(connection.getInputStream());
            } else {
                connection.disconnect();

                throw new IOException("Response code not OK: " + responseCode + ".");
            }

            // The "\\A" delimiter makes the whole stream one token, so next() returns the full
            // body and an empty body yields "".
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (requestBodyOutputStream != null) {
                    requestBodyOutputStream.close();
                }
            } catch (IOException ignored) {}
        }
    }

}
