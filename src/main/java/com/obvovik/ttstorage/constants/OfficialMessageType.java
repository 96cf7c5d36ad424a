/*
 * Numbers the official message kinds 0 to 2; getCode gives the stored number.
 */
package com.obvovik.ttstorage.constants;

/**
 * The kind of an official account message, stored in [sl_sysmessage].[type].
 */
public enum OfficialMessageType {
    TEXT(0),
    NEWSPAPER(1),
    WEBURL(2);

    private int code;

    OfficialMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
