/*
 * Accepts client connections on one port for as long as the thread runs, playing a sound and
 * starting a ClientThread for each connection. Every ClientThread receives the same static client
 * map. isHostOnline reads that map, so it works only after a ServerThread has been constructed.
 */
package com.example.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class ServerThread extends Thread {

    private int port;
    /**
     * The map is static, so constructing a second ServerThread replaces it for isHostOnline, while
     * earlier ClientThreads keep the map they were given.
     */
    private static HashMap<String, ClientThread> clients;

    public ServerThread(int port) {
        this.port = port;
        clients = new HashMap<>();
    }

    public static ClientThread isHostOnline() {
        // Returns the client stored under this fixed key, or null when no client is stored under
        // it.
        return clients.get("f359bdd45a9060faabc7e4765d47d859f1814af5");
    }

    @Override
    public void run() {
        try {
            ServerSocket serversocket = new ServerSocket(port);

            // If accept throws, the error is printed and the inner loop restarts on the same
            // ServerSocket; only a failure to open the port ends run.
            while (true) {
                try {
                    System.out.println("waiting...");
                    while (true) {
                        Socket socket = serversocket.accept();
                        new PlaySound("D:\\projectdata\\sound\\online.wav").start();
                        ClientThread clientThread = new ClientThread(socket, clients);
                        clientThread.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
