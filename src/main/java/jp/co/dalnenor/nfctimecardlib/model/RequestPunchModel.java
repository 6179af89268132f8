/*
 * Request body that adds punch data and paging status, both created empty, to the inherited
 * authentication fields.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class RequestPunchModel extends RequestAuthenticateModel {
    public PunchModel punch;
    public PageStatusModel pageStatus;

    public RequestPunchModel() {
        super();
        this.punch = new PunchModel();
        this.pageStatus = new PageStatusModel();
    }
}
