/*
 * Encodes a packet header as 112 bytes: prefix takes 8, id 4, and host and path 50 each, with
 * every value copied to the start of a zeroed slot. Strings use the platform default charset and
 * must fit their slot, or arraycopy throws.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;

public class FixedHeader implements ByteConvertible {
    public String prefix = "";
    public int id = 0;
    public String host = "";
    public String path = "";

    /**
     * No IOException is declared because ByteArrayOutputStream.write(byte[], int, int) throws
     * none.
     */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] prefixBytes = prefix.getBytes();

        byte[] idBytes = Utils.ByteUtils.intToBytes(id);

        byte[] hostBytes = host.getBytes();
        byte[] pathBytes = path.getBytes();

        byte[] prefixBytesPadded = new byte[8];
        byte[] idBytesPadded = new byte[4];
        byte[] hostBytesPadded = new byte[50];
        byte[] pathBytesPadded = new byte[50];

        System.arraycopy(prefixBytes, 0, prefixBytesPadded, 0, prefixBytes.length);
        System.arraycopy(idBytes, 0, idBytesPadded, 0, idBytes.length);
        System.arraycopy(hostBytes, 0, hostBytesPadded, 0, hostBytes.length);
        System.arraycopy(pathBytes, 0, pathBytesPadded, 0, pathBytes.length);

        baos.write(prefixBytesPadded, 0, 8);
        baos.write(idBytesPadded, 0, 4);
        baos.write(hostBytesPadded, 0, 50);
        baos.write(pathBytesPadded, 0, 50);

        return baos.toByteArray();
    }

    /**
     * Measures a default header instead of storing a constant, so the result follows the slot
     * widths in toBytes; with those widths it is 112.
     */
    public static int getByteLength() {
        FixedHeader header = new FixedHeader();
        return header.toBytes().length;
    }
}
