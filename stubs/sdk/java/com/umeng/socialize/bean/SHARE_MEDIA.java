// Stand-in for the Umeng social SDK (outside SDK, not available here): its share platforms,
// only those the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE, SMS
}
