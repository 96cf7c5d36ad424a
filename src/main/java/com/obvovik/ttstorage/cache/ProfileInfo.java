/*
 * Plain holder for a user's profile: a numeric user id plus nickname, remark and avatar URL text,
 * each read and written through its own getter and setter without any checks.
 */
package com.obvovik.ttstorage.cache;

public class ProfileInfo {

    private int userId;
    private String nickname, remark, avatarUrl;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
