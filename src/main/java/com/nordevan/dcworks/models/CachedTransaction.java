/*
 * Plain record that links a local table row to an Azure table entry and gives the change type.
 */
package com.nordevan.dcworks.models;

public class CachedTransaction {
    public String LocalTableName;
    public int RowKey;
    public String PartitionKey;
    public String Type;
    public String AzureTableName;
}
