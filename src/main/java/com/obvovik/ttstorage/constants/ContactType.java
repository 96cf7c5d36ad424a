package com.obvovik.ttstorage.constants;

/**
 * The group a chat partner is shown in.
 */
public enum ContactType {
    CONTACT(0),
    TEAM(1),
    STRANGER(2);

    private int code;

    ContactType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
