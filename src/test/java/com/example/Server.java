/*
 * Frames share one layout: a 4-byte big-endian total length that counts itself, 40 bytes of sender
 * id, 40 of receiver id, one order-length byte, the order, then the content. frame() builds it and
 * Client.read() parses it, with id() keeping both id fields at 40 bytes. Database checks open a
 * fresh JDBC connection per call and are polled through await, since a test cannot tell when the
 * server's writes land.
 */
package com.example;

import com.example.server.ByteArrayList;
import com.example.server.ClientThread;
import com.example.server.Hex;
import com.example.server.SqlThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts MainFuc.main once for all tests, on data files and tables they set up, and talks to it
 * as the app does.
 */
class Server {

    /**
     * The id the server treats as payment host: DD requests reach it, and it answers with SP and
     * SPR.
     */
    static final String HOST = "f359bdd45a9060faabc7e4765d47d859f1814af5";
    static final int PORT = 18888;
    static final int FILE_PORT = 18889;
    /**
     * A 10-byte text repeated 2000 times: 20000 bytes, which CN reports back as the apk size.
     */
    static final byte[] APK = "apk bytes ".repeat(2000).getBytes();
    /**
     * Guarded by the synchronized start so every test class shares one server; a second main would
     * bind the same ports again.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        write("D:\\projectdata\\version\\app-debug.apk", APK);
        Files.createDirectories(Path.of("D:\\projectdata\\version"));
        write("D:\\projectdata\\version/app-debug.apk", APK);
        write("D:\\projectdata\\version\\readme.txt", "2.0@new pages\n".getBytes());
        write("D:\\projectdata\\pgm\\pgm.txt", "http://pgm/first\nhttp://pgm/second\n".getBytes());
        write("D:\\projectdata\\page\\pagetwo.png", "page two image".getBytes());
        // Clearing base and notice keeps logintime and tzorder checks independent of earlier runs;
        // page rows are reset, with only pagetwo at version 4.
        sql("delete from base");
        sql("delete from notice");
        sql("insert into notice (content,date) values (?,?),(?,?)",
                "seed one", "2026-01-01_00:00:00", "seed two", "2026-01-02_00:00:00");
        sql("update page set version = ?, link = ?, date = ?", 0, null, null);
        sql("update page set version = ?, link = ? where pageindex = ?", 4, "http://two", "pagetwo");
        // main only starts threads and returns; the await then waits until the page links are
        // loaded, index 1 being pagetwo.
        MainFuc.main(new String[]{"" + PORT, "" + FILE_PORT});
        await("http://two", () -> SqlThread.pagelinks[1]);
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(Path.of(name), data);
    }

    static Connection db() throws Exception {
        // A new connection per call, closed by the try-with-resources in sql and row.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ffhelper", "root", "DB_PASSWORD");
    }

    static void sql(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = prepare(c, sql, params)) {
            ps.execute();
        }
    }

    static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameters are numbered from 1.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * The first row's columns joined by "|", or null when there is no row.
     */
    static String row(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = prepare(c, sql, params)) {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) return null;
            List<String> cols = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
            // String.join writes a null column as the word null, so an all-null row of four
            // columns reads null|null|null|null.
            return String.join("|", cols);
        }
    }

    /**
     * Waits up to 10 s for the value, then asserts it.
     */
    static void await(Object expected, Callable<Object> actual) throws Exception {
        // 100 polls 100 ms apart; the assertion calls the source once more, so a value that turns
        // up late still passes.
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) Thread.sleep(100);
        assertEquals(expected, actual.call());
    }

    /**
     * A 40-character id that starts with the tag.
     */
    static String id(String tag) {
        // Pads with '0' and cuts at 40: 'pgm' becomes pgm and 37 zeros, and longer tags lose their
        // tail.
        return (tag + "0".repeat(40)).substring(0, 40);
    }

    static byte[] frame(String from, String to, String order, byte[] content) {
        ByteArrayList bytes = new ByteArrayList();
        // 85 is the 4 length bytes, 80 id bytes and the order-length byte, so GC with no content
        // gives 87.
        bytes.add(Hex.fromIntB(85 + order.length() + content.length));
        bytes.add((from + to).getBytes());
        bytes.add((byte) order.length());
        bytes.add(order.getBytes());
        bytes.add(content);
        return bytes.all2Bytes();
    }

    /**
     * Each value as 4 bytes, most significant first.
     */
    static byte[] ints(int... values) {
        ByteArrayList bytes = new ByteArrayList();
        // ints(0, 4, 0) gives 12 bytes; with no values the result is empty.
        for (int v : values) bytes.add(Hex.fromIntB(v));
        return bytes.all2Bytes();
    }

    static class Frame {
        String from, to, order;
        byte[] content;

        String text() {
            // Decodes with the platform's default charset, the same one getBytes uses in the
            // tests.
            return new String(content);
        }
    }

    /**
     * A logged-in client: IDNAME with "login-tag@dev-tag", then GC to know it is listed.
     */
    static class Client implements AutoCloseable {
        final String id;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Client(String tag) throws Exception {
            id = id(tag);
            socket = new Socket("127.0.0.1", PORT);
            // A missing frame makes read fail with a timeout after 10 s instead of blocking the
            // test.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            send(ClientThread.PT, "IDNAME", ("login-" + tag + "@dev-" + tag).getBytes());
            // Waiting for the GC answer means the login has been handled before the constructor
            // returns.
            listed();
        }

        void send(String to, String order, byte[] content) throws Exception {
            out.write(frame(id, to, order, content));
            out.flush();
        }

        void send(String order, String content) throws Exception {
            send(ClientThread.PT, order, content.getBytes());
        }

        Frame read() throws Exception {
            Frame f = new Frame();
            // The length counts its own 4 bytes, which readInt has already taken.
            byte[] all = new byte[in.readInt() - 4];
            in.readFully(all);
            f.from = new String(all, 0, 40);
            f.to = new String(all, 40, 40);
            // all[80] is the order length; the content is whatever follows the order.
            f.order = new String(all, 81, all[80]);
            f.content = java.util.Arrays.copyOfRange(all, 81 + all[80], all.length);
            return f;
        }

        /**
         * Reads the next frame and asserts its order.
         */
        Frame next(String order) throws Exception {
            Frame f = read();
            assertEquals(order, f.order);
            return f;
        }

        /**
         * The online ids that GC answers; GC is handled after every order sent before it.
         */
        String listed() throws Exception {
            send("GC", "");
            return next("GC").text();
        }

        @Override
        public void close() throws Exception {
            // Closing the socket alone ends the session; OnlineTest expects the id to leave the
            // list afterwards.
            socket.close();
        }
    }
}
