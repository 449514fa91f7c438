/*
 * Checks the live server's online list, login bookkeeping, broadcast of chat, voice and notices,
 * relay to a single receiver, and handling of frames split or joined across writes. Tests open
 * real socket clients through Server and often end with listed(), whose GC answer must be the next
 * frame, which proves nothing else arrived before it.
 */
package com.example;

import com.example.server.ByteArrayList;
import com.example.server.ClientThread;
import com.example.server.SqlThread;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnlineTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void clientListFollowsConnectAndDisconnect() throws Exception {
        try (Server.Client a = new Server.Client("lista"); Server.Client b = new Server.Client("listb")) {
            // c is outside the resources so it can be closed mid-test; the await then polls until
            // its id drops out of a's list.
            Server.Client c = new Server.Client("listc");
            String listed = a.listed();
            assertTrue(listed.contains(a.id) && listed.contains(b.id) && listed.contains(c.id), listed);
            c.close();
            Server.await(false, () -> a.listed().contains(c.id));
            assertTrue(a.listed().contains(b.id));
        }
    }

    @Test
    void secondLoginKeepsFirstLoginAndCountsUp() throws Exception {
        // The apostrophe in the tag ends up in the stored texts, so the database values must keep
        // it.
        String id = Server.id("it's me");
        Server.Client first = new Server.Client("it's me");
        Server.await("1", () -> Server.row("select logintime from base where count = ?", id));
        // Overwriting both login columns shows which ones a second login rewrites: devid and
        // lastlogin take its values, firlogin stays, and logintime goes from 1 to 2.
        Server.sql("update base set lastlogin = ?, firlogin = ? where count = ?", "earlier", "earliest", id);
        try (Server.Client second = new Server.Client("it's me")) {
            Server.await("dev-it's me|login-it's me|earliest|2", () -> Server.row(
                    "select devid, lastlogin, firlogin, logintime from base where count = ?", id));
            // Closing the first of two connections with the same id must leave the id listed while
            // the second is open.
            first.close();
            Thread.sleep(500);
            assertTrue(second.listed().contains(id));
        }
    }

    @Test
    void chatAndVoiceReachEveryOnlineClient() throws Exception {
        try (Server.Client a = new Server.Client("chata"); Server.Client b = new Server.Client("chatb");
             Server.Client c = new Server.Client("chatc")) {
            a.send("LTS", "hello all");
            a.send(ClientThread.PT, "PTYY", new byte[]{1, 2, 3});
            // The empty voice frame must reach no one: after the first PTYY each client's next
            // frame is its GC answer.
            a.send(ClientThread.PT, "PTYY", new byte[0]);
            for (Server.Client to : new Server.Client[]{a, b, c}) {
                Server.Frame f = to.next("LTS");
                // Every receiver, the sender included, gets the chat with from set to the sender
                // and to set to its own id.
                assertEquals(a.id + to.id + "hello all", f.from + f.to + f.text());
                assertEquals("[1, 2, 3]", Arrays.toString(to.next("PTYY").content));
                to.listed();
            }
        }
    }

    @Test
    void noticesReachEveryoneAndTZVSendsOnlyNewerOnes() throws Exception {
        try (Server.Client a = new Server.Client("noticea"); Server.Client b = new Server.Client("noticeb")) {
            // TZV from this order must return exactly the two notices sent below, each as content,
            // the marker and the stored date.
            int before = SqlThread.tzorder;
            a.send("TZ", "notice one");
            a.send("TZ", "it's notice two");
            for (Server.Client to : new Server.Client[]{a, b}) {
                assertEquals("notice one", to.next("TZ").text());
                assertEquals("it's notice two", to.next("TZ").text());
            }
            Server.await(true, () -> ("" + SqlThread.tzorder).equals(
                    Server.row("select max(tzorder) from notice where content = ?", "it's notice two")));
            b.send(ClientThread.PT, "TZV", Server.ints(before));
            for (String content : new String[]{"notice one", "it's notice two"}) {
                assertEquals(Server.row("select concat(content, '[#TZV#]', date) from notice where content = ?",
                        content), b.next("TZV").text());
            }
            // Asking from the newest order must send nothing, which b.listed() confirms.
            b.send(ClientThread.PT, "TZV", Server.ints(SqlThread.tzorder));
            b.listed();
        }
    }

    @Test
    void otherOrdersGoOnlyToAnOnlineReceiver() throws Exception {
        try (Server.Client a = new Server.Client("relaya"); Server.Client b = new Server.Client("relayb")) {
            a.send(b.id, "XY", "for b".getBytes());
            // A frame for an id that is not online is dropped, with no reply to the sender.
            a.send(Server.id("nobody"), "XY", "lost".getBytes());
            Server.Frame f = b.next("XY");
            assertEquals(a.id + b.id + "for b", f.from + f.to + f.text());
            assertTrue(a.listed().contains(a.id));
            b.listed();
        }
    }

    @Test
    void framesSplitOrJoinedInOneWriteAreHandledOnceWhole() throws Exception {
        try (Server.Client a = new Server.Client("frames")) {
            byte[] lts = Server.frame(a.id, ClientThread.PT, "LTS", "split in two".getBytes());
            // Cutting at 95 splits the content, which starts at byte 88 of this 100-byte frame (4
            // + 80 + 1 + 3 header, 12 content).
            a.out.write(lts, 0, 95);
            a.out.flush();
            Thread.sleep(200);
            a.out.write(lts, 95, lts.length - 95);
            byte[] gc = Server.frame(a.id, ClientThread.PT, "GC", new byte[0]);
            ByteArrayList two = new ByteArrayList();
            two.add(gc);
            two.add(gc);
            // Two GC frames in a single write must give two identical answers.
            a.out.write(two.all2Bytes());
            a.out.flush();
            assertEquals("split in two", a.next("LTS").text());
            assertEquals(a.next("GC").text(), a.next("GC").text());
            a.listed();
            two.clear();
            // This frame is 4086 bytes, so the next one starts 10 bytes before the 4096-byte mark
            // and its header straddles it.
            two.add(Server.frame(a.id, ClientThread.PT, "LTS", new byte[4096 - 10 - 88]));
            two.add(lts);
            a.out.write(two.all2Bytes());
            assertEquals(4096 - 10 - 88, a.next("LTS").content.length);
            assertEquals("split in two", a.next("LTS").text());
        }
    }
}
