/*
 * Performs a blocking HTTP GET for a URL string and returns the response body as text, logging
 * failures instead of throwing them.
 */
package com.net.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpClient2 {
    //发送http请求
    public static String fetch(String path) {
        StringBuilder result = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // getInputStream opens the connection and throws IOException for error status codes,
            // so such responses land in the catch; bytes decode with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, so a body "a\r\nb" comes back as "a\nb\n".
                result.append(line).append("\n");
            }
            reader.close();

        } catch (IOException e) {
            // On failure, whatever was read before the exception is returned, which is an empty
            // string if nothing arrived.
            Logger.errorWithException("HttpClient", "http query exception", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result.toString();
    }
}
