/*
 * Plain request shape for reading table entities: filter lists, selected columns, sort keys, the
 * table type, a uniqueness flag, a limit and paging values.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class GetTableEntityRequest {
    public static final String ColumnValuePrefix = "8au374_column:";
    public List<Object> filterValues;
    public List<String> filterColumns;
    public List<String> filterOperands;
    public List<String> filterOps;
    public List<String> select;
    public List<ApiSort> sorting;
    public TableTypeItem tableType;
    public Boolean isUnique;
    public int limit;
    public Integer pageSize;
    /**
     * The chained assignment runs right to left, so pageSize also starts at -1 even though its own
     * declaration has no initializer. Both are boxed, while limit is a primitive that starts at 0
     * and isUnique starts as null.
     */
    public Integer pageOffset = pageSize = -1;
}
