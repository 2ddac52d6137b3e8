package com.nordevan.dcworks.models.api;

/**
 * SignatureMethod holds an Enums.OauthSignatureMethod code. PrivateKey (PKCS#8 PEM) is used only
 * by the RSA methods, the secrets only by HMAC and PLAINTEXT.
 */
public class Oauth1Parameters {
    public String ConsumerKey;
    public String ConsumerSecret;
    public String AccessToken;
    public String TokenSecret;
    public int SignatureMethod;
    public String PrivateKey;
}
