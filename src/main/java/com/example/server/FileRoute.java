/*
 * Streams one file to one socket on its own thread: run copies the file in 4 KB chunks to the
 * socket's output stream, then closes both the file and the socket.
 */
package com.example.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class FileRoute extends Thread {

    private Socket socket;
    private String path;
    private boolean flag = true;

    /**
     * The socket is owned by this object from here on, since run closes it when the copy ends or
     * fails.
     */
    public FileRoute(Socket socket, String path) {
        this.socket = socket;
        this.path = path;
    }

    @Override
    public void run() {

        int len = 0;
        byte[] buff = new byte[1024 * 4];
        // Both are closed whether the transfer ends or fails.
        try (Socket socket = this.socket; FileInputStream fis = new FileInputStream(path)) {
            OutputStream outputStream = socket.getOutputStream();
            System.out.println("start load");
            // read returns -1 at end of file, which ends the loop; only the first len bytes of
            // each chunk are written.
            while ((len = fis.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
                outputStream.flush();
                buff = new byte[1024 * 4];
            }
            fis.close();
            System.out.println("load over");
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
