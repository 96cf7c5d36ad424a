/*
 * Maps each message kind to a fixed integer code in the 100, 200, 300 or 400 range, or 999;
 * getCode returns that code.
 */
package com.obvovik.ttstorage.constants;

public enum MessageType {
    VERIFYUSERDATA(100),
    SENDSTATUSDATA(101),
    DOWNCHATDATA(102),

    SENDCHATDATA(200),
    SENDREADEDDATA(201),

    COMMON_CHAT_MSG(300),
    ENCRYPT_CHAT_MSG(301),
    DEAL_CHAT_MSG(302),
    INNER_CHAT_MSG(303),

    RED_PACKET_MSG(310),
    RED_PACKET_TRANSMIT_MSG(315),
    RED_PACKET_OPENED_MSG(320),

    FILE_CHAT_MSG(330),
    PHOTO_CHAT_MSG(331),
    VOICE_CHAT_MSG(332),
    VIDEO_CHAT_MSG(333),

    SENDTEAMCHATDATA(400),
    SENDTEAMREADEDDATA(401),

    HEART_BEAT_MSG(999);

    private int code;

    MessageType(int code) {
        this.code = code;
    }

    /**
     * Returns the code, so string concatenation of HEART_BEAT_MSG gives 999; name() still gives
     * the constant's name.
     */
    @Override
    public String toString() {
        return String.valueOf(code);
    }

    public int getCode() {
        return code;
    }
}
