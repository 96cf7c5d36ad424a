/*
 * Serializes a header, a chat record and a combined team packet with fixed field values, then
 * reads each field back at its expected offset to pin the byte layout. Integers are read by intAt
 * as 4-byte little-endian values and text by textAt as fixed-width GB2312 slots cut at the first
 * zero byte, so each assertion checks both where a field sits and what it holds. Lengths that
 * depend on AppConfig.bufferSize are computed from that constant rather than written as numbers,
 * so the tests still hold if it changes.
 */
package com.obvovik.ttstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.ttstorage.constants.ChatRecord;
import com.obvovik.ttstorage.constants.CombinedRecord;
import com.obvovik.ttstorage.constants.FixedHeader;
import com.obvovik.ttstorage.constants.GroupRecord;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/** The packets of the chat links, in the byte layout their classes document. */
public class WireFormatTest {
    private static final Charset GB2312 = Charset.forName("GB2312");

    private static int intAt(byte[] b, int offset) {
        // wrap with an offset sets the buffer position to that offset, so the relative getInt
        // reads exactly the four bytes at offset, least significant first.
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static String textAt(byte[] b, int offset, int length, Charset charset) {
        byte[] field = Arrays.copyOfRange(b, offset, offset + length);
        int end = 0;
        while (end < field.length && field[end] != 0) end++;
        return new String(field, 0, end, charset);
    }

    @Test
    public void headerIs112BytesOfPrefixIdHostAndPath() {
        FixedHeader header = new FixedHeader();
        header.prefix = AppConfig.msgPrefix;
        header.id = 200;
        header.host = "alice";
        header.path = "secret";
        byte[] b = header.toBytes();

        // 112 = 8 (prefix) + 4 (id) + 50 (host) + 50 (path), which gives the offsets 0, 8, 12 and
        // 62 checked below.
        assertEquals(112, b.length);
        assertEquals(AppConfig.msgPrefix, textAt(b, 0, 8, GB2312));
        assertEquals(200, intAt(b, 8));
        assertEquals("alice", textAt(b, 12, 50, GB2312));
        assertEquals("secret", textAt(b, 62, 50, GB2312));
    }

    @Test
    public void chatRecordPutsDealPartBetweenContentAndClientId() throws Exception {
        ChatRecord record = new ChatRecord();
        record.msgId = 42;
        record.rank = 1700000000;
        record.groupId = 310;
        record.readable = false;
        record.isRead = true;
        record.content = "你好";
        record.extra.dealFlag = 21;
        record.extra.dealId = "rp-1";
        record.extra.dealUrl = "http://x/rp";
        record.timestamp = 9;
        byte[] b = record.toBytes();

        int size = AppConfig.bufferSize;
        // 15 fixed bytes (ints at 0, 4 and 8, then three single bytes at 12 to 14), the content
        // slot of bufferSize bytes, the 309-byte deal part (4-byte flag + 50-byte id + 255-byte
        // URL), then the 4-byte timestamp.
        assertEquals(15 + size + 309 + 4, b.length);
        assertEquals(42, intAt(b, 0));
        assertEquals(1700000000, intAt(b, 4));
        assertEquals(310, intAt(b, 8));
        // readable=false and isRead=true appear as the bytes 0 and 1, and the third byte is
        // expected to be 0.
        assertArrayEquals(new byte[]{0, 1, 0}, Arrays.copyOfRange(b, 12, 15));
        assertEquals("你好", textAt(b, 15, size, GB2312));
        assertEquals(21, intAt(b, 15 + size));
        assertEquals("rp-1", textAt(b, 19 + size, 50, GB2312));
        assertEquals("http://x/rp", textAt(b, 69 + size, 255, GB2312));
        assertEquals(9, intAt(b, 15 + size + 309));
    }

    @Test
    public void teamPacketIsHeaderThenGroupRecord() throws Exception {
        CombinedRecord packet = new CombinedRecord();
        packet.header.prefix = AppConfig.teamMsgPrefix;
        packet.header.id = 400;
        packet.payload.type = 5;
        packet.payload.uid = 42;
        packet.payload.sequence = 1700000000;
        packet.payload.flag = 300;
        packet.payload.title = "大家好";
        packet.payload.level = 17;
        packet.payload.count = 1;
        packet.payload.note = "43,44";
        byte[] b = packet.toBytes();

        int size = AppConfig.bufferSize;
        // The 112-byte header, then the group record: four ints and two bytes (18), the title slot
        // of bufferSize bytes, two ints (8) and the 255-byte note slot; 18 + 8 + 255 = 281.
        assertEquals(112 + 281 + size, b.length);
        // Of the header only the id is checked here, because the first test already covers its
        // layout.
        assertEquals(400, intAt(b, 8));
        int g = 112;
        assertEquals(5, intAt(b, g));
        assertEquals(42, intAt(b, g + 4));
        assertEquals(1700000000, intAt(b, g + 8));
        assertEquals(300, intAt(b, g + 12));
        assertArrayEquals(new byte[]{1, 0}, Arrays.copyOfRange(b, g + 16, g + 18));
        assertEquals("大家好", textAt(b, g + 18, size, GB2312));
        assertEquals(17, intAt(b, g + 18 + size));
        assertEquals(1, intAt(b, g + 22 + size));
        assertEquals("43,44", textAt(b, g + 26 + size, 255, GB2312));
    }
}
