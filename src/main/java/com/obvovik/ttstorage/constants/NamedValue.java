/*
 * Pairs a string key, null until set, with an integer count.
 */
package com.obvovik.ttstorage.constants;

public class NamedValue {
    public String key = null;
    public int count = 0;
}
