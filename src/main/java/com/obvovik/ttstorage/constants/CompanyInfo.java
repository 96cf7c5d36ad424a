/*
 * Serializes a company into a fixed-size record. Each field is encoded, copied into a zero-filled
 * array of its slot size, and the slots are written in field order. This gives
 * 4+4+255+255+1000+255 = 1773 bytes whatever the field contents are.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The company a user belongs to. Fixed 1773-byte layout: companyId and minor take 4 bytes each,
 * name and icon take 255 each, description takes 1000 and banner takes 255.
 */
public class CompanyInfo implements ByteConvertible, Serializable {
    public int companyId = 0;
    public int minor = 0;
    public String name = "";
    public String icon = "";
    public String description = "";
    public String banner = "";

    @Override
    public byte[] toBytes() throws UnsupportedEncodingException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        byte[] majorBytes = Utils.ByteUtils.intToBytes(companyId);
        byte[] minorBytes = Utils.ByteUtils.intToBytes(minor);
        // Only name is GB2312; icon, description and banner use the platform default charset. A
        // string longer than its slot makes its arraycopy throw, and so does an int that encodes
        // to more than 4 bytes.
        byte[] nameBytes = name.getBytes("GB2312");
        byte[] tokenBytes = icon.getBytes();
        byte[] payloadBytes = description.getBytes();
        byte[] signatureBytes = banner.getBytes();

        // New Java arrays are zero-filled, so each short value ends with zero padding. For
        // example, name "AB" is 2 GB2312 bytes followed by 253 zeros.
        byte[] paddedMajorBytes = new byte[4];
        byte[] paddedMinorBytes = new byte[4];
        byte[] paddedNameBytes = new byte[255];
        byte[] paddedTokenBytes = new byte[255];
        byte[] paddedPayloadBytes = new byte[1000];
        byte[] paddedSigBytes = new byte[255];

        System.arraycopy(majorBytes, 0, paddedMajorBytes, 0, majorBytes.length);
        System.arraycopy(minorBytes, 0, paddedMinorBytes, 0, minorBytes.length);
        System.arraycopy(nameBytes, 0, paddedNameBytes, 0, nameBytes.length);
        System.arraycopy(tokenBytes, 0, paddedTokenBytes, 0, tokenBytes.length);
        System.arraycopy(payloadBytes, 0, paddedPayloadBytes, 0, payloadBytes.length);
        System.arraycopy(signatureBytes, 0, paddedSigBytes, 0, signatureBytes.length);

        // The write order fixes the layout: companyId at offset 0, minor at 4, name at 8, icon at
        // 263, description at 518 and banner at 1518.
        bao.write(paddedMajorBytes, 0, 4);
        bao.write(paddedMinorBytes, 0, 4);
        bao.write(paddedNameBytes, 0, 255);
        bao.write(paddedTokenBytes, 0, 255);
        bao.write(paddedPayloadBytes, 0, 1000);
        bao.write(paddedSigBytes, 0, 255);

        return bao.toByteArray();
    }
}
