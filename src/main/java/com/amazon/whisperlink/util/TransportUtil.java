/*
 * Encodes and decodes big-endian ints, longs, single bytes and length-prefixed UTF-8 strings over
 * a Transport, and maps explorer ids to transport ids and back. A string travels as a four-byte
 * count of encoded bytes followed by those bytes; writeString produces this framing and readString
 * consumes it through toInt and readBytes, so both peers must use it. Callers may pass their own
 * scratch buffers to avoid allocation; those buffers are overwritten on each call.
 */
package com.amazon.whisperlink.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Transport;
import unnamed.TransportException;

public class TransportUtil {
    private static final String TAG = "TransportUtil";
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Stores length in the first four bytes of buf, most significant first, so buf needs at least
     * four bytes; for example 258 gives 0, 0, 1, 2.
     */
    public static final byte[] toByteArr(byte[] buf, int length) {
        buf[0] = (byte) (length >>> 24);
        buf[1] = (byte) (length >>> 16);
        buf[2] = (byte) (length >>> 8);
        buf[3] = (byte) (length >>> 0);

        return buf;
    }

    public static final byte[] toByteArr(byte[] buf, byte length) {
        buf[0] = length;
        return buf;
    }

    /**
     * Eight-byte big-endian form of length; buf needs at least eight bytes.
     */
    public static byte[] toByteArr(byte[] buf, long length) {
        buf[0] = (byte) (length >>> 56);
        buf[1] = (byte) (length >>> 48);
        buf[2] = (byte) (length >>> 40);
        buf[3] = (byte) (length >>> 32);
        buf[4] = (byte) (length >>> 24);
        buf[5] = (byte) (length >>> 16);
        buf[6] = (byte) (length >>> 8);
        buf[7] = (byte) (length >>> 0);

        return buf;
    }

    /**
     * Inverse of the long toByteArr: b[0] is left signed so it sets the sign, while the other
     * bytes are masked with 0xff. The casts up to byte 4 matter because 0xff shifted left 24 as an
     * int would turn negative and sign-extend into the long; bytes 5 to 7 fit in a positive int.
     */
    public static final long toLong(byte[] b) {
        long l = 0;
        l += ((long) b[0]) << 56;
        l += ((long) (b[1] & 0xff)) << 48;
        l += ((long) (b[2] & 0xff)) << 40;
        l += ((long) (b[3] & 0xff)) << 32;
        l += ((long) (b[4] & 0xff)) << 24;
        l += (b[5] & 0xff) << 16;
        l += (b[6] & 0xff) << 8;
        l += (b[7] & 0xff) << 0;
        return l;
    }

    /**
     * Blocks until exactly eight bytes are read into inBuf, which must hold at least eight.
     */
    public static final long toLong(Transport transport, byte[] inBuf) throws TransportException {
        transport.readAll(inBuf, 0, 8);
        return TransportUtil.toLong(inBuf);
    }

    /**
     * Signed result because buf[0] is not masked; for example 0xFF, 0xFF, 0xFF, 0xFE decodes to
     * -2.
     */
    public static final int toInt(byte[] buf) {
        int bufSize = (((buf[0] << 24) + ((buf[1] & 0xff) << 16)) + ((buf[2] & 0xff) << 8))
                + (buf[3] & 0xff);
        return bufSize;
    }

    /**
     * Reads inBuf.length bytes, not four, so a longer buffer consumes extra stream bytes while
     * only the first four are decoded.
     */
    public static final int toInt(Transport transport, byte[] inBuf) {
        transport.readAll(inBuf, 0, inBuf.length);
        return TransportUtil.toInt(inBuf);
    }

    /**
     * Reads one byte into inBuf[0] and returns it.
     */
    public static final byte toByte(Transport transport, byte[] inBuf) throws TransportException {
        transport.read(inBuf, 0, 1);
        return inBuf[0];
    }

