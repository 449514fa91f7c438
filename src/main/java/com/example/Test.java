/*
 * Scratch routines that exercise string splitting, byte conversion and ByteArrayList packing,
 * start a large batch of endlessly printing threads, and print generated script and XML text to
 * standard output. The three static methods are independent: none reads anything another one sets.
 */
package com.example;

import com.example.server.ByteArrayList;

import java.io.File;
import java.util.Arrays;

public class Test {

    public static void testByte() {
        File file = new File("D:\\projectdata\\version\\app-debug.apk");
        long s = file.length();
        int iu = Integer.MAX_VALUE;

        String tt = "\u6d63\u72b2\u30bd\u935a\u6943\ue6a2\u93ae\u3127\u6553\u5a32\u7ed8\u5266\u8e47\ufffd";
        String b = "\u7ec1\u6fc7\u504d\u9422\u71b8\u693f\u93b0\u590a\u63e9";
        tt.contains(b);

        String ss = "abc[#*#]def";
        // With "abc[#*#]def" the marker starts at index 3, so sp[0] is "abc" and sp[1] starts at 3
        // + 5 = 8, skipping the five marker characters, giving "def".
        int index = ss.indexOf("[#*#]");
        String[] sp = new String[2];
        sp[0] = ss.substring(0, index);
        sp[1] = ss.substring(index + 5, ss.length());

        String dd = "abc";
        String aa = "\u6d63\u72b2\u30bd\u935a\ufffd";
        int ssss = dd.length();
        int asss = aa.length();
        byte[] bt1 = dd.getBytes();
        byte[] btb = aa.getBytes();

        String str = "1234";
        int len = str.length();
        // The length 4 becomes a single-byte prefix; the cast keeps only the low 8 bits, so
        // lengths above 127 turn negative.
        byte bts = (byte) len;
        ByteArrayList bytes = new ByteArrayList();
        bytes.add(bts);
        bytes.add(str.getBytes());
        byte[] all = bytes.all2Bytes();
        // get1 copies only the first byte of the packed array.
        byte[] get1 = Arrays.copyOfRange(all, 0, 1);


        // Each iteration starts a thread named ID-0 through ID-49999 that prints its name and a
        // counter about every 50 ms and never returns, so "OVER" marks the point where all threads
        // have started, not finished.
        for (int i = 0; i < 50000; i++) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    int i4 = 0;
                    while (true) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        System.out.println(Thread.currentThread().getName() + ":" + i4++);
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.setName("ID-" + i);
            thread.start();
        }
        System.out.println("OVER--------------");
    }

    public static void getFindNearId() {
        // Prints script text: a flag declaration, then a lookup and conditional attack block for
        // each index 0 to 1999, then a closing line. In that text the first matching index whose
        // type is not "Citizen" sets flag, and later blocks then skip.
        System.out.println("bool flag = false;");
        for (int u = 0; u < 2000; u++) {
            String s = "neid" + u + " = object_near(towho," + u + ",xx,yy,32 );\n" +
                    "netype = object_type(towho," + u + ");\n" +
                    "if(neid" + u + "==1&&!flag&&netype!=\"Citizen\")\n" +
                    "{unit_attack_order(who,idd,towho," + u + ");flag = true;}";
            System.out.println(s);
        }
        System.out.println("if(flag)b=0;");
    }

    public static void getanilist() {
        // Prints 71 item lines for frames 72 down to 2, each with duration 30; the loop stops
        // before i reaches 1.
        for (int i = 72; i > 1; i--) {
            String s = "<item android:drawable=\"@drawable/waiting" + i + "\" android:duration=\"30\"></item>";
            System.out.println(s);
        }
    }

}
