package jp.co.dalnenor.nfctimecard.webservice;

import jp.co.dalnenor.nfctimecardlib.model.ResponseResult;

public interface OnWebCompletedListenerInterface {
	/**
	 * WebServiceクラスの処理が完了した際に通知するイベント
	 * @param requestCode リクエストコード
	 * @param result 処理結果
	 */
	void onWebCompleted(int requestCode,ResponseResult result,int count,Object[] objs);
}
