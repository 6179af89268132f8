/*
 * Pairs an int punch kind with the StaffModel it refers to, both behind plain getters and setters.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class PunchModel {
    private int punchKind;
    private StaffModel staff;

    public int getPunchKind() {
        return punchKind;
    }

    public void setPunchKind(int punchKind) {
        this.punchKind = punchKind;
    }

    public StaffModel getStaff() {
        return staff;
    }

    public void setStaff(StaffModel staff) {
        this.staff = staff;
    }
}
