/*
 * Names the three user-data actions of a contact sync, each with its fixed integer code.
 */
package com.obvovik.ttstorage.constants;

/**
 * What a contact sync request does with the user data.
 */
public enum SyncOperation {
    USERDATA_GET(0),
    USERDATA_EDIT(1),
    USERDATA_DELETE(2);

    private int code;

    SyncOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
