/*
 * Pairs an official account with the letter it is filed under; getName and setName touch only that
 * letter, never the profile.
 */
package com.obvovik.ttstorage.constants;

import com.obvovik.ttstorage.Base.OfficialItem;

/**
 * An official account in a list sorted by name; name is the letter it is filed under.
 */
public class NameHolder {
    public OfficialItem profile = new OfficialItem();
    public String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
