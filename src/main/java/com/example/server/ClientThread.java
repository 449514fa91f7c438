/*
 * Serves one connected socket client. The thread's run loop reads raw chunks from the socket and
 * hands trimmed copies to an inner AnalyData thread. AnalyData joins those chunks into framed
 * messages and acts on each frame's order string. Handlers queue database work as SqlObj requests
 * on MainFuc.sqlThread, some with result callbacks, read or write data files under a fixed
 * directory, and reply or forward through the SubSend of this or another client. The clients map
 * is shared by all instances; each iteration, put and remove of it here holds its lock, and
 * closeThread tears the connection down and removes this client's entry.
 */
package com.example.server;

import com.example.MainFuc;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance per accepted socket. It owns the socket streams, a SubSend for outgoing frames and
 * an AnalyData parser, and it is registered in clients under its sender name once an IDNAME frame
 * arrives.
 */
public class ClientThread extends Thread {
    /**
     * Carries every frame sent to this client; other instances reach this client through
     * clients.get(key).subSend.
     */
    private SubSend subSend;
    /**
     * Keeps run looping; cleared by close and by closeThread.
     */
    private boolean flag = true;
    private DataOutputStream dos;
    private DataInputStream dis;
    private Socket socket;
    private AnalyData analyData;
    /**
     * Maps each sender name to its thread and is shared with the other instances; iterations and
     * updates here are done inside synchronized (clients).
     */
    private HashMap<String ,ClientThread> clients;

    /**
     * Sender name on frames the server itself produces, such as the TZV, PGM, FILE, DD, SPR and CN
     * replies.
     */
    public static final String PT = "PPPPPPPPPPPPPPPPPPPPTTTTTTTTTTTTTTTTTTTT";
    public static final String CT = "CCCCCCCCCCCCCCCCCCCCTTTTTTTTTTTTTTTTTTTT";

