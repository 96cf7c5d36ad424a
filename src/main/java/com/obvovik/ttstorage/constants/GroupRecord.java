/*
 * Encodes a group record into a byte array with a fixed layout and makes field-by-field copies.
 * toBytes turns each written field into bytes, copies it into a zero-filled slot of set width,
 * then writes the slots in order. For a given AppConfig.bufferSize, every field therefore keeps a
 * constant offset.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Layout: type, uid, sequence and flag take 4 bytes each, then visible and enabled take 1 byte
 * each. Title follows in AppConfig.bufferSize bytes, then level and count take 4 each and note
 * takes 255. The total is 281 plus bufferSize, so a bufferSize of 100 gives 381 bytes.
 */
public class GroupRecord implements ByteConvertible, Serializable {
    public int type = 0;
    public int uid = 0;
    public int sequence = 0;
    public int flag = 0;
    public boolean visible = true;
    public boolean enabled = false;
    public String title = "";
    public int level = 0;
    public int count = 0;
    public String note = "";

    /**
     * toBytes never writes startTime, clientId, width, shouldWait or localFile; only copy carries
     * them.
     */
    public int startTime = 0;
    public int clientId = 0;
    public int width = 0;
    public int shouldWait = 0;
    public String localFile = "";

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream recordOutStream = new ByteArrayOutputStream();

        byte[] typebytes = Utils.ByteUtils.intToBytes(type);
        // subTypeBytes holds uid, which is written at offset 4, after type.
        byte[] subTypeBytes = Utils.ByteUtils.intToBytes(uid);
        byte[] sequenceBytes = Utils.ByteUtils.intToBytes(sequence);
        byte[] flagBytes = Utils.ByteUtils.intToBytes(flag);
        byte[] visibleBytes = null;
        if (visible) {
            visibleBytes = new byte[]{1};
        } else {
            visibleBytes = new byte[]{0};
        }
        byte[] enabledBytes = null;
        if (enabled) {
            enabledBytes = new byte[]{1};
        } else {
            enabledBytes = new byte[]{0};
        }
        // title and note are encoded as GB2312. title must fit in bufferSize bytes and note in
        // 255, or the arraycopy below throws; shorter text is zero-padded.
        byte[] titleBytes = title.getBytes("GB2312");
        byte[] levelBytes = Utils.ByteUtils.intToBytes(level);
        byte[] countBytes = Utils.ByteUtils.intToBytes(count);
        byte[] noteBytes = note.getBytes("GB2312");

        byte[] fixedTypeBytes = new byte[4];
        byte[] fixedSubTypeBytes = new byte[4];
        byte[] fixedSequenceBytes = new byte[4];
        byte[] fixedFlagBytes = new byte[4];
        byte[] fixedVisibleBytes = new byte[1];
        byte[] fixedEnabledBytes = new byte[1];
        byte[] fixedTitleBytes = new byte[AppConfig.bufferSize];
        byte[] fixedLevelBytes = new byte[4];
        byte[] fixedCountBytes = new byte[4];
        byte[] fixedNoteBytes = new byte[255];

        System.arraycopy(typebytes, 0, fixedTypeBytes, 0, typebytes.length);
        System.arraycopy(subTypeBytes, 0, fixedSubTypeBytes, 0, subTypeBytes.length);
        System.arraycopy(sequenceBytes, 0, fixedSequenceBytes, 0, sequenceBytes.length);
        System.arraycopy(flagBytes, 0, fixedFlagBytes, 0, flagBytes.length);
        System.arraycopy(visibleBytes, 0, fixedVisibleBytes, 0, visibleBytes.length);
        System.arraycopy(enabledBytes, 0, fixedEnabledBytes, 0, enabledBytes.length);
        System.arraycopy(titleBytes, 0, fixedTitleBytes, 0, titleBytes.length);
        System.arraycopy(levelBytes, 0, fixedLevelBytes, 0, levelBytes.length);
        System.arraycopy(countBytes, 0, fixedCountBytes, 0, countBytes.length);
        System.arraycopy(noteBytes, 0, fixedNoteBytes, 0, noteBytes.length);

        recordOutStream.write(fixedTypeBytes, 0, 4);
        recordOutStream.write(fixedSubTypeBytes, 0, 4);
        recordOutStream.write(fixedSequenceBytes, 0, 4);
        recordOutStream.write(fixedFlagBytes, 0, 4);
        // visible and enabled sit at offsets 16 and 17 as a single 1 or 0 byte each, and title
        // starts at 18.
        recordOutStream.write(fixedVisibleBytes, 0, 1);
        recordOutStream.write(fixedEnabledBytes, 0, 1);
        recordOutStream.write(fixedTitleBytes , 0, AppConfig.bufferSize);
        // With a bufferSize of B, level, count and note start at 18 plus B, 22 plus B and 26 plus
        // B. For B of 100 that gives 118, 122 and 126, and the record ends at 381.
        recordOutStream.write(fixedLevelBytes, 0, 4);
        recordOutStream.write(fixedCountBytes, 0, 4);
        recordOutStream.write(fixedNoteBytes, 0, 255);

        return recordOutStream.toByteArray();
    }

    /**
     * All fifteen fields are primitives or immutable strings, so a later change to one record's
     * fields never alters the other.
     */
    public GroupRecord copy() {
        GroupRecord clone = new GroupRecord();
        clone.type = this.type;
        clone.uid = this.uid;
        clone.sequence = this.sequence;
        clone.flag = this.flag;
        clone.visible = this.visible;
        clone.enabled = this.enabled;
        clone.title = this.title;
        clone.level = this.level;
        clone.count = this.count;
        clone.note = this.note;
        clone.startTime = this.startTime;
        clone.clientId = this.clientId;
        clone.width = this.width;
        clone.shouldWait = this.shouldWait;
        clone.localFile = this.localFile;

        return clone;
    }
}
