package com.obvovik.ttstorage.constants;

/**
 * These are process-wide mutable switches. Because they are boxed Booleans they can be set to
 * null, which throws when a condition unboxes them.
 */
public class Flags {
    public static Boolean flagOne = true;
    /** Whether the app writes its debug log lines. */
    public static Boolean logEnabled = true;
    /** Whether the settings screen offers a manual update check. */
    public static Boolean manualUpdateEnabled = false;
}
