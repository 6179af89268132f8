/*
 * Response payload that adds a punch count and a punch array to the inherited result fields. It is
 * read and written only through plain getters and setters.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class ResponsePunchModel extends ResponseResultModel {
    private int count;
    private PunchModel[] punches;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public PunchModel[] getPunches() {
        return punches;
    }

    public void setPunches(PunchModel[] punches) {
        this.punches = punches;
    }
}