    /**
     * Taken from the 40-byte sender field of the IDNAME frame, so it keeps all 40 bytes; it is
     * null until that frame arrives.
     */
    public String name;
    /**
     * Starts the sender and parser threads right away; reading from the socket begins only when
     * this thread itself is started.
     */
    public ClientThread(Socket socket,HashMap<String ,ClientThread>clients){
        subSend = new SubSend(dos,socket);
        subSend.start();
        analyData = new AnalyData();
        analyData.start();
        this.socket = socket;
        this.clients = clients;
        try{
            this.dos = new DataOutputStream(socket.getOutputStream());
            this.dis = new DataInputStream(socket.getInputStream());
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    /**
     * 返回当前设备
     * @param towho
     */
    public void sendClient(String towho){
        // Collects every registered name while holding the clients lock, then sends the result to
        // towho as a GC frame from this client's name after the lock is released.
        StringBuilder sb = new StringBuilder();
        synchronized (clients){
            Iterator<String> it = clients.keySet().iterator();
            while (it.hasNext()){
                String temp = it.next();
                if(it.hasNext()){
                    sb.append(temp);
                }else{
                    sb.append(temp);
                }
            }
        }
        subSend.send(this.name,towho,"GC",sb.toString());
    }

    /**
     * Sends a binary payload to each registered client, including the sender, and addresses each
     * frame to that client's own map key; all sends happen while the lock is held.
     */
    private void sendToAllClient(String fromwho,String order,byte[]msg){
        synchronized (clients){
            Iterator<String> it = clients.keySet().iterator();
            while (it.hasNext()){
                String temp = it.next();
                clients.get(temp).subSend.sendData(fromwho,temp,order,msg);
            }
        }
    }
    /**
     * String variant of the broadcast above, with the same addressing and locking.
     */
    private void sendToAllClient(String fromwho,String order,String msg){
        synchronized (clients){
            Iterator<String> it = clients.keySet().iterator();
            while (it.hasNext()){
                String temp = it.next();
                clients.get(temp).subSend.send(fromwho,temp,order,msg);
            }
        }
    }


    /**
     * Clears flag so that run exits once its current read returns; if that read brought data, the
     * loop ends without closeThread, so the socket and helper threads stay open.
     */
    public void close(){
        flag = false;
        interrupt();
    }

    @Override
    public void run() {
        while (flag){
            int len = 0;
            // A fresh buffer for each read; addData copies only the first len bytes, so the parser
            // never holds this array.
            byte[] bytes = new byte[4096];
            try{
                len = dis.read(bytes);

                // read returns -1 at end of stream; closeThread clears flag, so the continue ends
                // the loop.
                if(len<=0){
                    closeThread();
                    continue;
                }

                analyData.addData(bytes,len);
            }catch (IOException e){
                e.printStackTrace();
                // closeThread clears flag here too, so the loop stops after an IOException.
                closeThread();
            }
        }
    }

    /**
     * Closes the streams and the socket first, then stops both helpers and drops the map entry; if
     * one of the closes throws, the later steps, including clearing flag, do not run.
     */
    private void closeThread(){
        try{
            dis.close();
            if(dos!=null){
                dos.close();
            }
            socket.close();
            flag = false;
            subSend.close();
            analyData.close();
            synchronized (clients){
                // A newer login under the same name keeps its entry.
                clients.remove(name,this);
            }
            new PlaySound("D:\\projectdata\\sound\\offline.wav").start();
            System.out.println("Close Client:"+name);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Parser thread: run takes chunks from the head of vector, rebuilds whole frames across chunk
     * boundaries and handles each complete frame by its order.
     */
    class AnalyData extends Thread{
        /**
         * volatile so that close, called from another thread, is seen by the polling loop.
         */
        private volatile boolean flag = true;
        /**
         * Chunks in arrival order; Vector synchronizes each call, since addData runs on the socket
         * thread while run reads and removes on this thread.
         */
        private Vector<byte[]> vector;

        public AnalyData(){
            vector = new Vector<>();

        }
        private void init(){}
        /**
         * Stores only the first len bytes, so a chunk holds exactly what one read returned.
         */
        public void addData(byte[]bytes,int len){
            vector.add(Arrays.copyOfRange(bytes,0,len));
        }

        public void close(){
            flag = false;
            interrupt();
        }

        @Override
        public void run() {
            // These locals outlive one pass: totalLen, orlen, orders, fromwho and towho are set
            // from the header chunk and reused while later chunks complete the same frame.
            byte[] receive = null;
            byte[] towho = null;
            byte[] fromwho = null;
            byte[] order = null;
            byte[] content = null;
            String orders = null;
            int orlen = 0;
            int totalLen = 0;
            // Collects the pieces of the frame being built; tembuffsize counts the bytes gathered
            // so far and is 0 when the next chunk must start with a header.
            ByteArrayList tembuff = new ByteArrayList();
            int tembuffsize = 0;
            int reclen =0;

            // Each pass handles at most one chunk from the head of the vector; when the vector is
            // empty the pass does nothing and the loop repeats.
            while (flag){
                if(vector.size() > 0){
                    receive = vector.get(0);
                    reclen = receive.length;
                    if(tembuffsize == 0){
                        // The fixed header is 85 bytes, and byte 84 gives the order length that
                        // follows, so for example order GC needs at least 87 bytes in the first
                        // chunk.
                        if(reclen < 85 || reclen < 85 + receive[84]){
                            // the header is split: join the next chunk to it
                            if(vector.size() < 2) continue;
                            ByteArrayList head = new ByteArrayList();
                            head.add(receive);
                            head.add(vector.get(1));
                            vector.remove(1);
                            // The merged array replaces the head, so the next pass retries the
                            // header check on it.
                            vector.set(0,head.all2Bytes());
                            continue;
                        }
                        // header: 4-byte total length, 40-byte sender, 40-byte receiver, 1-byte order length, order
                        totalLen = Hex.toIntB(Arrays.copyOfRange(receive,0,4));
                        fromwho = Arrays.copyOfRange(receive,4,44);
                        towho = Arrays.copyOfRange(receive,44,84);
                        orlen = receive[84];
                        order = Arrays.copyOfRange(receive,85,85+orlen);
                        orders = new String(order);
                        // The whole frame is in this one chunk.
                        if(reclen == totalLen){
                            tembuff.add(receive);
                            tembuffsize =0;
                            reclen = 0;
                            vector.remove(receive);
                        }else if(reclen > totalLen){
                            tembuff.add(Arrays.copyOfRange(receive,0,totalLen));
                            vector.remove(receive);
                            vector.add(0,Arrays.copyOfRange(receive,totalLen,reclen));
                            tembuffsize =0;
                            reclen = 0;
                        }else if(reclen < totalLen){
                            tembuff.add(receive);
                            tembuffsize = tembuffsize + reclen;
                            vector.remove(receive);
                            continue;
                        }
                    }else{
                        if(tembuffsize + reclen == totalLen){
                            tembuff.add(receive);
                            tembuffsize =0;
                            reclen = 0;
                            vector.remove(receive);
                        }else if(tembuffsize + reclen > totalLen){
                            tembuff.add(Arrays.copyOfRange(receive,0,totalLen - tembuffsize));
                            vector.remove(receive);
                            vector.add(0,Arrays.copyOfRange(receive,totalLen - tembuffsize,reclen));
                            tembuffsize = 0;
                            reclen = 0;
                        }else if(tembuffsize + reclen < totalLen){
                            tembuff.add(receive);
                            tembuffsize = tembuffsize + reclen;
                            vector.remove(receive);
                            continue;
                        }
                    }
                    // The joined frame; content is everything after the 85-byte header and the
                    // order text.
                    receive = tembuff.all2Bytes();
                    content = Arrays.copyOfRange(receive,85+orlen,receive.length);
                    System.out.println("RecOrder:" + orders);
                    // Registers this thread under the sender name, replacing any entry with that
                    // name, then records the login. Content is split on @, with sp[0] stored as
                    // the login time and sp[1] as the device id; content without an @ throws
                    // ArrayIndexOutOfBoundsException, which ends this parser thread.
                    if(orders.equals("IDNAME")){
                        synchronized (clients){
                            clients.put(new String(fromwho),ClientThread.this);
                        }
                        ClientThread.this.name = new String(fromwho);
                        String[]sp = new String(content).split("@",-1);
                        SqlObj sqlObj = new SqlObj();
                        // insert ignore leaves an existing row unchanged, so the update that
                        // follows refreshes lastlogin for new and returning accounts alike.
                        sqlObj.sql = "insert ignore into base (count,devid,lastlogin) values(?,?,?)";
                        sqlObj.params = new Object[]{ClientThread.this.name,sp[1],sp[0]};
                        MainFuc.sqlThread.exeSql(sqlObj);

                        SqlObj sqlObj1 = new SqlObj();
                        sqlObj1.sql = "update base set lastlogin = ? where count = ?";
                        sqlObj1.params = new Object[]{sp[0],ClientThread.this.name};
                        MainFuc.sqlThread.exeSql(sqlObj1);

                        // A read with a callback, queued after the two writes; the callback sets
                        // firlogin on the first login and adds one to logintime.
                        SqlObj check = new SqlObj();
                        check.sql = "select firlogin,logintime from base where count = ?";
                        check.params = new Object[]{ClientThread.this.name};
                        check.type =1;
                        check.setSqlCallBack(new SqlCallBack() {
                            @Override
                            public void resultBack(ResultSet resultSet) {
                                try {
                                    resultSet.next();

                                    String firlogin = resultSet.getString("firlogin");
                                    int logintime = resultSet.getInt("logintime");

                                    if(firlogin == null){
                                        SqlObj sqlObj1 = new SqlObj();
                                        sqlObj1.sql = "update base set firlogin = ? where count = ?";
                                        sqlObj1.params = new Object[]{sp[0],ClientThread.this.name};
                                        MainFuc.sqlThread.exeSql(sqlObj1);
                                    }
                                    // getInt returns 0 for SQL NULL, so an unset logintime is
                                    // stored as 1 after this increment.
                                    logintime++;
                                    SqlObj sqlObj1 = new SqlObj();
                                    sqlObj1.sql = "update base set logintime = ? where count = ?";
                                    sqlObj1.params = new Object[]{logintime,ClientThread.this.name};
                                    MainFuc.sqlThread.exeSql(sqlObj1);

                                }catch (SQLException e){
                                    e.printStackTrace();
                                }

                            }
                        });

                        MainFuc.sqlThread.exeSql(check);

                        System.out.println("Client:"+new String(fromwho)+ " is online!");
                    }else if(orders.equals("TZV")){
                        int clientV = Hex.toIntB(content);
                        if(clientV!=SqlThread.tzorder) {
                            SqlObj check = new SqlObj();
                            check.sql = "select * from notice where tzorder > '" + clientV + "'";
                            check.type = 1;
                            check.setSqlCallBack(new SqlCallBack() {
                                @Override
                                public void resultBack(ResultSet resultSet) {
                                    try {
                                        while (resultSet.next()) {
                                            String content = resultSet.getString("content");
                                            String date = resultSet.getString("date");
                                            subSend.send(PT, name, "TZV", content + "[#TZV#]" + date);
                                        }

                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            MainFuc.sqlThread.exeSql(check);
                        }
                    }else if(orders.equals("PGM")){
                        // Replies with the first line of pgm.txt; readLine gives null if the file
                        // is empty.
                        FileReader fileReader = null;
                        try {
                            fileReader = new FileReader("D:\\projectdata\\pgm\\pgm.txt");
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            String pglink = bufferedReader.readLine();
                            bufferedReader.close();
                            subSend.send(PT,name,"PGM",pglink);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else if(orders.equals("PGV")){
                        // Content holds three 4-byte version numbers, one per page image; each
                        // page whose server version is nonzero and differs from the client's is
                        // pushed back as a FILE frame.
                        int oneversion = Hex.toIntB(Arrays.copyOfRange(content,0,4));
                        int twoversion = Hex.toIntB(Arrays.copyOfRange(content,4,8));
                        int thrversion = Hex.toIntB(Arrays.copyOfRange(content,8,12));
                        byte[]dataf ;
                        ByteArrayList bytes;
                        if(oneversion!=SqlThread.pagev[0] && SqlThread.pagev[0]!=0){
                            dataf = MainFuc.getFileData("D:\\projectdata\\page\\pageone.png");
                            if(dataf!=null){
                            bytes = new ByteArrayList();
                            // Payload: attribute 2, name length, name, image bytes, link bytes,
                            // 4-byte link length and 4-byte version, which is the upload layout
                            // the FILE handler parses with the version added at the end.
                            bytes.add((byte) 2);
                            bytes.add((byte)"pageone.png".getBytes().length);
                            bytes.add("pageone.png".getBytes());
                            bytes.add(dataf);
                            byte[]linkData = SqlThread.pagelinks[0].getBytes();
                            bytes.add(linkData);
                            bytes.add(Hex.fromIntB(linkData.length));
                            bytes.add(Hex.fromIntB(SqlThread.pagev[0]));
                            subSend.sendData(PT,name,"FILE",bytes.all2Bytes());
                            }
                        }
                        if(twoversion!=SqlThread.pagev[1] && SqlThread.pagev[1]!=0){
                            dataf = MainFuc.getFileData("D:\\projectdata\\page\\pagetwo.png");
                            if(dataf!=null){
                            bytes = new ByteArrayList();
                            bytes.add((byte) 2);
                            bytes.add((byte)"pagetwo.png".getBytes().length);
                            bytes.add("pagetwo.png".getBytes());
                            bytes.add(dataf);
                            byte[]linkData = SqlThread.pagelinks[1].getBytes();
                            bytes.add(linkData);
                            bytes.add(Hex.fromIntB(linkData.length));
                            bytes.add(Hex.fromIntB(SqlThread.pagev[1]));
                            subSend.sendData(PT,name,"FILE",bytes.all2Bytes());
                            }
                        }
                        if(thrversion!=SqlThread.pagev[2] && SqlThread.pagev[2]!=0){
                            dataf = MainFuc.getFileData("D:\\projectdata\\page\\pagethr.png");
                            if(dataf!=null){
                            bytes = new ByteArrayList();
                            bytes.add((byte) 2);
                            bytes.add((byte)"pagethr.png".getBytes().length);
                            bytes.add("pagethr.png".getBytes());
                            bytes.add(dataf);
                            byte[]linkData = SqlThread.pagelinks[2].getBytes();
                            bytes.add(linkData);
                            bytes.add(Hex.fromIntB(linkData.length));
                            bytes.add(Hex.fromIntB(SqlThread.pagev[2]));
                            subSend.sendData(PT,name,"FILE",bytes.all2Bytes());
                            }
                        }
                    }else if(orders.equals("GC")){
                        // Sends the list of registered names back to the sender of the GC frame.
                        sendClient(new String(fromwho));
                    }else if(orders.equals("LTS")){
                        // Chat text goes to every registered client, the sender included.
                        sendToAllClient(new String(fromwho),orders,new String(content));
                    }else if(orders.equals("PTYY")){
                        // Binary content goes to every registered client unchanged, the sender
                        // included.
                        sendToAllClient(new String(fromwho),orders,content);
                    }else if(orders.equals("TZ")){
                        String content_ = new String(content);
                        sendToAllClient(new String(fromwho),"TZ",content_);
                        SqlObj sqlObj = new SqlObj();
                        sqlObj.sql = "insert ignore into notice (content,date) values(?,?)";
                        sqlObj.params = new Object[]{content_,MainFuc.getSystemTime()};
                        MainFuc.sqlThread.exeSql(sqlObj);

                        SqlObj check = new SqlObj();
                        check.sql = "select * from notice order by tzorder DESC limit 1";
                        check.type = 1;
                        check.setSqlCallBack(new SqlCallBack() {
                            @Override
                            public void resultBack(ResultSet resultSet) {
                                try {
                                    resultSet.next();
                                    SqlThread.tzorder = resultSet.getInt("tzorder");
                                }catch (SQLException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        MainFuc.sqlThread.exeSql(check);
                    }else if(orders.equals("FILE")){
                        // Attribute 1 is accepted and ignored. Attribute 2 is a page image upload
                        // laid out as attribute, name length, name, image bytes, link, then a
                        // 4-byte link length.
                        int fileattr = content[0];
                        int filenamelen = content[1];
                        String filename = new String(Arrays.copyOfRange(content,2,filenamelen+2));
                        switch (fileattr){
                            case 0x01:
                                break;
                            case 0x02:
                                // For a 1000-byte content with a link length of 20, the last 4
                                // bytes give 20, the link is bytes 976-995, and the image runs
                                // from 2 plus the name length up to 976.
                                int linkLen = Hex.toIntB(Arrays.copyOfRange(content,content.length-4,content.length));
                                String link = new String(Arrays.copyOfRange(content,content.length-4-linkLen,content.length-4));
                                // getName drops any directory part of the sent name, so the file
                                // is written straight into the page directory.
                                String dir = "D:\\projectdata\\page\\"+new File(filename).getName();
                                FileOutputStream fos;
                                try {
                                    fos = new FileOutputStream(dir);
                                    fos.write(Arrays.copyOfRange(content,filenamelen+2,content.length-4-linkLen));
                                    fos.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The key is the name before its first dot, so pageone.png gives
                                // pageone; a name without a dot throws
                                // StringIndexOutOfBoundsException.
                                String key = filename.substring(0,filename.indexOf('.'));
                                SqlObj checkv = new SqlObj();
                                checkv.sql = "select version from page where pageindex = ?";
                                checkv.params = new Object[]{key};
                                checkv.type =1;
                                // Copied into effectively final locals so that the callback can
                                // capture them.
                                byte[] finalFromwho = fromwho;
                                byte[] finalContent = content;
                                // Adds one to the stored version and saves the link and date. For
                                // the three known page keys it also updates the SqlThread arrays
                                // that PGV reads, then rebroadcasts the upload with the new
                                // version appended.
                                checkv.setSqlCallBack(new SqlCallBack() {
                                    @Override
                                    public void resultBack(ResultSet resultSet) {
                                        try{
                                            resultSet.next();
                                            int version = resultSet.getInt("version");
                                            version ++;
                                            SqlObj check = new SqlObj();
                                            check.sql = "update page set link = ?,date = ?,version = ? where pageindex = ?";
                                            check.params = new Object[]{link,MainFuc.getSystemTime(),version,key};
                                            MainFuc.sqlThread.exeSql(check);
                                            if(key.equals("pageone")){
                                                SqlThread.pagev[0] = version;
                                                SqlThread.pagelinks[0] = link;
                                            }
                                            if(key.equals("pagetwo")){
                                                SqlThread.pagev[1] = version;
                                                SqlThread.pagelinks[1] = link;
                                            }
                                            if(key.equals("pagethr")){
                                                SqlThread.pagev[2] = version;
                                                SqlThread.pagelinks[2] = link;
                                            }
                                            ByteArrayList bytes = new ByteArrayList();
                                            bytes.add(finalContent);
                                            bytes.add(Hex.fromIntB(version));
                                            sendToAllClient(new String(finalFromwho), "FILE", bytes.all2Bytes());
                                        }catch (SQLException e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                MainFuc.sqlThread.exeSql(checkv);
                                break;
                        }
                    }else if(orders.equals("DD")){
                        // Payment request whose content is the pay number. When the paydate stored
                        // for this client falls on the same day as now, the client gets 0 and
                        // nothing else happens; otherwise the request is stored and passed on to
                        // the fixed host name as sender#content.
                        SqlObj checkv = new SqlObj();
                        checkv.sql = "select paydate from base where count = ?";
                        checkv.params = new Object[]{name};
                        checkv.type = 1;
                        byte[]finalContent = content;
                        byte[]finalFromwho = fromwho;
                        checkv.setSqlCallBack(new SqlCallBack() {
                            @Override
                            public void resultBack(ResultSet resultSet) {
                                try{
                                    resultSet.next();
                                    String date = resultSet.getString("paydate");
                                    if(date!=null){
                                        // Only the part before the first '_' is compared, in the
                                        // stored paydate and in MainFuc.getSystemTime().
                                        date = date.substring(0,date.indexOf('_'));
                                        String today = MainFuc.getSystemTime();
                                        today=today.substring(0,today.indexOf('_'));
                                        if(date.equals(today)){
                                            subSend.send(PT,name,"DD","0");
                                            return;
                                        }
                                    }
                                    ClientThread clientThread = ServerThread.isHostOnline();
                                    SqlObj check = new SqlObj();
                                    check.sql = "update base set paynum = ?,paydate = ?,hostget = ?,payok = null,prget = null,prtext = null,payokdate = null where count = ?";
                                    // hostget stores 1 when isHostOnline returned a thread and 0
                                    // otherwise; the earlier review fields are reset to null.
                                    check.params = new Object[]{new String(finalContent),MainFuc.getSystemTime(),clientThread==null?0:1,name};
                                    MainFuc.sqlThread.exeSql(check);
                                    if(clientThread!=null){
                                        clientThread.subSend.send(PT,"f359bdd45a9060faabc7e4765d47d859f1814af5","DD",new String(finalFromwho)+"#"+new String(finalContent));
                                    }
                                }catch (SQLException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        MainFuc.sqlThread.exeSql(checkv);
                    }else if(orders.equals("SPR")){
                        // A reply about a payment, addressed to towho. content[0] is 1 for
                        // approval and anything else for rejection; the rest is text, which on
                        // approval must have at least four @ parts, with sp[3] stored as
                        // activenum.
                        String content_ = new String(Arrays.copyOfRange(content,1,content.length));
                        ClientThread clientThread = clients.get(new String(towho));
                        if(content[0] == 1){
                            String[]sp = content_.split("@",-1);
                            // prget records whether towho had a registered thread when the reply
                            // was handled.
                            int prget = clientThread==null?0:1;
                            SqlObj check = new SqlObj();
                            check.sql = "update base set payok = '1',prtext = ?,prget = ?,payokdate = ?,activenum = ? where count = ?";
                            check.params = new Object[]{content_,prget,MainFuc.getSystemTime(),sp[3],new String(towho)};
                            MainFuc.sqlThread.exeSql(check);
                        }else{
                            SqlObj check = new SqlObj();
                            check.sql = "update base set paynum = null,hostget = null,paydate = null,prtext = ? where count = ?";
                            check.params = new Object[]{content_,new String(towho)};
                            MainFuc.sqlThread.exeSql(check);
                        }
                        // An online target gets SPR now, plus TZ2 on approval, and prtext is
                        // cleared; otherwise prtext stays stored for SPRQ to deliver later.
                        if(clientThread!=null){
                            clientThread.subSend.sendData(PT,new String(towho),"SPR",content);
                            SqlObj check = new SqlObj();
                            check.sql = "update base set prtext = null where count = ?";
                            check.params = new Object[]{new String(towho)};
                            MainFuc.sqlThread.exeSql(check);
                            if(content[0] == 1) {
                                clientThread.subSend.sendData(PT, new String(towho), "TZ2", content);
                            }
                        }

                    }else if(orders.equals("SPRQ")){
                        // Picks up a stored reply. When prget is 0 (SQL NULL also reads as 0) and
                        // prtext is set, it sends the payok byte followed by the text; a rejection
                        // then clears the stored reply, and an approval sets prget to 1 so it is
                        // not sent again.
                        SqlObj check = new SqlObj();
                        check.sql = "select * from base where count = ?";
                        check.params = new Object[]{name};
                        check.type = 1;
                        check.setSqlCallBack(new SqlCallBack() {
                            @Override
                            public void resultBack(ResultSet resultSet) {
                                try{
                                    resultSet.next();
                                    String text = resultSet.getString("prtext");
                                    int payok = resultSet.getInt("payok");
                                    if(resultSet.getInt("prget") == 0 && text!= null) {
                                        byte[] b = text.getBytes();
                                        ByteArrayList bytes = new ByteArrayList();
                                        bytes.add((byte) payok);
                                        bytes.add(b);
                                        subSend.sendData(PT, name, "SPR", bytes.all2Bytes());
                                        if(payok==0){
                                            SqlObj check = new SqlObj();
                                            check.sql = "update base set prget = null,prtext = null where count = ?";
                                            check.params = new Object[]{name};
                                            MainFuc.sqlThread.exeSql(check);
                                        }else{
                                            SqlObj check = new SqlObj();
                                            check.sql = "update base set prget = '1' where count = ?";
                                            check.params = new Object[]{name};
                                            MainFuc.sqlThread.exeSql(check);
                                        }
                                    }
                                }catch (SQLException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        MainFuc.sqlThread.exeSql(check);
                    }else if(orders.equals("SP")){
                        // Lists each pending request (paynum set, payok unset) and sends the list
                        // to the fixed host name, not to the client that asked.
                        SqlObj check = new SqlObj();
                        check.sql = "select count,paynum,paydate from base where paynum is not null and payok is null";
                        check.type = 1;
                        check.setSqlCallBack(new SqlCallBack() {
                            @Override
                            public void resultBack(ResultSet resultSet) {
                                StringBuilder sb = new StringBuilder();
                                try{
                                    while (resultSet.next()){
                                        String count = resultSet.getString("count");
                                        String paynum = resultSet.getString("paynum");
                                        String paydate = resultSet.getString("paydate");
                                        // Two rows give, for example, a@1@d1#b@2@d2#; with no rows
                                        // an empty string is sent.
                                        sb.append(count+"@"+paynum+"@"+paydate+"#");
                                    }
                                    subSend.send(PT,"f359bdd45a9060faabc7e4765d47d859f1814af5","SP",sb.toString());
                                }catch (SQLException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        MainFuc.sqlThread.exeSql(check);
                    }else if(orders.equals("CN")){
                        // The first line of readme.txt is split on @. A client whose version
                        // matches sp[0] gets 0@0; any other gets version@size@sp[1].
                        String clientV = new String(content);
                        try{
                            FileReader fileReader = new FileReader("D:\\projectdata\\version\\readme.txt");
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            String version = bufferedReader.readLine();
                            String[] sp = version.split("@",-1);
                            if(sp[0].equals(clientV)){
                                subSend.send(PT,name,"CN","0@0");
                            }else{
                                int len = 0;
                                File file = new File("D:\\projectdata\\version");
                                File[] files = file.listFiles();
                                // len ends as the size of the last file in listing order whose
                                // path ends in apk, and stays 0 when there is none.
                                for(File f:files){
                                    if(f.getPath().endsWith("apk")){
                                        len = (int)f.length();
                                    }
                                }
                                subSend.send(PT,name,"CN",sp[0]+"@"+len+"@"+sp[1]);
                            }
                            bufferedReader.close();
                            fileReader.close();
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                    }else {
                        // Any other order goes unchanged to the named receiver if it is
                        // registered; otherwise the frame is dropped.
                        ClientThread clientThread = clients.get(new String(towho));
                        if(clientThread!=null){
                            clientThread.subSend.send(name,new String(towho),new String(order),new String(content));
                        }
                    }
                    // Resets the frame state so that the next chunk is read as a new header.
                    tembuff.clear();
                    tembuffsize = 0;
                    reclen = 0;
                    totalLen = 0;
                }
            }
        }
    }
}
