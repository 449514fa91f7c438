/*
 * Wraps a ByteArrayOutputStream so messages can be built piece by piece; all2Bytes copies out
 * everything added, and clear empties it for reuse.
 */
package com.example.server;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes in the order they are added.
 */
public class ByteArrayList {

    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void add(byte b) {
        bytes.write(b);
    }

    public void add(byte[] b) {
        bytes.writeBytes(b);
    }

    public byte[] all2Bytes() {
        return bytes.toByteArray();
    }

    public void clear() {
        bytes.reset();
    }

}
