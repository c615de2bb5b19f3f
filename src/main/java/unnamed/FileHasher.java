/*
 * Computes a 16-hex-digit file fingerprint by mapping the head chunk and reading the tail chunk,
 * summing each with sumLongs. It returns null if the file cannot be opened or read.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

public class FileHasher {

    // Hash = file size + sum of the first and last 64 KiB read as little-endian longs
    public static String hashFile(final File file) {
        final long fileSize = file.length();
        // Files smaller than 64 KiB use their whole length, so head and tail then cover the same
        // bytes.
        final long chunkSizeForFile = Math.min(65536, fileSize);

        FileChannel fileChannel = null;
        InputStream is = null;

        try {
            is = new FileInputStream(file);
            fileChannel = ((FileInputStream) is).getChannel();

            final long head = sumLongs(fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, chunkSizeForFile));
            final ByteBuffer tail = ByteBuffer.allocateDirect((int) chunkSizeForFile);
            long offset = Math.max(fileSize - 65536, 0);
            int n;

            // Reads until read returns no more bytes, so a short read cannot leave the tail partly
            // filled.
            do {
                n = fileChannel.read(tail, offset);
                offset += n;
            } while (n > 0);
            ((Buffer) tail).flip();
            final long tailHash = sumLongs(tail);
            // Long addition wraps on overflow. An empty file gives "0000000000000000".
            return String.format("%016x", fileSize + head + tailHash);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            TimeFormatter.closeQuietly(fileChannel);
            TimeFormatter.closeQuietly(is);
        }

        return null;
    }

    /**
     * Sums only whole 8-byte groups from the buffer; a 100-byte chunk gives 12 longs, and the last
     * 4 bytes are ignored.
     */
    private static long sumLongs(ByteBuffer byteBuffer) {
        final LongBuffer longBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
        long total = 0;
        while (longBuffer.hasRemaining()) {
            total += longBuffer.get();
        }
        return total;
    }
}
