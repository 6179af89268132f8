package jp.co.dalnenor.nfctimecard.model;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Spinner entry keyed by a database id. The spinner shows the name; key 0 means none chosen.
 */
public class MasterListModel {

	public int key;
	public String name;

	public MasterListModel(int key, String name) {
		this.key = key;
		this.name = name;
	}

	@Override
	public String toString() {
		return ObjectUtils.toString(name);
	}
}
