package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Layout: six 4-byte ints, then userName, password, displayName and token at 255 bytes each, nonce at
 * 1000, then the 1773-byte session, 3817 bytes in all. ip, mobile, isReal, timeout, surname and
 * givenName are not written.
 */
public class ExtendedInfo implements ByteConvertible, Serializable {
    public int userId = 0;
    public int relation = 0;
    public int sequence = 0;
    public int flags = 0;
    public int status = 0;
    public int errorCode = 0;
    public String userName = "";
    public String password = "";
    public String displayName = "";
    public String token = "";
    public String nonce = "";
    public SessionInfo session = new SessionInfo();
    public String ip = "";
    public String mobile = "";
    public int isReal = 0;
    public int timeout = -1;
    public String surname = "";
    public String givenName = "";

    @Override
    public byte[] toBytes() throws IOException{
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        byte[] version = Utils.ByteUtils.intToBytes(userId);
        byte[] agent = Utils.ByteUtils.intToBytes(relation);
        byte[] seq = Utils.ByteUtils.intToBytes(sequence);
        byte[] command = Utils.ByteUtils.intToBytes(flags);
        // The locals status, password, token and nonce shadow the fields, so the fields are read
        // through this.
        byte[] status = Utils.ByteUtils.intToBytes(this.status);
        byte[] code = Utils.ByteUtils.intToBytes(errorCode);
        // userName, password and displayName are GB2312; token and nonce use the platform default
        // charset.
        byte[] name = userName.getBytes("GB2312");
        byte[] password = this.password.getBytes("GB2312");
        byte[] devId = displayName.getBytes("GB2312");
        byte[] token = this.token.getBytes();
        byte[] nonce = this.nonce.getBytes();

        byte[] paddedVersion = new byte[4];
        byte[] paddedAgent = new byte[4];
        byte[] paddedSeq = new byte[4];
        byte[] paddedCommand = new byte[4];
        byte[] paddedStatus = new byte[4];
        byte[] paddedCode = new byte[4];
        byte[] paddedName = new byte[255];
        byte[] paddedPassword = new byte[255];
        byte[] paddedDevId = new byte[255];
        byte[] paddedToken = new byte[255];
        byte[] paddedNonce = new byte[1000];

        System.arraycopy(version, 0, paddedVersion, 0, version.length);
        System.arraycopy(agent, 0, paddedAgent, 0, agent.length);
        System.arraycopy(seq, 0, paddedSeq, 0, seq.length);
        System.arraycopy(command, 0, paddedCommand, 0, command.length);
        System.arraycopy(status, 0, paddedStatus, 0, status.length);
        System.arraycopy(code, 0, paddedCode, 0, code.length);
        // A value longer than its padded slot makes its arraycopy throw.
        System.arraycopy(name, 0, paddedName, 0, name.length);
        System.arraycopy(password, 0, paddedPassword, 0, password.length);
        System.arraycopy(devId, 0, paddedDevId, 0, devId.length);
        System.arraycopy(token, 0, paddedToken, 0, token.length);
        System.arraycopy(nonce, 0, paddedNonce, 0, nonce.length);

        bao.write(paddedVersion, 0, 4);
        bao.write(paddedAgent, 0, 4);
        bao.write(paddedSeq, 0, 4);
        bao.write(paddedCommand, 0, 4);
        bao.write(paddedStatus, 0, 4);
        bao.write(paddedCode, 0, 4);
        bao.write(paddedName, 0, 255);
        bao.write(paddedPassword, 0, 255);
        bao.write(paddedDevId, 0, 255);
        bao.write(paddedToken, 0, 255);
        bao.write(paddedNonce, 0, 1000);
        // The session goes last, starting at byte 2044.
        bao.write(session.toBytes());

        return bao.toByteArray();
    }
}
