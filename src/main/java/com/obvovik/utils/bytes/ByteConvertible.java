/*
 * Serialises a record into its fixed byte layout, which the chat links send unchanged.
 */
package com.obvovik.utils.bytes;

import java.io.IOException;

/**
 * A record with a fixed byte layout that is written to the chat links as it is.
 */
public interface ByteConvertible {
    byte[] toBytes() throws IOException;
}
