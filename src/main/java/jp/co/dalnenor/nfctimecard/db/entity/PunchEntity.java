/*
 * Plain data holder for one punch row, plus a StaffEntity reference field.
 */
package jp.co.dalnenor.nfctimecard.db.entity;

public class PunchEntity {

	public int _id;
	public int staffId;
	public long datetime;
	public int kind;

	public StaffEntity staffEntity;
}
