/*
 * Numbers the conversation kinds; getCode gives the number stored or sent for each, 1 to 3.
 */
package com.obvovik.ttstorage.constants;

/**
 * The kind of a conversation: a contact, a team or an official account.
 */
public enum ChatType {
    CONTACT(1),
    TEAM(2),
    OFFICAL(3);

    private int code;

    ChatType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
