/*
 * Paging state: a sort field and direction, plus a from index and a to index.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class PageStatusModel {
    public String sortBy;
    public boolean sortAscending;
    public int fromIndex;
    public int toIndex;
}
