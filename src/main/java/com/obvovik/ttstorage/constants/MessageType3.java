package com.obvovik.ttstorage.constants;

/**
 * The kind of content a web page shares into a chat, named in lower case by the page.
 */
public enum MessageType3 {
    Text,
    Url,
    RedPackageUrl;

    public static MessageType3 fromLowerValue(String value) {
        for (MessageType3 type : values()) {
            if (type.name().toLowerCase().equals(value)) {
                return type;
            }
        }
        return Text;
    }
}
