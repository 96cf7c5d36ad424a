/*
 * Plain holder with no logic, filled from search replies; text fields start empty, and avatar
 * starts null until set.
 */
package com.obvovik.ttstorage.Base;

import android.graphics.Bitmap;

/**
 * A person offered as a new friend: account code, name, a line of info (the signature), the
 * avatar's URL (kept as the contact's avatarUrl) and the avatar.
 */
public class FriendItem {
    public int userId = 0;
    public String code = "";
    public String name = "";
    public String info = "";
    public String avatarUrl = "";
    public Bitmap avatar = null;
}
