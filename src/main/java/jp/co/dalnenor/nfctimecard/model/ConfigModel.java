package jp.co.dalnenor.nfctimecard.model;

/**
 * Settings. mode 0 keeps data in the device, mode 1 uses the punch web service. radius is in
 * metres.
 */
public class ConfigModel {

	public int mode;
	public int radius;
	public String email;
	public String accessKey;
}
