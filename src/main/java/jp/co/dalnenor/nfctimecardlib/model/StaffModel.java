/*
 * Staff record with a string key, a long version, an int staff number, a name, an idm string and a
 * groupKey string. Every field sits behind a plain getter and setter with no checks, so nulls and
 * any numbers pass through unchanged.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class StaffModel {
    private String key;
    private long version;
    private int number;
    private String name;
    private String idm;
    private String groupKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdm() {
        return idm;
    }

    public void setIdm(String idm) {
        this.idm = idm;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }
}
