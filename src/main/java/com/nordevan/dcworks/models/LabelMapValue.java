/*
 * Maps one label key to a value source. There are three From flags, each next to the name it uses,
 * plus a literal TextValue and an API field input. RTAction holds lists of these for labels and
 * PDFs.
 */
package com.nordevan.dcworks.models;

public class LabelMapValue {
    public String ElementId;
    public String Key;
    public boolean FromEnvironment;
    public String EnvironmentVariable;
    public boolean FromField;
    public String Field;
    public boolean FromVariable;
    public String Variable;
    public String VariableProperty;
    public String TextValue;
    public String ApiFieldInput;
}
