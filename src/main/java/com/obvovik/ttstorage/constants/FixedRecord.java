package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The deal part of a ChatRecord (a red packet): flagOne is [dealflag], flagTwo is [dealid] and
 * flagThree is [dealurl]. Fixed 309-byte layout: flagOne takes 4 bytes, flagTwo 50 and flagThree
 * 255, the strings GB2312 and zero-padded.
 */
public class FixedRecord implements ByteConvertible, Serializable {
    public int flagOne = 0;
    public String flagTwo = "";
    public String flagThree = "";

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] idBytes = new byte[50];
        byte[] urlBytes = new byte[255];
        byte[] id = String.valueOf(flagTwo == null ? "" : flagTwo).getBytes("GB2312");
        byte[] url = String.valueOf(flagThree == null ? "" : flagThree).getBytes("GB2312");
        System.arraycopy(id, 0, idBytes, 0, id.length);
        System.arraycopy(url, 0, urlBytes, 0, url.length);
        bao.write(Utils.BitmapEncoder.intToBytes(flagOne));
        bao.write(idBytes);
        bao.write(urlBytes);
        return bao.toByteArray();
    }
}
