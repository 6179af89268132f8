/*
 * Sends an authentication request as an HTTP GET on a background thread and hands the decoded
 * result to a listener on the UI thread. The caller sets the request code in the constructor,
 * registers a listener, then calls execute with name/value pairs that become the query string.
 * doInBackground yields a ResponseResultModel or null, and onPostExecute forwards only its result.
 */
package jp.co.dalnenor.nfctimecard.webservice;

import android.os.AsyncTask;

import java.io.IOException;

import jp.co.dalnenor.nfctimecard.MainConst;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResultModel;

import net.arnx.jsonic.JSON;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class AuthenticateWebService extends AsyncTask<NameValuePair, Void,
 ResponseResultModel> {

	/**
	 * While this is null, onPostExecute drops the outcome.
	 */
	private OnWebCompletedListenerInterface listener = null;
	/** リクエストコード */
	private int requestCode = 0;

	/**
	 * Here the code never selects a request; it is only echoed back to the listener.
	 */
	public AuthenticateWebService(int requestCode){
		this.requestCode = requestCode;
	}

	@Override
	protected ResponseResultModel doInBackground(NameValuePair... params) {

		try {
			HttpClient con = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(con.getParams(),MainConst.WEBSERVICE_TIMEOUT);
			
			String url = MainConst.WEBSERVICE_URL + "/webservice/authenticate.json?" + ParameterBuilder.get(params);
			HttpGet request = new HttpGet(url);
			HttpResponse response = con.execute(request);
			// Any status below 400 counts as success; 4xx, 5xx and an IOException all end in null.
			if (response.getStatusLine().getStatusCode() < 400) {
				return JSON.decode(response.getEntity().getContent(),ResponseResultModel.class);
			}
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(ResponseResultModel message) {
		super.onPostExecute(message);
		if (listener != null) {
			if (message==null)
				this.listener.onWebCompleted(requestCode, null,0,null);
			else
				this.listener.onWebCompleted(requestCode, message.getResult(),0,null);
		}		
	}

	public void setOnWebCompletedListener(OnWebCompletedListenerInterface listener) {
		this.listener = listener;
	}
	
}
