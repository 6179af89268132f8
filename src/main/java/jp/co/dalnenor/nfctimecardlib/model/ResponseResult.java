/*
 * Result codes with fixed integers, where getValue returns the number for each constant, for
 * example 9 for EXCEPTION.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public enum ResponseResult {
    SUCCESS(0),
    AUTHENTICATE_ERROR(1),
    EXCEPTION(9);

    private int value;

    private ResponseResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
