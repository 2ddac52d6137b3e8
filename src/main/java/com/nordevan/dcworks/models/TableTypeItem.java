/*
 * Describes a table definition: keys, creation and change details, default sort and display
 * fields, database name and its columns as TableColumn entries. AscendingSort defaults to false.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class TableTypeItem {

    public String PartitionKey;
    public String Name;
    public int RowKey;
    public String LastModified;
    public String LastModifiedBy;
    public String DateCreated;
    public String CreatedBy;
    public String DefaultSortField;
    public String DisplayField;
    public boolean AscendingSort;
    public String DatabaseName;
    public String DisplayName;
    public List<TableColumn> TableColumns;

}
