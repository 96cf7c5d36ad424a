/*
 * Serializable holder pairing a contact's profile with its avatar bytes, which stay null until
 * loaded.
 */
package com.obvovik.ttstorage.Base;

import com.obvovik.ttstorage.constants.ExtendedInfo;

import java.io.Serializable;

/**
 * A contact: its profile as [sl_friends] stores it, and its avatar's bytes once loaded.
 */
public class ContactItem implements Serializable {
    public ExtendedInfo info = new ExtendedInfo();
    public byte[] avatar = null;
}
