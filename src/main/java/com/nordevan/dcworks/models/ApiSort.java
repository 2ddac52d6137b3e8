/*
 * Holds one sort key for a table query: the field name and whether to sort ascending.
 */
package com.nordevan.dcworks.models;

public class ApiSort {
    public String Field;
    public boolean Ascending;
}
