/*
 * A query that can also fetch further pages through queryMore.
 */
package com.telratra.boya.interfaces;

public interface PagingQry extends Qry {

    void queryMore();
}
