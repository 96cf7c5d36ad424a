package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Layout: teamId, uid, time and msgType take 4 bytes each, then isIncoming and isRead take 1 byte
 * each. Content follows in AppConfig.bufferSize bytes, then id and action take 4 each and
 * actionValue takes 255. The total is 281 plus bufferSize, so a bufferSize of 100 gives 381 bytes.
 */
public class GroupRecord implements ByteConvertible, Serializable {
    public int teamId = 0;
    public int uid = 0;
    public int time = 0;
    public int msgType = 0;
    public boolean isIncoming = true;
    public boolean isRead = false;
    public String content = "";
    public int id = 0;
    public int action = 0;
    public String actionValue = "";

    /**
     * toBytes does not write these fields, but copy carries them over.
     */
    public int innerMsg = 0;
    public int clientId = 0;
    public int serverId = 0;
    public int shouldWait = 0;
    public String localFile = "";

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream recordOutStream = new ByteArrayOutputStream();

        byte[] teamIdBytes = Utils.BitmapEncoder.intToBytes(teamId);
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
        // Content and actionValue are GB2312. Content over AppConfig.bufferSize bytes or an
        // actionValue over 255 bytes makes its arraycopy throw.
        byte[] contentBytes = content.getBytes("GB2312");
        byte[] idBytes = Utils.BitmapEncoder.intToBytes(id);
        byte[] actionBytes = Utils.BitmapEncoder.intToBytes(action);
        byte[] actionValueBytes = actionValue.getBytes("GB2312");

        byte[] fixedTeamIdBytes = new byte[4];
        byte[] fixedUidBytes = new byte[4];
        byte[] fixedTimeBytes = new byte[4];
        byte[] fixedMsgTypeBytes = new byte[4];
        byte[] fixedIncomingBytes = new byte[1];
        byte[] fixedReadBytes = new byte[1];
        byte[] fixedContentBytes = new byte[AppConfig.bufferSize];
        byte[] fixedIdBytes = new byte[4];
        byte[] fixedActionBytes = new byte[4];
        byte[] fixedActionValueBytes = new byte[255];

        System.arraycopy(teamIdBytes, 0, fixedTeamIdBytes, 0, teamIdBytes.length);
        System.arraycopy(uidBytes, 0, fixedUidBytes, 0, uidBytes.length);
        System.arraycopy(timeBytes, 0, fixedTimeBytes, 0, timeBytes.length);
        System.arraycopy(msgTypeBytes, 0, fixedMsgTypeBytes, 0, msgTypeBytes.length);
        System.arraycopy(incomingBytes, 0, fixedIncomingBytes, 0, incomingBytes.length);
        System.arraycopy(readBytes, 0, fixedReadBytes, 0, readBytes.length);
        System.arraycopy(contentBytes, 0, fixedContentBytes, 0, contentBytes.length);
        System.arraycopy(idBytes, 0, fixedIdBytes, 0, idBytes.length);
        System.arraycopy(actionBytes, 0, fixedActionBytes, 0, actionBytes.length);
        System.arraycopy(actionValueBytes, 0, fixedActionValueBytes, 0, actionValueBytes.length);

        // Write order fixes the offsets: content starts at byte 18, and id follows right after
        // it.
        recordOutStream.write(fixedTeamIdBytes, 0, 4);
        recordOutStream.write(fixedUidBytes, 0, 4);
        recordOutStream.write(fixedTimeBytes, 0, 4);
        recordOutStream.write(fixedMsgTypeBytes, 0, 4);
        recordOutStream.write(fixedIncomingBytes, 0, 1);
        recordOutStream.write(fixedReadBytes, 0, 1);
        recordOutStream.write(fixedContentBytes , 0, AppConfig.bufferSize);
        recordOutStream.write(fixedIdBytes, 0, 4);
        recordOutStream.write(fixedActionBytes, 0, 4);
        recordOutStream.write(fixedActionValueBytes, 0, 255);

        return recordOutStream.toByteArray();
    }

    /**
     * Every field is a primitive or an immutable String, so the copy shares no mutable state with
     * the original.
     */
    public GroupRecord copy() {
        GroupRecord clone = new GroupRecord();
        clone.teamId = this.teamId;
        clone.uid = this.uid;
        clone.time = this.time;
        clone.msgType = this.msgType;
        clone.isIncoming = this.isIncoming;
        clone.isRead = this.isRead;
        clone.content = this.content;
        clone.id = this.id;
        clone.action = this.action;
        clone.actionValue = this.actionValue;
        clone.innerMsg = this.innerMsg;
        clone.clientId = this.clientId;
        clone.serverId = this.serverId;
        clone.shouldWait = this.shouldWait;
        clone.localFile = this.localFile;

        return clone;
    }
}
