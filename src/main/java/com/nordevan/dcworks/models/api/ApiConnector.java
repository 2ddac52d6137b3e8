package com.nordevan.dcworks.models.api;

import java.util.List;

/**
 * AuthType holds an Enums.ApiAuthType code; only the parameters of that type are read.
 */
public class ApiConnector {
    public List<ApiCall> ApiCalls;
    public int AuthType;
    public BasicAuthParameters BasicAuthParams;
    public Oauth1Parameters Oauth1Params;
    public Oauth2Parameters Oauth2Params;
    public List<ApiParameter> SharedParameters;
    public List<ApiHeader> SharedHeaders;
    public boolean RunProxyDevice;
    public String ProxyDomain;
    public int ProxyPort;
    public String ProxyApiKey;
}
