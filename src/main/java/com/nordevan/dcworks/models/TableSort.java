/*
 * One sort rule for a table: column, data type and sort type, all as text.
 */
package com.nordevan.dcworks.models;

public class TableSort{
    public String SortColumn;
    public String SortDataType;
    public String SortType;
}
