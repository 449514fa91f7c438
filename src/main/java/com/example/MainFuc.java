/*
 * Starts the server's threads and returns: a SqlThread kept in a static field, a ServerThread on
 * the client port, and a listener that gives each connection on the download port its own
 * FileRoute with the apk path. It also offers a file reader and a timestamp helper.
 */
package com.example;

import com.example.server.FileRoute;
import com.example.server.ServerThread;
import com.example.server.SqlThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainFuc {

    /**
     * Assigned before ServerThread is created, so it is already set when that thread starts.
     */
    public static SqlThread sqlThread;

    /**
     * args: client port (default 8888), apk download port (default 8889).
     */
    public static void main(String[] args) {
        // A non-numeric argument throws NumberFormatException here, before any thread has started.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        int filePort = args.length > 1 ? Integer.parseInt(args[1]) : 8889;

        sqlThread = new SqlThread();
        sqlThread.start();
        new ServerThread(port).start();

        new Thread() {
            @Override
            public void run() {
                try {
                    // The loop ends only if opening or accepting throws IOException, which stops
                    // downloads but not the client port.
                    ServerSocket serversocket = new ServerSocket(filePort);
                    while (true) {
                        new FileRoute(serversocket.accept(), "D:\\projectdata\\version\\app-debug.apk").start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns null when the file can't be read.
     */
    public static byte[] getFileData(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getSystemTime() {
        // A new formatter per call means concurrent callers never share one.
        return new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
    }

}
