/*
 * An email and an access key, held in public fields.
 */
package jp.co.dalnenor.nfctimecardlib.model;

public class RequestAuthenticateModel {
    public String email;
    public String accessKey;
}
