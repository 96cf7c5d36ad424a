package com.obvovik.ttstorage.constants;

/**
 * A contact's relation, stored in [sl_friends].[groupid].
 */
public enum ContactType2 {
    FRIEND(0),
    STRANGER(1),
    BLACKLIST(2);

    private int code;

    ContactType2(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
