package com.nordevan.dcworks.models.api;

import java.util.List;

/**
 * HttpType holds an Enums.ApiType code and BodyType an Enums.ApiBodyType code.
 */
public class ApiCall {
    public String id;
    public String Endpoint;
    public int HttpType;
    public int BodyType;
    public String Body;
    public List<ApiHeader> Headers;
    public List<ApiParameter> QueryParameters;
    public List<ApiParameter> UrlParameters;
    public List<ApiParameter> DynamicBodyValues;
}
