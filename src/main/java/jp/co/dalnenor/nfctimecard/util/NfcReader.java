package jp.co.dalnenor.nfctimecard.util;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

/**
 * Reads a card's IDm from an NFC intent.
 */
public class NfcReader {

	/**
	 * IDm取得
	 * @param intent NFCインテント
	 * @return IDm（大文字の16進数）、読み込めない場合はnull
	 */
	public static String getIdm(Intent intent) {
		byte[] id = null;
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			id = tag.getId();
		} else {
			id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		}
		if (id == null) {
			return null;
		}

		StringBuffer idm = new StringBuffer();
		for (byte b : id) {
			idm.append(String.format("%02X", b & 0xff));
		}
		return idm.toString();
	}
}
