/*
 * Request body that adds group data and paging status, both created empty, to the inherited
 * authentication fields.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class RequestGroupModel extends RequestAuthenticateModel {
    public GroupModel group;
    public PageStatusModel pageStatus;

    public RequestGroupModel() {
        super();
        this.group = new GroupModel();
        this.pageStatus = new PageStatusModel();
    }
}
