/*
 * Builds a team datagram by writing the header's bytes followed by the payload's bytes. The output
 * length is the sum of the two, and any IOException from either part is passed up.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A team datagram: the 112-byte header, then the GroupRecord.
 */
public class CombinedRecord implements ByteConvertible {
    public FixedHeader header = new FixedHeader();
    public GroupRecord payload = new GroupRecord();

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // The header must come first, so the receiver can read it before the payload.
        bao.write(header.toBytes());
        bao.write(payload.toBytes());
        return bao.toByteArray();
    }
}
