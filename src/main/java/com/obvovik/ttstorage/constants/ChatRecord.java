/*
 * Packs one chat record into a byte array with a fixed layout and orders records by rank. toBytes
 * encodes each written field, copies it into a zero-filled slot of set width, then writes the
 * slots in layout order. Every field therefore sits at a constant offset, except timestamp, which
 * follows the extra block and its length. compareTo defers to compareRank, and copy makes a
 * field-by-field duplicate.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Layout: msgId, rank and groupId take 4 bytes each, then readable, isRead and isEncrypted take 1
 * byte each. Content follows in AppConfig.bufferSize bytes, starting at offset 15, then extra,
 * then a 4-byte timestamp. status, clientId, version, offset, remark and playing are not
 * written.
 */
public class ChatRecord implements ByteConvertible, Comparable, Serializable {
    public int msgId = 0;
    public int rank = 0;
    public int groupId = 0;
    public boolean readable = true;
    public boolean isRead = false;
    public boolean isEncrypted = false;
    public String content = "";
    public FixedRecord extra = new FixedRecord();
    public int timestamp = 0;
    /**
     * toBytes never encodes these fields, but copy still carries them over.
     */
    public int status = 0;
    public int clientId = 0;
    public int version = 0;
    public int offset = 0;
    public String remark = "";
    public int playing = 0;

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream recordOutStream = new ByteArrayOutputStream();

        // Each int encoding is later copied to the start of a zeroed 4-byte slot, so an encoding
        // longer than 4 bytes would make arraycopy throw.
        byte[] msgIdbytes = Utils.ByteUtils.intToBytes(msgId);
        byte[] rankBytes = Utils.ByteUtils.intToBytes(rank);
        byte[] groupBytes = Utils.ByteUtils.intToBytes(groupId);
        byte[] readableBytes = null;
        if (readable) {
            readableBytes = new byte[]{1};
        } else {
            readableBytes = new byte[]{0};
        }
        // encrypedBytes holds isRead and deleletedBytes holds isEncrypted, so the bytes at offsets
        // 12, 13 and 14 carry readable, isRead and isEncrypted as 1 or 0.
        byte[] encrypedBytes = null;
        if (isRead) {
            encrypedBytes = new byte[]{1};
        } else {
            encrypedBytes = new byte[]{0};
        }
        byte[] deleletedBytes = null;
        if (isEncrypted) {
            deleletedBytes = new byte[]{1};
        } else {
            deleletedBytes = new byte[]{0};
        }
        // The encoded content must fit in AppConfig.bufferSize bytes or the arraycopy into
        // fixedContentBytes throws; shorter content leaves trailing zeros in the slot. An
        // unsupported charset name raises UnsupportedEncodingException, which is an IOException.
        byte[] contentBytes = content.getBytes("GB2312");
        byte[] timeBytes = Utils.ByteUtils.intToBytes(timestamp);

        byte[] fixedMsgIdBytes = new byte[4];
        byte[] fixedRankBytes = new byte[4];
        byte[] fixedGroupIdBytes = new byte[4];
        byte[] fixedReadableBytes = new byte[1];
        byte[] fixedEncryptedBytes = new byte[1];
        byte[] fixedDeletedBytes = new byte[1];
        byte[] fixedContentBytes = new byte[AppConfig.bufferSize];
        byte[] fixedTimeBytes = new byte[4];

        System.arraycopy(msgIdbytes, 0, fixedMsgIdBytes, 0, msgIdbytes.length);
        System.arraycopy(rankBytes, 0, fixedRankBytes, 0, rankBytes.length);
        System.arraycopy(groupBytes, 0, fixedGroupIdBytes, 0, groupBytes.length);
        System.arraycopy(readableBytes, 0, fixedReadableBytes, 0, readableBytes.length);
        System.arraycopy(encrypedBytes, 0, fixedEncryptedBytes, 0, encrypedBytes.length);
        System.arraycopy(deleletedBytes, 0, fixedDeletedBytes, 0, deleletedBytes.length);
        System.arraycopy(contentBytes, 0, fixedContentBytes, 0, contentBytes.length);
        System.arraycopy(timeBytes, 0, fixedTimeBytes, 0, timeBytes.length);

        recordOutStream.write(fixedMsgIdBytes, 0, 4);
        recordOutStream.write(fixedRankBytes, 0, 4);
        recordOutStream.write(fixedGroupIdBytes, 0, 4);
        recordOutStream.write(fixedReadableBytes, 0, 1);
        recordOutStream.write(fixedEncryptedBytes, 0, 1);
        recordOutStream.write(fixedDeletedBytes, 0, 1);
        // extra begins at offset 15 plus bufferSize, so 115 when bufferSize is 100. timestamp
        // comes after however many bytes extra.toBytes() returns, so its offset is fixed only if
        // that length is.
        recordOutStream.write(fixedContentBytes , 0, AppConfig.bufferSize);
        recordOutStream.write(extra.toBytes());
        recordOutStream.write(fixedTimeBytes, 0, 4);
        return recordOutStream.toByteArray();
    }

    @Override
    public int compareTo(Object obj) {
        // The cast throws ClassCastException when obj is not a ChatRecord.
        return this.compareRank((ChatRecord)obj);
    }

    // Records with rank 0 sort last; otherwise ascending by rank.
    public int compareRank(ChatRecord obj) {
        int ret = 0;
        // Example: ranks 3, 0 and 1 sort as 1, 3, 0, and two zero ranks or two equal nonzero ranks
        // compare as 0.
        if (this.rank == 0 && obj.rank == 0) {
            ret = 0;
        } else if (this.rank == 0 && obj.rank != 0) {
            ret = 1;
        } else if (this.rank != 0 && obj.rank == 0) {
            ret = -1;
        } else if (this.rank > obj.rank) {
            ret = 1;
        } else if (this.rank < obj.rank) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Primitives and strings are duplicated by assignment, but extra is the same FixedRecord
     * object in both records, so a change to its fields through one record shows in the other.
     */
    public ChatRecord copy() {
        ChatRecord record = new ChatRecord();
        record.msgId = this.msgId;
        record.rank = this.rank;
        record.groupId = this.groupId;
        record.readable = this.readable;
        record.isRead = this.isRead;
        record.isEncrypted = this.isEncrypted;
        record.content = this.content;
        record.extra = this.extra;
        record.timestamp = this.timestamp;
        record.status = this.status;
        record.clientId = this.clientId;
        record.version = this.version;
        record.offset = this.offset;
        record.remark = this.remark;
        record.playing = this.playing;

        return record;
    }
}
