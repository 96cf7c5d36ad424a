/*
 * Pairs a contact with the letter it is filed under. Both fields start non-null, as a new
 * ContactItem and an empty string.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.ttstorage.Base.ContactItem;

/**
 * A contact in a list sorted by name; text is the letter it is filed under.
 */
public class TextHolder {
    public ContactItem contact = new ContactItem();
    public String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
