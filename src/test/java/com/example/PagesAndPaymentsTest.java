/*
 * Drives the page, version and payment orders with real clients and checks replies against the
 * files and tables that Server.start prepares. Page tests compare whole FILE payloads built by
 * page(); payment tests follow a request from user to host and a result from host to user, online
 * or not, checking the base table after each step.
 */
package com.example;

import com.example.server.ByteArrayList;
import com.example.server.ClientThread;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PagesAndPaymentsTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void pgmAnswersTheFirstLineOfPgmTxt() throws Exception {
        try (Server.Client a = new Server.Client("pgm")) {
            a.send("PGM", "");
            assertEquals("http://pgm/first", a.next("PGM").text());
        }
    }

    /**
     * FILE and PGV content: [2][name length][name][image][link][link length], PGV answers add the version.
     */
    private static byte[] page(String name, String image, String link, int... version) {
        // The name length is one byte counting chars; for pagetwo.png, its 14-byte image, a
        // 10-char link and version 4 this gives 2, 11, 35 text bytes, int 10, int 4: 45 bytes.
        ByteArrayList bytes = new ByteArrayList();
        bytes.add((byte) 2);
        bytes.add((byte) name.length());
        bytes.add((name + image + link).getBytes());
        bytes.add(Server.ints(link.length()));
        // With no version given, ints() adds nothing, which is the upload form.
        bytes.add(Server.ints(version));
        return bytes.all2Bytes();
    }

    @Test
    void pagesUploadedWithFileAreSentByPGV() throws Exception {
        try (Server.Client a = new Server.Client("pagea"); Server.Client b = new Server.Client("pageb")) {
            // One version per page in the order pageone, pagetwo, pagethr; only pagetwo, at 4 on
            // the server, is newer than 0, so one FILE comes back.
            a.send(ClientThread.PT, "PGV", Server.ints(0, 0, 0));
            assertArrayEquals(page("pagetwo.png", "page two image", "http://two", 4), a.next("FILE").content);
            a.listed();

            // An upload whose name has a directory part must overwrite the image under its base
            // name yet send no FILE, as a's next frame is GC.
            a.send(ClientThread.PT, "FILE", page("new/pagethr.png", "new three", "http://thr"));
            a.listed();
            assertEquals("new three", Files.readString(Path.of("D:\\projectdata\\page\\pagethr.png")));
            a.send(ClientThread.PT, "FILE", page("pageone.png", "one image", "http://it's/one"));
            a.send(ClientThread.PT, "FILE", page("pagethr.png", "three image", "http://thr"));
            for (Server.Client to : new Server.Client[]{a, b}) {
                // Each later upload goes to every online client, uploader included, with the
                // version raised from 0 to 1.
                assertArrayEquals(page("pageone.png", "one image", "http://it's/one", 1), to.next("FILE").content);
                assertArrayEquals(page("pagethr.png", "three image", "http://thr", 1), to.next("FILE").content);
            }
            assertEquals("three image", Files.readString(Path.of("D:\\projectdata\\page\\pagethr.png")));
            Server.await("1|http://it's/one", () -> Server.row("select version, link from page where pageindex = ?", "pageone"));

            // Holding 4 for pagetwo, b gets only the two pages now at version 1.
            b.send(ClientThread.PT, "PGV", Server.ints(0, 4, 0));
            assertArrayEquals(page("pageone.png", "one image", "http://it's/one", 1), b.next("FILE").content);
            assertArrayEquals(page("pagethr.png", "three image", "http://thr", 1), b.next("FILE").content);
            b.listed();
        }
    }

    @Test
    void cnAnswersWhetherTheAppIsCurrent() throws Exception {
        try (Server.Client a = new Server.Client("cn")) {
            a.send("CN", "2.0");
            // A version equal to the readme's first field gets 0@0; an older one gets the readme
            // version, the apk size of 20000 and the readme text without its newline.
            assertEquals("0@0", a.next("CN").text());
            a.send("CN", "1.0");
            assertEquals("2.0@" + Server.APK.length + "@new pages", a.next("CN").text());
        }
    }

    @Test
    void paymentRequestsReachTheHostOnceADay() throws Exception {
        try (Server.Client early = new Server.Client("payearly")) {
            // The host must be offline so the first request is stored with hostget 0 instead of
            // being forwarded.
            Server.await(false, () -> early.listed().contains(Server.HOST));
            early.send("DD", "pay-early");
            Server.await("pay-early|0", () -> Server.row("select paynum, hostget from base where count = ?", early.id));
            early.send("DD", "pay-again");
            // A second request from the same user is answered with DD 0.
            assertEquals("0", early.next("DD").text());

            try (Server.Client host = new Server.Client(Server.HOST); Server.Client late = new Server.Client("paylate")) {
                late.send("DD", "pay-late");
                // With the host online the request is forwarded as user id, '#', payment text, and
                // hostget becomes 1.
                assertEquals(late.id + "#pay-late", host.next("DD").text());
                Server.await("pay-late|1", () -> Server.row("select paynum, hostget from base where count = ?", late.id));
                host.send("SP", "");
                String pending = host.next("SP").text();
                for (Server.Client user : new Server.Client[]{early, late}) {
                    String row = Server.row("select count, paynum, paydate from base where count = ?", user.id);
                    // SP lists each pending request as count@paynum@paydate#, including the one
                    // stored while the host was away.
                    assertEquals(true, pending.contains(row.replace('|', '@') + "#"), pending);
                }
            }
        }
    }

    @Test
    void paymentResultsReachTheUserOnce() throws Exception {
        String away = Server.id("resultaway");
        // The first byte carries the outcome; the rest is the text kept as prtext.
        byte[] approved = "\1ok@2026@12@ACT-7".getBytes();
        try (Server.Client host = new Server.Client(Server.HOST); Server.Client near = new Server.Client("resultnear")) {
            Server.sql("insert into base (count, paynum, paydate) values (?, ?, ?)", away, "pay-away", "2026-01-01_00:00:00");
            host.send(away, "SPR", approved);
            // For an offline user the result is stored: payok 1 from the first byte, prget 0,
            // activenum from the final '@' field, paynum kept.
            Server.await("1|0|ok@2026@12@ACT-7|ACT-7|pay-away", () -> Server.row(
                    "select payok, prget, prtext, activenum, paynum from base where count = ?", away));

            Server.sql("update base set paynum = ?, hostget = ?, paydate = ? where count = ?",
                    "pay-near", 1, "2026-01-01_00:00:00", near.id);
            host.send(near.id, "SPR", "\0no payment@".getBytes());
            assertEquals("\0no payment@", near.next("SPR").text());
            near.listed();
            // A rejection is passed on unchanged and clears the whole pending request.
            Server.await("null|null|null|null", () -> Server.row(
                    "select paynum, hostget, paydate, prtext from base where count = ?", near.id));
            host.send(near.id, "SPR", approved);
            assertArrayEquals(approved, near.next("SPR").content);
            // An approval to an online user arrives as SPR and again as TZ2 with the same bytes.
            assertArrayEquals(approved, near.next("TZ2").content);
        }
        try (Server.Client user = new Server.Client("resultaway")) {
            // On reconnect SPRQ delivers the stored result; a second SPRQ must send nothing, so
            // the next frame is the TZV reply, which the seeded notices guarantee.
            user.send("SPRQ", "");
            assertArrayEquals(approved, user.next("SPR").content);
            user.send("SPRQ", "");
            user.send(ClientThread.PT, "TZV", Server.ints(0));
            user.next("TZV");
        }
    }
}
