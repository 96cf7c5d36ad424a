/*
 * Encodes a user's name, password hash, version and extra text with fixed offsets: name at 0,
 * passwordHash at 50, version at 100 and extra at 104.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.utils.Utils;
import com.obvovik.utils.bytes.ByteConvertible;

import java.io.ByteArrayOutputStream;

/**
 * Fixed 154-byte layout: name and passwordHash take 50 bytes each, then version takes 4 and extra
 * takes 50.
 */
public class UserInfo implements ByteConvertible {
    public String name = "";
    public String passwordHash = "";
    public int version = 1;
    public String extra = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No IOException is declared because ByteArrayOutputStream.write(byte[], int, int) throws
     * none.
     */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // These strings use the platform default charset. Each must encode to at most 50 bytes or
        // arraycopy throws, and shorter ones are zero-padded.
        byte[] nameBytes = name.getBytes();
        byte[] passwordHashBytes = passwordHash.getBytes();
        byte[] versionBytes = Utils.ByteUtils.intToBytes(version);
        byte[] extraBytes = extra.getBytes();

        byte[] paddedNameBytes = new byte[50];
        byte[] paddedPasswordHashBytes = new byte[50];
        byte[] paddedExtraBytes = new byte[50];

        System.arraycopy(nameBytes, 0, paddedNameBytes, 0, nameBytes.length);
        System.arraycopy(passwordHashBytes, 0, paddedPasswordHashBytes, 0, passwordHashBytes.length);
        System.arraycopy(extraBytes, 0, paddedExtraBytes, 0, extraBytes.length);

        bao.write(paddedNameBytes, 0, 50);
        bao.write(paddedPasswordHashBytes, 0, 50);
        // version is written straight from the intToBytes result without a padded copy, taking its
        // first four bytes.
        bao.write(versionBytes, 0, 4);
        bao.write(paddedExtraBytes, 0, 50);

        return bao.toByteArray();
    }
}
