/*
 * Numbers the red packet sharing modes 1 to 3; getCode gives the number sent for each.
 */
package com.obvovik.ttstorage.constants;

/**
 * How a red packet is shared out: to one person, evenly, or by luck.
 */
public enum SendType {
    SEND_TYP_PERSON(1),
    SEND_TYP_AVERAGE(2),
    SEND_TYP_LUCK(3);

    private int code;

    SendType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
