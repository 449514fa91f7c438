/*
 * Describes one statement queued for SqlThread: the SQL text, the values bound in order to its ?
 * placeholders, whether a result is wanted, and the callback that receives it.
 */
package com.example.server;

public class SqlObj {

    public int type;//1返回，0不返回
    public String sql;
    public Object[] params = {};//sql中每个?的值

    /**
     * Needed for any type other than 0, because SqlThread passes the query's ResultSet straight to
     * it.
     */
    private SqlCallBack sqlCallBack;

    public SqlCallBack getSqlCallBack() {
        return sqlCallBack;
    }

    public void setSqlCallBack(SqlCallBack sqlCallBack){
        this.sqlCallBack = sqlCallBack;
    }

}
