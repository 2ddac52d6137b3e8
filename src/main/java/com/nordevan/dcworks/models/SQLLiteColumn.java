/*
 * Pairs a column name with its type string, both set by the constructor.
 */
package com.nordevan.dcworks.models;

public class SQLLiteColumn {
    public String columnName;
    public String columnType;

    public SQLLiteColumn(String columnName, String columnType) {
        this.columnName = columnName;
        this.columnType = columnType;
    }
}
