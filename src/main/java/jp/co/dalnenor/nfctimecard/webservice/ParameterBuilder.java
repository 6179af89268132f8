/*
 * Joins name/value pairs into a URL-encoded query string for the GET and DELETE requests of the
 * web service tasks.
 */
package jp.co.dalnenor.nfctimecard.webservice;

import java.net.URLEncoder;

import org.apache.http.NameValuePair;

public class ParameterBuilder {	
	/**
	 * Webパラメータ組み立て
	 * @param values パラメータ情報
	 * @return パラメータ文字列
	 */
	public static String get(NameValuePair[] values) {
		StringBuffer postData = new StringBuffer();
		// A null array gives an empty string.
		if (values!=null) {
			for (NameValuePair data : values) {
				// For example, (id,5) and (name,a b) give id=5&name=a+b.
				if (postData.length()>0) postData.append("&");
				postData.append(URLEncoder.encode(data.getName()));
				postData.append("=");
				postData.append(URLEncoder.encode(data.getValue()));
			}
		}
		return postData.toString();
	}
}
