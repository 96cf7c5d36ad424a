/*
 * Pairs each team message action with its integer code. The codes are not consecutive: they jump
 * from 5 to 10 and from 11 to 20.
 */
package com.obvovik.ttstorage.constants;

/**
 * The action of a team message. COMMON is a plain message; the notices about the team itself lie
 * between COMMON and TEAM_NOTIFY_SEPERATE, and the red packet states above it.
 */
public enum TeamNotifyType {
    COMMON(0),
    INVITE_SOMEONE(1),
    NEW_TEAM_CREATED(2),
    REMOVE_SOMEONE(3),
    TRANSFER_ADMIN(4),
    TEAM_DISSOLVED(5),
    TEAM_NOTIFY_SEPERATE(10),
    USER_QUIT(11),
    RPOPENED(20),
    RPUNOPENED(21);

    private int code;

    TeamNotifyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
