/*
 * Holds the custom permission name used for receiving MiPush messages.
 */
package com.obvovik.ttstorage;

public final class PermissionConstants {

    public static final class PushPermissions{
        public static final String PERMISSION_MIPUSH_RECEIVE = "com.obvovik.ttstorage.permission.MIPUSH_RECEIVE";     // 接收mipush消息权限
    }
}
