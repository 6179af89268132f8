package jp.co.dalnenor.nfctimecard.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses typed text that the pattern does not match. Deletions pass.
 */
public class CustomInputFilter implements InputFilter {

	private String regex;

	public CustomInputFilter(String regex) {
		this.regex = regex;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (start < end && !source.subSequence(start, end).toString().matches(regex)) {
			return "";
		}
		return null;
	}
}
