package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Layout: uid, time and msgType take 4 bytes each, then isIncoming, isRead and isEncrypted take 1
 * byte each. Content follows in AppConfig.bufferSize bytes, starting at offset 15, then extra,
 * then a 4-byte id. innerMsg, clientId, serverId, shouldWait, localFile and playing are not
 * written.
 */
public class ChatRecord implements ByteConvertible, Comparable, Serializable {
    public int uid = 0;
    public int time = 0;
    public int msgType = 0;
    public boolean isIncoming = true;
    public boolean isRead = false;
    public boolean isEncrypted = false;
    public String content = "";
    public FixedRecord extra = new FixedRecord();
    public int id = 0;
    public int innerMsg = 0;
    public int clientId = 0;
    public int serverId = 0;
    public int shouldWait = 0;
    public String localFile = "";
    public int playing = 0;

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream recordOutStream = new ByteArrayOutputStream();

        byte[] uidBytes = Utils.BitmapEncoder.intToBytes(uid);
        byte[] timeBytes = Utils.BitmapEncoder.intToBytes(time);
        byte[] msgTypeBytes = Utils.BitmapEncoder.intToBytes(msgType);
        byte[] incomingBytes = null;
        if (isIncoming) {
            incomingBytes = new byte[]{1};
        } else {
            incomingBytes = new byte[]{0};
        }
        byte[] readBytes = null;
        if (isRead) {
            readBytes = new byte[]{1};
        } else {
            readBytes = new byte[]{0};
        }
        byte[] encryptedBytes = null;
        if (isEncrypted) {
            encryptedBytes = new byte[]{1};
        } else {
            encryptedBytes = new byte[]{0};
        }
        // Content is encoded as GB2312 and zero-padded to AppConfig.bufferSize bytes. A longer
        // encoding makes the content arraycopy below throw.
        byte[] contentBytes = content.getBytes("GB2312");
        byte[] idBytes = Utils.BitmapEncoder.intToBytes(id);

        byte[] fixedUidBytes = new byte[4];
        byte[] fixedTimeBytes = new byte[4];
        byte[] fixedMsgTypeBytes = new byte[4];
        byte[] fixedIncomingBytes = new byte[1];
        byte[] fixedReadBytes = new byte[1];
        byte[] fixedEncryptedBytes = new byte[1];
        byte[] fixedContentBytes = new byte[AppConfig.bufferSize];
        byte[] fixedIdBytes = new byte[4];

        // Each copy throws if intToBytes returns more than 4 bytes. Fewer bytes leave trailing
        // zeros.
        System.arraycopy(uidBytes, 0, fixedUidBytes, 0, uidBytes.length);
        System.arraycopy(timeBytes, 0, fixedTimeBytes, 0, timeBytes.length);
        System.arraycopy(msgTypeBytes, 0, fixedMsgTypeBytes, 0, msgTypeBytes.length);
        System.arraycopy(incomingBytes, 0, fixedIncomingBytes, 0, incomingBytes.length);
        System.arraycopy(readBytes, 0, fixedReadBytes, 0, readBytes.length);
        System.arraycopy(encryptedBytes, 0, fixedEncryptedBytes, 0, encryptedBytes.length);
        System.arraycopy(contentBytes, 0, fixedContentBytes, 0, contentBytes.length);
        System.arraycopy(idBytes, 0, fixedIdBytes, 0, idBytes.length);

        recordOutStream.write(fixedUidBytes, 0, 4);
        recordOutStream.write(fixedTimeBytes, 0, 4);
        recordOutStream.write(fixedMsgTypeBytes, 0, 4);
        recordOutStream.write(fixedIncomingBytes, 0, 1);
        recordOutStream.write(fixedReadBytes, 0, 1);
        recordOutStream.write(fixedEncryptedBytes, 0, 1);
        recordOutStream.write(fixedContentBytes , 0, AppConfig.bufferSize);
        // extra sits between content and id, so the id's offset depends on how many
        // bytes extra writes.
        recordOutStream.write(extra.toBytes());
        recordOutStream.write(fixedIdBytes, 0, 4);
        return recordOutStream.toByteArray();
    }

    /**
     * This order is ascending, the reverse of RankedItem, which puts higher ranks first. Passing
     * anything other than a ChatRecord throws ClassCastException.
     */
    @Override
    public int compareTo(Object obj) {
        return this.compareTime((ChatRecord)obj);
    }

    // Records with time 0 sort last; otherwise ascending by time.
    public int compareTime(ChatRecord obj) {
        int ret = 0;
        if (this.time == 0 && obj.time == 0) {
            ret = 0;
        } else if (this.time == 0 && obj.time != 0) {
            ret = 1;
        } else if (this.time != 0 && obj.time == 0) {
            ret = -1;
        } else if (this.time > obj.time) {
            ret = 1;
        } else if (this.time < obj.time) {
            ret = -1;
        }
        return ret;
    }

    /**
     * This is a shallow copy: extra is shared with the original, so changing it through either
     * record affects both.
     */
    public ChatRecord copy() {
        ChatRecord record = new ChatRecord();
        record.uid = this.uid;
        record.time = this.time;
        record.msgType = this.msgType;
        record.isIncoming = this.isIncoming;
        record.isRead = this.isRead;
        record.isEncrypted = this.isEncrypted;
        record.content = this.content;
        record.extra = this.extra;
        record.id = this.id;
        record.innerMsg = this.innerMsg;
        record.clientId = this.clientId;
        record.serverId = this.serverId;
        record.shouldWait = this.shouldWait;
        record.localFile = this.localFile;
        record.playing = this.playing;

        return record;
    }
}
