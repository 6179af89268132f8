/*
 * Base response holding one ResponseResult, which subclasses such as ResponseGroupModel inherit.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class ResponseResultModel {
    private ResponseResult result;

    public ResponseResult getResult() {
        return result;
    }

    public void setResult(ResponseResult result) {
        this.result = result;
    }
}
