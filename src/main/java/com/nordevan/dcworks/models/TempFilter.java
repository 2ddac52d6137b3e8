/*
 * Four lists for filter conditions: column names, values of any type, operators and operands.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class TempFilter {
    public List<String> columns;
    public List<Object> values;
    public List<String> ops;
    public List<String> operands;
}
