/*
 * Builds one packet by writing the 112-byte FixedHeader encoding and then the ExtendedInfo
 * encoding, so the profile begins at offset 112.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FullPacket implements ByteConvertible {
    public FixedHeader header = new FixedHeader();
    public ExtendedInfo body = new ExtendedInfo();

    @Override
    public byte[] toBytes() throws IOException{
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bao.write(header.toBytes());
        bao.write(body.toBytes());
        return bao.toByteArray();
    }
}
