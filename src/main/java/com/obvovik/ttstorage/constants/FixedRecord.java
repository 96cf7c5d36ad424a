/*
 * Serializes the deal part of a record into a fixed 309-byte block. A null string is treated as
 * empty, so its slot is written as all zeros.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The deal part of a ChatRecord (a red packet): dealFlag is [dealflag], dealId is [dealid] and
 * dealUrl is [dealurl]. Fixed 309-byte layout: dealFlag takes 4 bytes, dealId 50 and dealUrl
 * 255, the strings GB2312 and zero-padded.
 */
public class FixedRecord implements ByteConvertible, Serializable {
    public int dealFlag = 0;
    public String dealId = "";
    public String dealUrl = "";

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] idBytes = new byte[50];
        byte[] urlBytes = new byte[255];
        // For example, dealId "RP1" becomes 3 bytes followed by 47 zeros. An id that encodes to
        // more than 50 bytes, or a url over 255, makes the arraycopy below throw.
        byte[] id = String.valueOf(dealId == null ? "" : dealId).getBytes("GB2312");
        byte[] url = String.valueOf(dealUrl == null ? "" : dealUrl).getBytes("GB2312");
        System.arraycopy(id, 0, idBytes, 0, id.length);
        System.arraycopy(url, 0, urlBytes, 0, url.length);
        // The flag goes first, then the id and the url, which puts the url at offset 54.
        bao.write(Utils.ByteUtils.intToBytes(dealFlag));
        bao.write(idBytes);
        bao.write(urlBytes);
        return bao.toByteArray();
    }
}
