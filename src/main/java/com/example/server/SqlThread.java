/*
 * Runs queued SQL statements one at a time on a single JDBC connection owned by this thread. run
 * connects first. It then queues two startup queries that copy the newest notice order and three
 * page versions and links into static fields. After that it loops until close, taking the oldest
 * SqlObj, binding its parameters, and either executing it or handing its result set to the
 * callback. exeSql only appends to a Vector, so other threads can queue work while run drains it.
 */
package com.example.server;

import com.example.MainFuc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class SqlThread extends Thread {

    private Vector<SqlObj> sqls;
    /**
     * Highest tzorder in notice, set by the startup query; it stays 0 if the table is empty or
     * that query has not run yet.
     */
    public static int tzorder;

    /**
     * Slots 0, 1 and 2 hold the rows whose pageindex is pageone, pagetwo and pagethr. Other names
     * are ignored, and a missing row leaves its slot at 0 or null.
     */
    public static int[] pagev = new int[3];
    public static String[] pagelinks = new String[3];
    /**
     * Volatile so that a call to close from another thread is seen by the run loop.
     */
    private volatile boolean flag = true;

    public SqlThread() {
        sqls = new Vector<>();
    }

    public void exeSql(SqlObj sql) {
        sqls.add(sql);
    }

    public void close() {
        // run stops after the statement in progress; any statements still queued are never
        // executed, and the connection is closed in finally.
        flag = false;
    }

    @Override
    public void run() {
        Connection connection = null;
        String driver = "com.mysql.jdbc.Driver";
        String url = "jdbc:mysql://127.0.0.1:3306/ffhelper";
        String user = "root";
        String password = "DB_PASSWORD";

        try {
            // Loads the JDBC driver class before DriverManager is asked for a connection.
            Class.forName(driver);

            connection = DriverManager.getConnection(url, user, password);
            if (!connection.isClosed()) {
                System.out.println("sql is connet!");

                SqlObj check = new SqlObj();
                check.sql = "select * from notice order by tzorder DESC limit 1";
                check.type = 1;
                check.setSqlCallBack(new SqlCallBack() {
                    @Override
                    public void resultBack(ResultSet res) {
                        try {
                            if (res.next()) {
                                tzorder = res.getInt("tzorder");
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Queued through MainFuc.sqlThread rather than this instance, so these queries run
                // here only if that field refers to this thread.
                MainFuc.sqlThread.exeSql(check);

                SqlObj check1 = new SqlObj();
                check1.sql = "select * from page";
                check1.type = 1;
                check1.setSqlCallBack(new SqlCallBack() {
                    @Override
                    public void resultBack(ResultSet res) {
                        try {
                            while (res.next()) {
                                String pageindex = res.getString("pageindex");
                                if (pageindex.equals("pageone")) {
                                    pagev[0] = res.getInt("version");
                                    pagelinks[0] = res.getString("link");
                                } else if (pageindex.equals("pagetwo")) {
                                    pagev[1] = res.getInt("version");
                                    pagelinks[1] = res.getString("link");
                                } else if (pageindex.equals("pagethr")) {
                                    pagev[2] = res.getInt("version");
                                    pagelinks[2] = res.getString("link");
                                }

                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
                MainFuc.sqlThread.exeSql(check1);
            }

            // Only the head entry is handled on each pass, so statements run in the order they
            // were queued.
            while (flag) {

                if (sqls.size() > 0) {
                    // Type 0 discards any result. Other types hand the ResultSet to the callback
                    // before the entry is removed. Closing the statement closes its ResultSet.
                    try (PreparedStatement statement = connection.prepareStatement(sqls.get(0).sql)) {
                        for (int i = 0; i < sqls.get(0).params.length; i++) {
                            // JDBC parameter indexes start at 1, so params[0] binds to the first
                            // ?.
                            statement.setObject(i + 1, sqls.get(0).params[i]);
                        }
                        if (sqls.get(0).type == 0) {
                            statement.execute();
                        } else {
                            ResultSet res = statement.executeQuery();
                            sqls.get(0).getSqlCallBack().resultBack(res);
                        }
                    }
                    // Reached only after the statement succeeds. A SQLException jumps to the outer
                    // catch and ends run, leaving that entry still queued.
                    sqls.remove(0);
                }

            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The connection is still null here when loading the driver or connecting failed.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
