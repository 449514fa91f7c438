/*
 * Converts between an int and its four bytes through ByteBuffer's default big-endian order.
 */
package com.example.server;

import java.nio.ByteBuffer;

/**
 * Four-byte ints, most significant byte first.
 */
public class Hex {

    public static byte[] fromIntB(int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    /**
     * Reads only the first four bytes; a shorter array throws BufferUnderflowException.
     */
    public static int toIntB(byte[] b) {
        return ByteBuffer.wrap(b).getInt();
    }

}
