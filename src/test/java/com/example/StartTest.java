/*
 * Checks what the server loads at start, a first login, the apk download, and the text two Test
 * helpers print, captured by swapping System.out.
 */
package com.example;

import com.example.server.SqlThread;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void startLoadsNoticeOrderAndPagesAndLogsClientsIn() throws Exception {
        // Polls until the tzorder read at start matches the stored maximum.
        Server.await(Server.row("select max(tzorder) from notice"), () -> "" + SqlThread.tzorder);
        String[] pages = {"pageone", "pagetwo", "pagethr"};
        for (int i = 0; i < 3; i++) {
            assertEquals(Server.row("select version, link from page where pageindex = ?", pages[i]),
                    SqlThread.pagev[i] + "|" + SqlThread.pagelinks[i]);
        }
        try (Server.Client client = new Server.Client("start")) {
            // A first login sets both login columns to the IDNAME login part and logintime to 1.
            Server.await("dev-start|login-start|login-start|1", () -> Server.row(
                    "select devid, lastlogin, firlogin, logintime from base where count = ?", client.id));
        }
    }

    @Test
    void apkDownloadSendsTheFileThenCloses() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", Server.FILE_PORT)) {
            // readAllBytes ends only when the server closes the connection, so this also checks
            // that it does.
            assertArrayEquals(Server.APK, socket.getInputStream().readAllBytes());
        }
    }

    private static String printed(Runnable helper) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            helper.run();
        } finally {
            System.setOut(out);
        }
        // Dropping \r lets the checks use \n on any platform.
        return bytes.toString().replace("\r", "");
    }

    @Test
    void getFindNearIdPrintsAScriptForIds0To1999() {
        String s = printed(com.example.Test::getFindNearId);
        assertTrue(s.startsWith("bool flag = false;\nneid0 = object_near(towho,0,xx,yy,32 );\n"));
        assertTrue(s.endsWith("{unit_attack_order(who,idd,towho,1999);flag = true;}\nif(flag)b=0;\n"));
        // Splitting on the call name gives one more piece than there are calls: 2001 pieces for
        // ids 0 to 1999.
        assertEquals(2000, s.split("unit_attack_order").length - 1);
    }

    @Test
    void getanilistPrintsWaiting72DownTo2() {
        String[] lines = printed(com.example.Test::getanilist).split("\n");
        // 72 down to 2 is 71 lines; split drops the empty string after the last newline.
        assertEquals(71, lines.length);
        assertEquals("<item android:drawable=\"@drawable/waiting72\" android:duration=\"30\"></item>", lines[0]);
        assertEquals("<item android:drawable=\"@drawable/waiting2\" android:duration=\"30\"></item>", lines[70]);
    }
}
