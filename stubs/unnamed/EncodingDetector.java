/*
 * The app's charset detector for subtitle files, handed on to juniversalchardet: createReader
 * detects the charset from the stream's first bytes (else the declared charset, else UTF-8) and
 * returns a reader over the whole stream.
 */
package unnamed;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class EncodingDetector {

    private static final int SAMPLE = 64 * 1024;

    public Reader createReader(InputStream in, String declaredCharset) throws IOException {
        InputStream stream = in.markSupported() ? in : new BufferedInputStream(in);
        UniversalDetector detector = new UniversalDetector(null);
        stream.mark(SAMPLE);
        byte[] buffer = new byte[4096];
        int total = 0;
        int read;
        while (total < SAMPLE && !detector.isDone()
                && (read = stream.read(buffer, 0, Math.min(buffer.length, SAMPLE - total))) > 0) {
            detector.handleData(buffer, 0, read);
            total += read;
        }
        detector.dataEnd();
        stream.reset();
        String charset = detector.getDetectedCharset();
        if (charset == null || !Charset.isSupported(charset)) {
            charset = declaredCharset != null ? declaredCharset : "UTF-8";
        }
        return new InputStreamReader(stream, charset);
    }
}
