/*
 * Adds a count and a GroupModel array to ResponseResultModel's result; each is set independently,
 * so count need not equal the array length.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class ResponseGroupModel extends ResponseResultModel {
    private int count;
    private GroupModel[] groups;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public GroupModel[] getGroups() {
        return groups;
    }

    public void setGroups(GroupModel[] groups) {
        this.groups = groups;
    }
}
