package jp.co.dalnenor.nfctimecard.model;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Spinner entry keyed by a web service key. The spinner shows the name; a blank key means none
 * chosen.
 */
public class WebMasterListModel {

	public String key;
	public String name;

	public WebMasterListModel(String key, String name) {
		this.key = key;
		this.name = name;
	}

	@Override
	public String toString() {
		return ObjectUtils.toString(name);
	}
}
