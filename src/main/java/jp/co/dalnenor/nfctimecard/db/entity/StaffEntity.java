/*
 * Plain data holder for one staff row, filled and read by StaffDao.
 */
package jp.co.dalnenor.nfctimecard.db.entity;

public class StaffEntity {

	public int _id;
	public int number;
	public String name;
	public int trigger;

	public String idm;
	public String locationName;

	public double latitude;
	public double longitude;
}
