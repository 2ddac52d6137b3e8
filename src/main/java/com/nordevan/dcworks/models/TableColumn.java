/*
 * Describes one column of a table type, with equality and hashing based on all of its instance
 * fields.
 */
package com.nordevan.dcworks.models;

import java.util.Objects;

public class TableColumn {

    public int Id;
    public String Name;
    public String DisplayName;
    public int OrderIndex;
    public boolean PrimaryKey;
    public String DataType;
    public boolean BasicType;
    public boolean Collection;
    /**
     * Seven type names in a fixed order; the array is static but not final, so any code can
     * replace it or change its entries.
     */
    public static String[] BasicDataTypes = new String[]{"Text",
        "Number",
        "Date",
        "True/False",
        "Image",
        "Signature",
        "File"};


    /**
     * Compares all eight instance fields, using Objects.equals for Name, DisplayName and DataType
     * so that two nulls count as equal. Because it uses instanceof, a subclass instance can
     * compare equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TableColumn)) return false;
        TableColumn that = (TableColumn) o;
        return Id == that.Id &&
                OrderIndex == that.OrderIndex &&
                PrimaryKey == that.PrimaryKey &&
                BasicType == that.BasicType &&
                Collection == that.Collection &&
                Objects.equals(Name, that.Name) &&
                Objects.equals(DisplayName, that.DisplayName) &&
                Objects.equals(DataType, that.DataType);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal columns always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Id, Name, DisplayName, OrderIndex, PrimaryKey, DataType, BasicType, Collection);
    }
}
