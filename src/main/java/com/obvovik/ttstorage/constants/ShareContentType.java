/*
 * Maps the lower-case content name a page sends onto a share kind, and falls back to Text for
 * anything it doesn't know.
 */
package com.obvovik.ttstorage.constants;

/**
 * The kind of content a web page shares into a chat, named in lower case by the page.
 */
public enum ShareContentType {
    Text,
    Url,
    RedPackageUrl;

    /**
     * The whole constant name is lowered and compared, so "redpackageurl" gives RedPackageUrl;
     * null, "red_package_url" or any other spelling gives Text.
     */
    public static ShareContentType fromLowerValue(String value) {
        for (ShareContentType type : values()) {
            if (type.name().toLowerCase().equals(value)) {
                return type;
            }
        }
        return Text;
    }
}
