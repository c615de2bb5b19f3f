/*
 * Runnable that performs one HTTP request described by a parameter map and passes the response
 * text to an optional callback. run builds a query string from the map, constructs a ReportSender
 * around a ReportData built from "net" and that query, then calls request and forwards its result.
 * A socket timeout delivers the fixed text 000SocketTimeout instead. Any other exception,
 * including one thrown by the callback, leads to a "net0" report with error details. Afterwards
 * the callback and map are released.
 */
package com.fentalix.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

class HttpRequestTask implements Runnable {

    private ResponseCallback callback;
    /**
     * Describes the request: request takes out the url and body entries, and every remaining entry
     * becomes a request header.
     */
    private Map<String, String> params;

    HttpRequestTask(Map<String, String> params, ResponseCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    HttpRequestTask(Map<String, String> params) {
        this(params, null);
    }

    @Override
    public void run() {
        // The query is built while the map still holds url and body, before request removes them.
        String query = HttpUtil.buildQuery(params).toString();
        try {
            ReportData data = new ReportData("net", query, null);
            new ReportSender(data);
            notifyResult(request());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Only a timeout reaches the callback as a failure; an exception thrown by the
            // callback here is discarded.
            try {
                notifyResult("000SocketTimeout");
            } catch (Exception e1) {

            }
        } catch (Exception e) {
            System.err.println("Network is unreachable");
            ReportData data = new ReportData("net0", query + "&errinfo=" + HttpUtil.getErrorInfo(e), null);
            new ReportSender(data);
        }
        cleanup();
    }

    private void notifyResult(CharSequence result) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * 请求方法
     *
     * @return 响应码加响应内容，params 为空时返回 null
     */
    CharSequence request() throws IOException {
        if (params == null) return null;

        // Removing url and body changes the caller's map, so a second call would find neither.
        URL url = new URL(params.get("url"));
        params.remove("url");

        String postData = params.get("body");
        params.remove("body");

        // A body that HttpUtil.isEmpty rejects selects GET; any other body is sent with POST.
        String requestMethod = HttpUtil.isEmpty(postData) ? "GET" : "POST";

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both the connect and the read time out after 10 seconds and surface in run as
        // SocketTimeoutException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setRequestMethod(requestMethod);

        for (String key : params.keySet()) {
            String value = params.get(key);
            connection.setRequestProperty(key, value);
        }

        if ("POST".equals(requestMethod)) {
            connection.setDoOutput(true);
            connection.setDoInput(true);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // writeBytes sends only the low eight bits of each char, one byte per character.
            dos.writeBytes(postData);
            dos.flush();
        }

        int responseCode = connection.getResponseCode();

        StringBuilder responseBuffer = new StringBuilder();
        responseBuffer.append(responseCode).append("\n");

        InputStream inputStream;
        // getInputStream throws for error statuses such as 404, so the error stream is read
        // instead. If that is null, the reader constructor throws, and the catch below leaves only
        // the status line, e.g. "404\n".
        try {
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            inputStream = connection.getErrorStream();
        }

        try {
            // Decodes with the platform default charset; readLine drops line terminators, and each
            // line gets a single "\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                responseBuffer.append(temp).append("\n");
            }
        } catch (Exception e) {

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
            connection.disconnect();
        }

        return responseBuffer;
    }

    private void cleanup() {
        callback = null;
        if (params != null) {
            if (!params.isEmpty()) {
                HttpUtil.release(params);
            }
            params = null;
        }
    }
}
