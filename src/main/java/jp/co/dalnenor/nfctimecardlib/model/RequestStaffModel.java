/*
 * Request body that adds staff data and paging status, both created empty, to the inherited
 * authentication fields.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class RequestStaffModel extends RequestAuthenticateModel {
    public StaffModel staff;
    public PageStatusModel pageStatus;

    public RequestStaffModel() {
        super();
        this.staff = new StaffModel();
        this.pageStatus = new PageStatusModel();
    }
}
