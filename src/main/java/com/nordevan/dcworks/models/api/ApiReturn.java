/*
 * An API call's result: success, exception flag, response body and HTTP status.
 */
package com.nordevan.dcworks.models.api;

public class ApiReturn {
    public boolean Success;
    public boolean Exception;
    public String ReturnContent;
    public int StatusCode;
}
