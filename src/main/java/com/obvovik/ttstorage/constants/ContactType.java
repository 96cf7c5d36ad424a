/*
 * Lists the chat-partner groups with their codes. CONTACT and STRANGER both have code 0, so a code
 * alone cannot tell them apart, and only TEAM's 2 is distinct.
 */
package com.obvovik.ttstorage.constants;

/**
 * The group a chat partner is shown in.
 */
public enum ContactType {
    CONTACT(0),
    /** The same code as ContactRelation.STRANGER: the chat screens compare it with a contact's relation. */
    STRANGER(0),
    TEAM(2);

    private int code;

    ContactType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
