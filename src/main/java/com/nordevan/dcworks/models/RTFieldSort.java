/*
 * One extra sort rule for a field: a column and its order, both as text.
 */
package com.nordevan.dcworks.models;

public class RTFieldSort {
       
    public String SortColumn;
    public String SortOrder;
    
}
