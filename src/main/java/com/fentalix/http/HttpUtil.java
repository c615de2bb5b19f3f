package com.fentalix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Helpers for building request queries and error reports.
 */
class HttpUtil {

    /**
     * Joins the map into "key=value&key=value", each part URL-encoded.
     */
    static StringBuilder buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) return query;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query;
    }

    /**
     * The exception's class and message, URL-encoded so it can be appended to a query.
     */
    static String getErrorInfo(Exception e) {
        return encode(e.getClass().getSimpleName() + ":" + e.getMessage());
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static void release(Map<String, String> params) {
        params.clear();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
