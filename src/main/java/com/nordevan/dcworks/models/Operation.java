package com.nordevan.dcworks.models;

/**
 * One Cosmos DB patch operation, for example op "set" on path "/Status".
 */
public class Operation {
    public String op;
    public String path;
    public Object value;

    public void setOp(String op) {
        this.op = op;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
