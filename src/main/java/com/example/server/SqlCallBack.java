/*
 * Receives the ResultSet of a queued query while its statement is still open, so the rows must be
 * read inside resultBack.
 */
package com.example.server;

import java.sql.ResultSet;

public interface SqlCallBack {

    void resultBack(ResultSet res);

}
