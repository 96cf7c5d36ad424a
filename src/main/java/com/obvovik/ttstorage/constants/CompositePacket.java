/*
 * Builds one packet by writing the 112-byte FixedHeader encoding and then the ChatRecord encoding,
 * so the record begins at offset 112.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompositePacket implements ByteConvertible {
    public FixedHeader header = new FixedHeader();
    public ChatRecord body = new ChatRecord();

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bao.write(header.toBytes());
        bao.write(body.toBytes());

        return bao.toByteArray();
    }
}
