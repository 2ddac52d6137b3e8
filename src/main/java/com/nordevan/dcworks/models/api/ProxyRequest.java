package com.nordevan.dcworks.models.api;

import java.util.Map;

/**
 * The request the proxy device replays, sent to it as JSON.
 */
public class ProxyRequest {
    public String Url;
    public String Method;
    public Map<String, String> Headers;
    public String Body;
    public String ContentType;

    public ProxyRequest(String url, String method, Map<String, String> headers, String body, String contentType) {
        Url = url;
        Method = method;
        Headers = headers;
        Body = body;
        ContentType = contentType;
    }
}
