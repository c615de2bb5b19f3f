/*
 * Stand-in for the subtitle service the app downloads subtitles from (a server that can't be had
 * here). It answers from a folder of subtitle files: GET /subtitles?name=<video name>&hash=<hash>
 * gives the file named "<hash>.srt" or "<hash>.vtt" if there is one, else the .srt/.vtt file whose
 * base name is the video's (case ignored), else 404. The hash is the app's FileHasher hash.
 * Start it with new SubtitleService(port, folder).start().
 */
package subtitleservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class SubtitleService extends NanoHTTPD {
    private final File folder;

    public SubtitleService(int port, File folder) {
        super(port);
        this.folder = folder;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        File found = null;
        if ("/subtitles".equals(session.getUri())) {
            found = find(first(params, "hash"), true);
            if (found == null) {
                String name = first(params, "name");
                found = find(name != null && name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name, false);
            }
        }
        if (found == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No subtitle");
        }
        try {
            String type = found.getName().toLowerCase().endsWith(".vtt") ? "text/vtt" : "application/x-subrip";
            return newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(found), found.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private File find(String base, boolean exact) {
        File[] files = folder.listFiles();
        if (base == null || files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
            if ((ext.equals("srt") || ext.equals("vtt")) && (exact ? name.substring(0, dot).equals(base) : name.substring(0, dot).equalsIgnoreCase(base))) {
                return file;
            }
        }
        return null;
    }
}
