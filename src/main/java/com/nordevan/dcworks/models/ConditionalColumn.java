/*
 * Plain record of a conditional rule on a column: the column, an operator and comparison value,
 * what to set, and an else type. ParentId and GroupIndex place it in a group, and RTAction has
 * fields with the same names.
 */
package com.nordevan.dcworks.models;

public class ConditionalColumn {
    public String Id;
    public boolean ColumnBackgroundCondition;
    public String ColumnName;
    public String IfOperator;
    public String ComparisonValue;
    public String Type;
    public String VariableProp;
    public String ParentId;
    public int GroupIndex;
    public String SetValue;
    public String ElseType;
    public String ColumnText;
    public String ColumnHeaderText;
}
