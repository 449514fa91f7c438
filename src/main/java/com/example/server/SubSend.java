/*
 * Sends framed messages over one socket from a background thread. sendData and send build a frame
 * and append it to a queue, and run writes queued frames in order until close is called. Each
 * frame holds a length value from Hex.fromIntB, the sender and receiver ids as raw bytes, a
 * one-byte order length, the order text and then the payload.
 */
package com.example.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class SubSend extends Thread {

    private volatile boolean flag = true;
    private Vector<byte[]> vector;
    private DataOutputStream dos;
    private Socket socket;

    public SubSend(DataOutputStream dos, Socket socket) {
        vector = new Vector<>();
        this.dos = dos;
        this.socket = socket;
    }

    @Override
    public void run() {
        while (flag) {
            // The head frame is removed after its write even when the write failed, because
            // subSend prints the IOException instead of throwing it.
            if (vector.size() > 0) {
                subSend(vector.get(0));
                vector.remove(0);
            }
        }
    }

    public void close() {
        // The loop ends after its current pass; frames still queued are not written.
        flag = false;
        interrupt();
    }

    public void sendData(String fromwho, String towho, String order, byte[] data) {
        // An empty payload is dropped without queuing a frame, whereas send queues a frame even
        // for an empty string.
        if (data.length == 0) return;

        // The length adds 85 to the order and payload lengths; for example, order "abc" with 10
        // data bytes gives 85 + 3 + 10 = 98.
        int totalLen = 85 + order.length() + data.length;

        ByteArrayList bytes = new ByteArrayList();
        bytes.add(Hex.fromIntB(totalLen));
        bytes.add(fromwho.getBytes());
        bytes.add(towho.getBytes());
        // The order length has to fit in one byte, since the cast keeps only its low 8 bits.
        bytes.add((byte) order.length());
        bytes.add(order.getBytes());
        bytes.add(data);

        vector.add(bytes.all2Bytes());
    }

    public void send(String fromwho, String towho, String order, String s) {
        byte[] content = s.getBytes();
        int totalLen = 85 + order.length() + content.length;

        ByteArrayList bytes = new ByteArrayList();
        bytes.add(Hex.fromIntB(totalLen));
        bytes.add(fromwho.getBytes());
        bytes.add(towho.getBytes());
        bytes.add((byte) order.length());
        bytes.add(order.getBytes());
        bytes.add(content);

        vector.add(bytes.all2Bytes());
        System.out.println("send:" + towho + "," + order);
    }

    private void subSend(byte[] s) {
        try {
            // Each frame is written through a new DataOutputStream over the socket's stream, which
            // replaces the stream passed to the constructor.
            dos = new DataOutputStream(socket.getOutputStream());
            dos.write(s);
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
