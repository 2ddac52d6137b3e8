/*
 * One filter condition for a table query, with flags marking it as a column filter or a date
 * filter; both flags default to false.
 */
package com.nordevan.dcworks.models;

public class TableFilter{

    public String Operand;
    public String DataType;
    public boolean IsColumnFilter;
    public boolean IsDateFilter;
    public String FilterText;
    public String Column;
    public String Operator; 
    public String DateFilter; 
    public String DateValue;
    public int DateFilterValue;
    
}
