/*
 * Holds process-wide state as statics: a volatile flag that gates device detail reporting, and one
 * shared NetClient. The NetClient posts bytes over HttpURLConnection and hands back the answer as
 * text. Every caller gets the same NetClient, which keeps no state between calls.
 */
package com.bytedance.applog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The library's global switches and its network client.
 */
public class AppLog {
    /**
     * volatile, so a change made on one thread is seen by tasks running on others.
     */
    private static volatile boolean reportPhoneDetailInfo = true;
    private static final NetClient netClient = new NetClient();

    /**
     * Whether device details may be reported; on unless switched off.
     */
    public static boolean reportPhoneDetailInfo() {
        return reportPhoneDetailInfo;
    }

    public static void setReportPhoneDetailInfo(boolean report) {
        reportPhoneDetailInfo = report;
    }

    public static NetClient getNetClient() {
        return netClient;
    }

    public static class NetClient {
        /**
         * Posts the body and returns the answer's body; a non-2xx answer throws.
         */
        public String post(URL url, byte[] body, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Headers must be set before the output stream is opened, since the connection
                // refuses them once it is connected.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Asking for the code sends the request. Any code outside 200 to 299, 3xx
                // included, throws before the body is read.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        answer.write(buffer, 0, count);
                    }
                }
                // Decoded as UTF-8, whatever charset the answer declares.
                return answer.toString("UTF-8");
            } finally {
                // Runs on every path, the throws included.
                connection.disconnect();
            }
        }
    }
}
