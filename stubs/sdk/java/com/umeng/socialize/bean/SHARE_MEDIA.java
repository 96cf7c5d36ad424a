// Stand-in for the Umeng social SDK (outside SDK, not available here): its share platforms
// (SHARE_MEDIA, under the SDK's shrunk name), only those the app names.
package com.umeng.socialize.c;

public enum c_2 {
    QQ, WEIXIN, WEIXIN_CIRCLE, SMS
}