    public static byte readByte(Transport transport, byte[] inBuf) throws TransportException {
        return toByte(transport, inBuf);
    }

    public static void writeByte(byte data, Transport transport, byte[] outBuf) {
        outBuf[0] = data;
        transport.write(outBuf, 0, 1);
    }

    public static String readString(Transport transport) {
        return readString(transport, null);
    }

    /**
     * A negative prefix throws IllegalStateException; a zero prefix returns null, so both a null
     * and an empty string written by writeString read back as null.
     */
    public static String readString(Transport transport, byte[] inBuf) {
        if (inBuf == null) {
            inBuf = new byte[4];
        }

        int len = TransportUtil.toInt(transport, inBuf);
        if (len < 0) {
            throw new IllegalStateException("Invalid string length: " + len);
        }
        if (len == 0) {
            return null;
        } else {
            byte[] data = readBytes(transport, len);
            return WhisperLinkUtil.newUTF8String(data);
        }
    }

    /**
     * Reads in pieces of at most 8192 bytes, so a large prefix does not allocate one huge array
     * before any data arrives; for example len 20000 reads 8192, 8192, then 3616.
     */
    private static byte[] readBytes(Transport transport, int len) {
        int chunkSize = Math.min(len, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            transport.readAll(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static void writeString(String s, Transport transport) {
        writeString(s, transport, null);
    }

    /**
     * A null string writes a zero prefix and no payload.
     */
    public static void writeString(String s, Transport transport, byte[] outBuf) {
        if (outBuf == null) {
            outBuf = new byte[4];
        }

        // The length prefix counts encoded bytes, as readString expects
        byte[] data = s == null ? null : WhisperLinkUtil.getBytes(s);
        transport.write(TransportUtil.toByteArr(outBuf, data == null ? 0 : data.length));
        if (data != null) {
            transport.write(data);
        }
    }

    public static void writeInt(int data, Transport transport) {
        byte[] outBuf = new byte[4];
        transport.write(TransportUtil.toByteArr(outBuf, data));
    }

    public static int readInt(Transport transport) {
        byte[] intBuf = new byte[4];
        return TransportUtil.toInt(transport, intBuf);
    }

    /**
     * Known explorer ids map to transport ids; unknown, null or empty input gives null.
     */
    public static String getTransportIdByExplorerId(String explorerId) {
        String transportId = null;
        if (!StringUtil.isEmpty(explorerId)) {
            if ("mdns".equals(explorerId)) {
                transportId = "inet";
            } else if ("tcomm".equals(explorerId)) {
                transportId = "cloud";
            } else if ("bt".equals(explorerId)) {
                transportId = "bt";
            } else if ("dial".equals(explorerId)) {
                transportId = "dial";
            }
        }
        return transportId;
    }

    /**
     * Inverse of getTransportIdByExplorerId, with null for unknown, null or empty input.
     */
    public static String getExplorerIdByTransportId(String transportId) {
        String explorerId = null;
        if (!StringUtil.isEmpty(transportId)) {
            if ("inet".equals(transportId)) {
                explorerId = "mdns";
            } else if ("cloud".equals(transportId)) {
                explorerId = "tcomm";
            } else if ("bt".equals(transportId)) {
                explorerId = "bt";
            } else if ("dial".equals(transportId)) {
                explorerId = "dial";
            }
        }
        return explorerId;
    }

    /**
     * Null or empty input gives an immutable empty list; unknown ids become null entries, keeping
     * positions aligned with the input.
     */
    public static List<String> getExplorerIdsByTransportIds(List<String> transportIds) {
        List<String> explorerIds = null;
        if (transportIds == null || transportIds.isEmpty()) {
            explorerIds = Collections.emptyList();
        } else {
            explorerIds = new ArrayList<String>(transportIds.size());
            for (String transportId : transportIds) {
                explorerIds.add(getExplorerIdByTransportId(transportId));
            }
        }
        return explorerIds;
    }
}
