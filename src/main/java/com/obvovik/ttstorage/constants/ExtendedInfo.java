/*
 * Encodes a user profile into one byte array with fixed widths. Each int and string is copied to
 * the start of a zeroed slot of set size, the slots are written in order, and the company's own
 * encoding is appended. Because the slots are fixed, each field's offset stays constant whatever
 * the string lengths, as long as each string fits its slot.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Layout: six 4-byte ints, then userName, nickName, displayName and avatarUrl at 255 bytes each,
 * sign at 1000, then the 1773-byte company, 3817 bytes in all. mail, mobile, isReal, sex,
 * surname and givenName are not written.
 */
public class ExtendedInfo implements ByteConvertible, Serializable {
    public int userId = 0;
    public int relation = 0;
    public int userType = 0;
    public int onlineStatus = 0;
    public int status = 0;
    public int errorCode = 0;
    public String userName = "";
    public String nickName = "";
    public String displayName = "";
    public String avatarUrl = "";
    public String sign = "";
    public CompanyInfo company = new CompanyInfo();
    public String mail = "";
    public String mobile = "";
    public int isReal = 0;
    public int sex = -1;
    public String surname = "";
    public String givenName = "";

    /**
     * IOException can come from the GB2312 lookups and from write(byte[]) on the company bytes.
     */
    @Override
    public byte[] toBytes() throws IOException{
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        // The locals version, agent, seq and command hold userId, relation, userType and
        // onlineStatus, written at offsets 0, 4, 8 and 12; status and errorCode follow at 16 and
        // 20.
        byte[] version = Utils.ByteUtils.intToBytes(userId);
        byte[] agent = Utils.ByteUtils.intToBytes(relation);
        byte[] seq = Utils.ByteUtils.intToBytes(userType);
        byte[] command = Utils.ByteUtils.intToBytes(onlineStatus);
        // The locals status, nickName, displayName, avatarUrl and sign shadow the fields, so the
        // fields are read through this.
        byte[] status = Utils.ByteUtils.intToBytes(this.status);
        byte[] code = Utils.ByteUtils.intToBytes(errorCode);
        // userName, nickName and displayName are GB2312; avatarUrl and sign use the platform
        // default charset.
        byte[] name = userName.getBytes("GB2312");
        byte[] nickName = this.nickName.getBytes("GB2312");
        byte[] displayName = this.displayName.getBytes("GB2312");
        byte[] avatarUrl = this.avatarUrl.getBytes();
        byte[] sign = this.sign.getBytes();

        byte[] paddedVersion = new byte[4];
        byte[] paddedAgent = new byte[4];
        byte[] paddedSeq = new byte[4];
        byte[] paddedCommand = new byte[4];
        byte[] paddedStatus = new byte[4];
        byte[] paddedCode = new byte[4];
        byte[] paddedName = new byte[255];
        byte[] paddedNickName = new byte[255];
        byte[] paddedDisplayName = new byte[255];
        byte[] paddedAvatarUrl = new byte[255];
        byte[] paddedSign = new byte[1000];

        System.arraycopy(version, 0, paddedVersion, 0, version.length);
        System.arraycopy(agent, 0, paddedAgent, 0, agent.length);
        System.arraycopy(seq, 0, paddedSeq, 0, seq.length);
        System.arraycopy(command, 0, paddedCommand, 0, command.length);
        System.arraycopy(status, 0, paddedStatus, 0, status.length);
        System.arraycopy(code, 0, paddedCode, 0, code.length);
        // Each string must encode to no more than its slot, 255 bytes or 1000 for sign, or
        // arraycopy throws IndexOutOfBoundsException; shorter ones are zero-padded.
        System.arraycopy(name, 0, paddedName, 0, name.length);
        System.arraycopy(nickName, 0, paddedNickName, 0, nickName.length);
        System.arraycopy(displayName, 0, paddedDisplayName, 0, displayName.length);
        System.arraycopy(avatarUrl, 0, paddedAvatarUrl, 0, avatarUrl.length);
        System.arraycopy(sign, 0, paddedSign, 0, sign.length);

        bao.write(paddedVersion, 0, 4);
        bao.write(paddedAgent, 0, 4);
        bao.write(paddedSeq, 0, 4);
        bao.write(paddedCommand, 0, 4);
        bao.write(paddedStatus, 0, 4);
        bao.write(paddedCode, 0, 4);
        // userName, nickName, displayName, avatarUrl and sign start at offsets 24, 279, 534, 789
        // and 1044.
        bao.write(paddedName, 0, 255);
        bao.write(paddedNickName, 0, 255);
        bao.write(paddedDisplayName, 0, 255);
        bao.write(paddedAvatarUrl, 0, 255);
        bao.write(paddedSign, 0, 1000);
        // The company goes last, starting at byte 2044.
        bao.write(company.toBytes());

        return bao.toByteArray();
    }
}
