/*
 * Response payload that adds a staff count and a staff array to the inherited result fields. It
 * offers only plain getters and setters.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class ResponseStaffModel extends ResponseResultModel {
    private int count;
    private StaffModel[] staffs;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public StaffModel[] getStaffs() {
        return staffs;
    }

    public void setStaffs(StaffModel[] staffs) {
        this.staffs = staffs;
    }
}
