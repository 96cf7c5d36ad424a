/*
 * Lists a contact's relation with the number stored for it. Declaration order is not code order,
 * so use getCode rather than ordinal(): FRIEND has ordinal 0 but code 1.
 */
package com.obvovik.ttstorage.constants;

/**
 * A contact's relation, stored in [sl_friends].[groupid].
 */
public enum ContactRelation {
    FRIEND(1),
    STRANGER(0),
    BLACKLIST(2);

    private int code;

    ContactRelation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
