package com.obvovik.ttstorage.constants;

/**
 * A contact's relation, stored in [sl_friends].[groupid].
 */
public enum ContactType2 {
    FRIEND(1),
    STRANGER(0),
    BLACKLIST(2);

    private int code;

    ContactType2(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
