/*
 * Fetches, creates, updates or deletes staff entries through the staff endpoint on a background
 * thread and returns the decoded ResponseStaffModel to a listener on the UI thread. The request
 * code fixed at construction chooses among GET, POST, PUT and DELETE. GET and DELETE send the
 * parameters as a query string from ParameterBuilder. POST and PUT send them as a UTF-8 form body
 * to the same URL. onPostExecute passes the result, count and staff array on.
 */
package jp.co.dalnenor.nfctimecard.webservice;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.co.dalnenor.nfctimecard.MainConst;
import jp.co.dalnenor.nfctimecardlib.model.ResponseStaffModel;

import net.arnx.jsonic.JSON;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class StaffWebService extends AsyncTask<NameValuePair, Void,
 ResponseStaffModel> {

	private OnWebCompletedListenerInterface listener = null;
	/** リクエストコード */
	private int requestCode = 0;

	/**
	 * Used both to choose the HTTP method and as the identifier handed back to the listener.
	 */
	public StaffWebService(int requestCode){
		this.requestCode = requestCode;
	}

	@Override
	protected ResponseStaffModel doInBackground(NameValuePair... params) {
		try {
			// 取得
			if(requestCode==MainConst.REQUEST_GET){
				// Each branch opens its own client; only connection setup is limited by
				// MainConst.WEBSERVICE_TIMEOUT.
				HttpClient con = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(con.getParams(),MainConst.WEBSERVICE_TIMEOUT);
				String url = MainConst.WEBSERVICE_URL + "/webservice/staff.json?" + ParameterBuilder.get(params);
				HttpGet request = new HttpGet(url);
				HttpResponse response = con.execute(request);
				if (response.getStatusLine().getStatusCode() < 400) {
					return JSON.decode(response.getEntity().getContent(),ResponseStaffModel.class);
				}
			}
			
			// 登録
			if(requestCode==MainConst.REQUEST_INSERT){
				HttpClient con = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(con.getParams(),MainConst.WEBSERVICE_TIMEOUT);
				// Form fields follow the order of the varargs; an execute call without arguments
				// posts an empty form.
				List<NameValuePair> postParam = Arrays.asList(params);
				String url = MainConst.WEBSERVICE_URL + "/webservice/staff.json";
			    HttpPost request = new HttpPost(url);
			    request.setEntity(new UrlEncodedFormEntity(postParam,"UTF-8"));
			    HttpResponse response = con.execute(request);
				if (response.getStatusLine().getStatusCode() < 400) {					
					return JSON.decode(response.getEntity().getContent(),ResponseStaffModel.class);
				}
			// 更新
			}else if(requestCode==MainConst.REQUEST_UPDATE){
				HttpClient con = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(con.getParams(),MainConst.WEBSERVICE_TIMEOUT);
				List<NameValuePair> postParam = Arrays.asList(params);
				String url = MainConst.WEBSERVICE_URL + "/webservice/staff.json";
			    HttpPut request = new HttpPut(url);
			    request.setEntity(new UrlEncodedFormEntity(postParam,"UTF-8"));
			    HttpResponse response = con.execute(request);
				if (response.getStatusLine().getStatusCode() < 400) {
					return JSON.decode(response.getEntity().getContent(),ResponseStaffModel.class);
				}
			// 削除
			}else if(requestCode==MainConst.REQUEST_DELETE){
				HttpClient con = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(con.getParams(),MainConst.WEBSERVICE_TIMEOUT);
				String url = MainConst.WEBSERVICE_URL + "/webservice/staff.json?" + ParameterBuilder.get(params);
				HttpDelete request = new HttpDelete(url);
				HttpResponse response = con.execute(request);
				if (response.getStatusLine().getStatusCode() < 400) {
					return JSON.decode(response.getEntity().getContent(),ResponseStaffModel.class);
				}
			}	
		} catch (IOException e) {
		}
		// A status of 400 or more, an IOException, or an unmatched request code all lead here.
		return null;
	}

	@Override
	protected void onPostExecute(ResponseStaffModel message) {
		super.onPostExecute(message);
		if (listener != null) {
			// A missing model is reported as a null result with count 0 and no staff array.
			if (message==null)
				this.listener.onWebCompleted(requestCode, null,0,null);
			else
				this.listener.onWebCompleted(requestCode, message.getResult(),message.getCount(),message.getStaffs());
		}		
	}
	/**
	 * Set this before the task completes; with no listener the response is discarded.
	 */
	public void setOnWebCompletedListener(OnWebCompletedListenerInterface listener) {
		this.listener = listener;
	}
	
}
