/*
 * Two tables map a URL path to what is served: files holds a fixed path and MIME type, sources a
 * ContentSource asked for its path and type on each request. serve() answers methods other than
 * GET and HEAD with 405, looks the URI up in files and then sources, and hands an existing regular
 * file to serveFile, which reads the Range header. Both tables are ConcurrentHashMaps, so entries
 * can be registered while requests are served; registering a path again replaces its entry.
 */
package com.torsavia.cast.xcast.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the registered files to the TV over HTTP: GET and HEAD, byte ranges (206), the
 * registered Content-Type, 404 for any path not registered. Every answer allows any origin, since
 * a cast receiver loads subtitle tracks cross-origin.
 */
public class MediaServer extends NanoHTTPD {

    /**
     * A file made on first request, e.g. a thumbnail; "" means there is none.
     */
    public static interface ContentSource {
        String getThumbnailPath();

        String getMimeType();
    }

    /**
     * Each value is {file path, MIME type}; a null type falls back to mimeTypeOf when served.
     */
    private final Map<String, String[]> files = new ConcurrentHashMap<>();
    private final Map<String, ContentSource> sources = new ConcurrentHashMap<>();

    public MediaServer(int port) {
        super(port);
    }

    public void registerFile(String urlPath, String filePath, String mimeType) {
        files.put(urlPath, new String[]{filePath, mimeType});
    }

    public void registerSource(String urlPath, ContentSource source) {
        sources.put(urlPath, source);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        if (session.getMethod() != Method.GET && session.getMethod() != Method.HEAD) {
            response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "");
        } else {
            String path = null;
            String mimeType = null;
            // Matched exactly against the registered key; a path in both tables is served from
            // files.
            String[] file = files.get(session.getUri());
            ContentSource source = sources.get(session.getUri());
            if (file != null) {
                path = file[0];
                mimeType = file[1];
            } else if (source != null) {
                path = source.getThumbnailPath();
                mimeType = source.getMimeType();
            }
            // A null or empty path, e.g. a source with nothing made yet, or a missing or
            // non-regular file gives 404.
            File f = path == null || path.isEmpty() ? null : new File(path);
            if (f == null || !f.isFile()) {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            } else {
                try {
                    response = serveFile(f, mimeType != null ? mimeType : mimeTypeOf(f.getName()), session.getHeaders().get("range"),
                            session.getMethod() == Method.HEAD);
                } catch (IOException e) {
                    // An IOException opening the file becomes 500 with an empty body.
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
                }
            }
        }
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    /**
     * Subtitle types are settled by name first; any other name goes to NanoHTTPD's extension
     * lookup.
     */
    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".srt")) {
            return "application/x-subrip";
        }
        return lower.endsWith(".vtt") ? "text/vtt" : getMimeTypeForFile(name);
    }

    /**
     * "bytes=a-b", "bytes=a-" and "bytes=-n" (the last n bytes) give 206; a start past the end
     * gives 416; no or another range gives the whole file.
     */
    private Response serveFile(File f, String mimeType, String range, boolean headersOnly) throws IOException {
        long length = f.length();
        long start = 0;
        long end = length - 1;
        // Needs a '-' and no comma; "bytes=0-99,200-299" is answered with the whole file and 200.
        boolean partial = range != null && range.startsWith("bytes=") && range.indexOf('-') > 0 && !range.contains(",");
        if (partial) {
            // The limit -1 keeps the empty side: "bytes=500-" gives ["500", ""], "bytes=-500"
            // gives ["", "500"].
            String[] bounds = range.substring(6).split("-", -1);
            try {
                if (bounds[0].trim().isEmpty()) {
                    // Suffix range: for a 1000-byte file "bytes=-300" gives start 700, end 999; a
                    // suffix longer than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                } else {
                    start = Long.parseLong(bounds[0].trim());
                    if (!bounds[1].trim().isEmpty()) {
                        // An end past the file is clamped: "bytes=900-5000" on 1000 bytes serves
                        // 900-999.
                        end = Math.min(end, Long.parseLong(bounds[1].trim()));
                    }
                }
            } catch (NumberFormatException e) {
                // Unparsable numbers fall back to the whole file with 200 rather than an error.
                partial = false;
                start = 0;
                end = length - 1;
            }
        }
        Response response;
        if (partial && (start >= length || start > end)) {
            response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        // HEAD: the same headers over an empty body (NanoHTTPD would send the data).
        InputStream in = headersOnly ? new ByteArrayInputStream(new byte[0]) : new FileInputStream(f);
        if (start > 0 && !headersOnly) {
            in.skip(start);
        }
        // The length counts the range inclusively: 900-999 gives 100 bytes, a whole 1000-byte file
        // 0-999, 1000 bytes.
        response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mimeType, in, end - start + 1);
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        // Sent on 200 and 206 alike, so a client knows it may ask for ranges.
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
