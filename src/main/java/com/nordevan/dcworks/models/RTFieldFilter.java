/*
 * One extra filter condition for a field, held as text plus an int FilterDate that defaults to 0.
 */
package com.nordevan.dcworks.models;

public class RTFieldFilter {
    public String Operand;
    public String Filter;
    public String FilterText;
    public String FilterTextProp;
    public String FilterType;
    public String FilterOperator;
    
    
    public int FilterDate;
    
    
}
