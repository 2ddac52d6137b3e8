/*
 * Keeps a local SQLite copy of remote tables and answers queries, single-record edits and bulk
 * syncs against it. Every data column is stored under the ID prefix next to an _id INTEGER PRIMARY
 * KEY, and readers strip the prefix and drop _id so callers see plain field names. A table's
 * configuration entry, found by DeviceTableName, feeds getDateColumns and getIntColumns, whose
 * lists decide how values are converted on read and, through getValuesMapForDB, on write. A
 * DCWorksCachedTransactions table queues pending changes, and DCWorks_Users backs the device login
 * lookups. Tables are dropped and rebuilt only by the create methods, not by the open-helper
 * callbacks.
 */
package com.nordevan.dcworks.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.nordevan.dcworks.models.ApiSort;
import com.nordevan.dcworks.models.AzureConfig;
import com.nordevan.dcworks.models.DeviceTableModel;
import com.nordevan.dcworks.models.DeviceUserModel;
import com.nordevan.dcworks.models.GetTableEntityRequest;
import com.nordevan.dcworks.models.LoginRequest;
import com.nordevan.dcworks.models.SQLLiteColumn;
import com.nordevan.dcworks.models.TableColumn;
import com.nordevan.dcworks.models.UpdateRecordFieldsRequest;
import com.nordevan.dcworks.models.UsersTableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * As a SQLiteOpenHelper subclass, the database is opened on demand by getReadableDatabase or
 * getWritableDatabase, and onConfigure runs on each open before the schema callbacks. Most methods
 * here open a handle and close it again before returning rather than keeping one open.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * File name inside the app's database directory; a different name makes the helper open a
     * separate, empty database.
     */
    public static final String DATABASE_NAME = "DCWorks.db";

    /**
     * While this stays at 1, onUpgrade is never called for existing databases; a higher number
     * would only reach the empty onCreate through onUpgrade.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Prefix added in front of every data column name when writing and by the SELECT, WHERE and
     * ORDER BY builders, and removed with replaceFirst when reading. Callers therefore pass names
     * such as RowKey while the stored column is dcworks_RowKey.
     */
    public static final String ID = "dcworks_";

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Tables are created when their data is loaded
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs before onCreate and onUpgrade, which is where write-ahead logging has
        // to be switched on; it lets reads continue while a bulk sync transaction is writing.
        super.onConfigure(db);
        // Enable WAL mode for concurrent read/write operations
        db.enableWriteAheadLogging();
    }

    /**
     * Because onCreate creates nothing, a version change keeps every existing table and row;
     * schema changes come only from the create methods further down.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onCreate(sqLiteDatabase);
    }

    /**
     * The default SQLiteOpenHelper.onDowngrade throws; routing to onUpgrade makes opening with a
     * lower version a no-op that keeps the data.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns the unprefixed names whose stored values are longs to be turned back into date
     * strings. A users table gives [RTTime]; a table with a type gives RTTime, DateCreated and
     * each TableColumn whose DataType is "Date", so a Date column DueDate yields [RTTime,
     * DateCreated, DueDate]. A null model or missing type gives an empty list, and readers then
     * treat those columns as text.
     */
    public List<String> getDateColumns(DeviceTableModel dt) {
        var dateColumns = new ArrayList<String>();
        if (dt != null) {
            if (dt.UsersTable) {
                dateColumns.add("RTTime");
            } else {
                var azureTableType = dt.AzureTableType;
                if (azureTableType != null) {
                    dateColumns.add("RTTime");
                    dateColumns.add("DateCreated");
                    var dts = azureTableType.TableColumns
                            .stream()
                            .filter(c -> c.DataType.equals("Date"))
                            .collect(Collectors.toList());
                    for (TableColumn dt2 : dts) {
                        dateColumns.add(dt2.Name);
                    }
                }
            }
        }
        return dateColumns;
    }

    /**
     * Same shape as getDateColumns for numeric columns: RowKey for a users table or a table with a
     * type, plus, for non-user tables, every TableColumn with DataType "Number". Readers fetch
     * these with getLong, and getValuesMapForDB converts them through Helper before storing.
     */
    public List<String> getIntColumns(DeviceTableModel dt) {
        var longColumns = new ArrayList<String>();
        if (dt != null) {
            if (dt.UsersTable) {
                longColumns.add("RowKey");
            } else {
                var azureTableType = dt.AzureTableType;
                if (azureTableType != null) {
                    longColumns.add("RowKey");
                    var dts = azureTableType.TableColumns
                            .stream()
                            .filter(c -> c.DataType.equals("Number"))
                            .collect(Collectors.toList());
                    for (TableColumn dt2 : dts) {
                        longColumns.add(dt2.Name);
                    }
                }
            }
        }
        return longColumns;
    }

    /**
     * Looks up one row by its RowKey and PartitionKey pair and returns it as a map of unprefixed
     * names to converted values, or null when no row matches. The config lookup uses findAny, so
     * if two entries share a DeviceTableName either one may supply the type lists.
     */
    public HashMap<String, Object> getTableItem(AzureConfig azureConfig, String tableName, String rowKey, String partitionKey) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        HashMap<String, Object> dataItem = null;

        var db = this.getReadableDatabase();
        // Both keys are bound as strings; an INTEGER RowKey column still matches because SQLite
        // applies the column's numeric affinity to the bound text in the comparison.
        String selection = ID + "RowKey = ?" + " AND " + ID + "PartitionKey = ?";
        String[] selectionArgs = {rowKey, partitionKey};
        String logLimit = String.valueOf(1);
        // SQLite accepts the single-quoted table name as an identifier here; the limit string
        // becomes the query's LIMIT 1.
        Cursor result = db.query("'" + tableName + "'", null, selection, selectionArgs, null, null, null, logLimit);
        var columns = result.getColumnNames();

        // With LIMIT 1 the loop body runs at most once, so dataItem ends up either null (no match)
        // or holding the single matched row.
        while (result.moveToNext()) {
            dataItem = new HashMap<>();

            for (String column : columns) {
                // replaceFirst takes a regular expression, but ID has no special characters, so
                // the leading dcworks_ is removed literally; _id carries no prefix and keeps its
                // name until it is removed below.
                var strippedColumn = column.replaceFirst(ID, "");
                // Date columns hold longs written by getValuesMapForDB;
                // Helper.getDateStringFromSQLLite turns each back into a string, given the column
                // name as well.
                if (dateColumns.contains(strippedColumn)) {
                    long longVal = result.getLong(result.getColumnIndexOrThrow(column));
                    dataItem.put(strippedColumn, Helper.getDateStringFromSQLLite(longVal, strippedColumn));
                } else if (intColumns.contains(strippedColumn)) {
                    dataItem.put(strippedColumn, result.getLong(result.getColumnIndexOrThrow(column)));
                } else {
                    dataItem.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(column)));
                }
            }
        }

        if (dataItem != null) {
            // _id is the local primary key added by getCreateTableSQL and is kept out of every
            // returned record.
            dataItem.remove("_id");
        }

        result.close();
        db.close();

        return dataItem;
    }

    /**
     * Turns field names into a prefixed, comma-separated column list with a leading space, e.g.
     * [Name, Qty] gives " dcworks_Name, dcworks_Qty". The final deleteCharAt drops the last comma,
     * so the list needs at least one name; the query builders call it only when select is
     * non-empty.
     */
    public static String GetSqlSelect(List<String> selectedFields) {
        var selectedFieldsSql = new StringBuilder();
        for (int i = 0; i < selectedFields.size(); i++) {
            selectedFieldsSql.append(" ").append(ID).append(selectedFields.get(i)).append(",");
        }
        selectedFieldsSql.deleteCharAt(selectedFieldsSql.length() - 1);
        return selectedFieldsSql.toString();
    }

    /**
     * Chooses the joiner placed before filter i: nothing for the first filter, otherwise " AND "
     * unless filterOperands[index] is "Or". With operands [And, Or] and two filters, the second is
     * joined with " OR ", giving "A = ? OR B = ?". A null list, a null entry or an index past the
     * end (caught below) all fall back to " AND ".
     */
    public static String GetFilterOperand(int i, int index, List<String> filterOperands) {
        var filterOperand = "";
        if (i > 0) {
            filterOperand = " AND ";
            if (filterOperands != null) {
                try {

                    var operand = filterOperands.get(index);
                    if (operand != null) {
                        // Only the exact text "Or" changes the joiner; "or", "OR" or any other
                        // text keep AND.
                        if (!operand.equals("And") && operand.equals("Or")) {
                            filterOperand = " OR ";
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return filterOperand;
    }

    // Builds a WHERE clause with the filter values written inline
    public static String GetSqlWhereClause(List<String> filterColumns, List<String> filterOps,
                                           List<Object> filterValues, List<String> filterOperands) {
        // Builds the same predicates as buildSqlWhereClause but writes each value into the SQL
        // text between single quotes instead of binding it, so the result needs no argument array.
        // Quotes inside values are doubled by escapeSqlLiteral, e.g. O'Neil becomes 'O''Neil'.
        var where = new StringBuilder();
        int appliedIndex = 0;
        for (int c = 0; c < filterColumns.size(); c++) {
            String op = filterOps.get(c);
            Object value = filterValues.get(c);
            // An empty string is treated as no value, so "=" with "" takes the IS NULL OR = ''
            // branch further down.
            if (value != null && value.getClass() == String.class && Helper.stringIsNullOrEmpty(String.valueOf(value))) {
                value = null;
            }

            // Special column-reference value
            String rhsColumn;
            boolean isColValue;
            // A string starting with GetTableEntityRequest.ColumnValuePrefix names another column:
            // the prefix is replaced with ID, and that column is compared directly, unquoted. E.g.
            // the prefix followed by StartDate becomes dcworks_StartDate.
            if (value != null && value.getClass() == String.class && String.valueOf(value).startsWith(GetTableEntityRequest.ColumnValuePrefix)) {
                rhsColumn = ID + String.valueOf(value).replace(GetTableEntityRequest.ColumnValuePrefix, "");
                isColValue = true;
            } else {
                rhsColumn = "";
                isColValue = false;
            }

            // appliedIndex rises once per filter at the end of the body, so it equals c here and
            // both serve GetFilterOperand as position and operand index.
            String joiner = GetFilterOperand(appliedIndex, c, filterOperands);
            String column = ID + filterColumns.get(c);

            // The pattern operators wrap the value in % wildcards; for a column reference SQLite's
            // || concatenation builds the pattern from the other column while the query runs.
            if (op.equals("CONTAINS")) {
                where.append(joiner).append(column).append(" LIKE ")
                        .append(isColValue ? "'%' || " + rhsColumn + " || '%'" : "'%" + escapeSqlLiteral(filterValues.get(c)) + "%'");
            } else if (op.equals("NOT CONTAINS")) {
                where.append(joiner).append(column).append(" NOT LIKE ")
                        .append(isColValue ? "'%' || " + rhsColumn + " || '%'" : "'%" + escapeSqlLiteral(filterValues.get(c)) + "%'");
            } else if (op.equals("STARTS WITH")) {
                where.append(joiner).append(column).append(" LIKE ")
                        .append(isColValue ? rhsColumn + " || '%'" : "'" + escapeSqlLiteral(filterValues.get(c)) + "%'");
            } else if (op.equals("ENDS WITH")) {
                where.append(joiner).append(column).append(" LIKE ")
                        .append(isColValue ? "'%' || " + rhsColumn : "'%" + escapeSqlLiteral(filterValues.get(c)) + "'");
            } else if (op.equals("IS EMPTY")) {
                where.append(joiner)
                        .append("(").append(column).append(" IS NULL")
                        .append(" OR ").append(column).append(" = '')");
            } else if (op.equals("IS NOT EMPTY")) {
                where.append(joiner)
                        .append("(").append(column).append(" IS NOT NULL")
                        .append(" AND ").append(column).append(" <> '')");
            } else if (isColValue) {
                where.append(joiner).append(column).append(" ").append(filterOps.get(c)).append(" ").append(rhsColumn);
            } else if (op.equals("=") && (value == null || "".equals(value))) {
                where.append(joiner)
                        .append("(").append(column).append(" IS NULL")
                        .append(" OR ").append(column).append(" = '')");
            } else if (op.equals("<>") && value == null) {
                where.append(joiner).append(column).append(" IS NOT NULL");
            } else if (op.equals("<>")) {
                where.append(joiner)
                        .append("(").append(column).append(" ").append(filterOps.get(c)).append(" ")
                        .append("'").append(escapeSqlLiteral(filterValues.get(c))).append("'")
                        .append(" OR ").append(column).append(" IS NULL)");
            } else {
                where.append(joiner).append(column).append(" ").append(filterOps.get(c)).append(" ")
                        .append("'").append(escapeSqlLiteral(filterValues.get(c))).append("'");
            }
            appliedIndex++;
        }

        String sql = where.toString();
        // Drops a trailing " AND " if the assembled text ends with one, so the clause can be
        // appended after WHERE as it is.
        if (sql.endsWith(" AND ")) sql = sql.substring(0, sql.length() - 5);
        return sql;
    }

    /**
     * Doubling a quote is SQL's way to write a quote inside a string literal; a null input yields
     * the four-letter text null.
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    // SQL WHERE: column OP typed-params AND/OR ...
    public static class WhereClauseResult {
        public final String sql;       // e.g., "dcworks_RTStatus = ?"
        public final List<String> args;// e.g., ["Active"]

        public WhereClauseResult(String sql, List<String> args) {
            this.sql = sql;
            this.args = args;
        }
    }

    /**
     * Builds SQL + bind args from filterColumns/filterOps/filterValues/filterOperands.
     * Values can be:
     *  - plain params, passed as bind args
     *  - column refs using prefix "8au374_column:" → compares against another column
     */
    public static WhereClauseResult buildSqlWhereClause(List<String> filterColumns,
                                                        List<String> filterOps,
                                                        List<Object> filterValues,
                                                        List<String> filterOperands) {
        // With no filters the result has null sql and no args; the callers test sql for null or
        // empty before adding WHERE.
        if (filterColumns == null || filterColumns.isEmpty()) {
            return new WhereClauseResult(null, new ArrayList<>());
        }

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        int appliedIndex = 0;

        // appliedIndex advances in the loop header, so the continue in the default branch still
        // moves it forward together with c.
        for (int c = 0; c < filterColumns.size(); c++, appliedIndex++) {
            String op = filterOps.get(c);
            Object value = filterValues.get(c);
            String column = ID + filterColumns.get(c);

            // NULL-safe empty
            if (value instanceof String && Helper.stringIsNullOrEmpty((String) value)) {
                // Empty strings become null so "=" and "<>" take their NULL-aware branches rather
                // than binding an empty argument.
                value = null;
            }

            // Special column-reference value
            boolean isColValue = value instanceof String && ((String) value).startsWith(GetTableEntityRequest.ColumnValuePrefix);
            // ColumnValuePrefix is swapped for ID to name the right-hand column; that column is
            // written straight into the SQL and adds no bind argument, which keeps args in step
            // with the ? placeholders.
            String rhsColumn = isColValue ? (ID + ((String) value).replace(GetTableEntityRequest.ColumnValuePrefix, "")) : null;

            // Operand/joiner prefix (AND/OR)
            String joiner = GetFilterOperand(appliedIndex, c, filterOperands);

            // Build predicate
            switch (op) {
                // Each non-column pattern case appends exactly one ? and one argument, in the same
                // order, so args lines up with the placeholders across all filters.
                case "CONTAINS": {
                    if (isColValue) {
                        where.append(joiner).append(column).append(" LIKE '%' || ").append(rhsColumn).append(" || '%'");
                    } else {
                        where.append(joiner).append(column).append(" LIKE ?");
                        // CONTAINS with Acme binds "%Acme%"; a null value binds "%%", which
                        // matches any non-NULL value.
                        args.add("%" + (value == null ? "" : value) + "%");
                    }
                    break;
                }
                case "NOT CONTAINS": {
                    if (isColValue) {
                        where.append(joiner).append(column).append(" NOT LIKE '%' || ").append(rhsColumn).append(" || '%'");
                    } else {
                        where.append(joiner).append(column).append(" NOT LIKE ?");
                        args.add("%" + (value == null ? "" : value) + "%");
                    }
                    break;
                }
                case "STARTS WITH": {
                    if (isColValue) {
                        where.append(joiner).append(column).append(" LIKE ").append(rhsColumn).append(" || '%'");
                    } else {
                        where.append(joiner).append(column).append(" LIKE ?");
                        // STARTS WITH 12 binds "12%"; the column-reference form appends || '%' to
                        // the other column instead.
                        args.add((value == null ? "" : value) + "%");
                    }
                    break;
                }
                case "ENDS WITH": {
                    if (isColValue) {
                        where.append(joiner).append(column).append(" LIKE '%' || ").append(rhsColumn);
                    } else {
                        where.append(joiner).append(column).append(" LIKE ?");
                        // ENDS WITH puts the wildcard first, e.g. .pdf binds "%.pdf".
                        args.add("%" + (value == null ? "" : value));
                    }
                    break;
                }
                // Treats NULL and the empty string alike, matching how empty inputs are normalized
                // above; no argument is bound, so the value is ignored.
                case "IS EMPTY": {
                    where.append(joiner)
                            .append("(").append(column).append(" IS NULL")
                            .append(" OR ").append(column).append(" = '')");
                    break;
                }
                case "IS NOT EMPTY": {
                    where.append(joiner)
                            .append("(").append(column).append(" IS NOT NULL")
                            .append(" AND ").append(column).append(" <> '')");
                    break;
                }
                // Any other op text, such as =, < or >=, is copied into the SQL as given, so op
                // must be a valid SQLite comparison operator.
                default: {
                    // Binary operator, or column reference on RHS
                    if (isColValue) {
                        where.append(joiner).append(column).append(" ").append(op).append(" ").append(rhsColumn);
                        // continue skips the NULL handling below and moves straight to the loop's
                        // next filter.
                        continue;
                    }

                    // NULL/empty handling for equals & not-equals
                    if (op.equals("=") && value == null) {
                        where.append(joiner)
                                .append("(").append(column).append(" IS NULL")
                                .append(" OR ").append(column).append(" = '')");
                    } else if (op.equals("<>") && value == null) {
                        where.append(joiner).append(column).append(" IS NOT NULL");
                    } else if (op.equals("<>")) {
                        where.append(joiner)
                                .append("(").append(column).append(" <> ?")
                                .append(" OR ").append(column).append(" IS NULL)");
                        // Not-equal also keeps rows whose column is NULL, because in SQL NULL <>
                        // 'x' is not true. With value Open on RTStatus the clause is
                        // (dcworks_RTStatus <> ? OR dcworks_RTStatus IS NULL) with args [Open].
                        args.add(String.valueOf(value));
                    } else {
                        where.append(joiner).append(column).append(" ").append(op).append(" ?");
                        // Every value is bound as a string via String.valueOf, e.g. the number 5
                        // binds "5"; SQLite applies an INTEGER column's affinity to it when
                        // comparing.
                        args.add(String.valueOf(value));
                    }
                }
            }
        }

        // Strip a trailing stray " AND "
        String sql = where.toString();
        if (sql.endsWith(" AND ")) sql = sql.substring(0, sql.length() - 5);

        return new WhereClauseResult(sql, args);
    }

    /**
     * Builds the ORDER BY list with a leading space per field and DESC only for descending
     * entries, e.g. [Name ascending, RTTime descending] gives " dcworks_Name, dcworks_RTTime
     * DESC". The list must be non-empty for the last-comma removal; the callers check that.
     */
    public static String GetSqlOrderBy(List<ApiSort> sorting) {
        var orderByClause = new StringBuilder();
        for (ApiSort item : sorting) {
            if (item.Ascending) {
                orderByClause.append(" ").append(ID).append(item.Field).append(",");
            } else {
                orderByClause.append(" ").append(ID).append(item.Field).append(" DESC,");
            }
        }
        orderByClause.deleteCharAt(orderByClause.length() - 1);
        return orderByClause.toString();
    }

    /**
     * Runs a filtered, sorted and limited SELECT on one table and returns each row as a map of
     * unprefixed names to values, converted with the same date and numeric rules as getTableItem.
     * A select list restricts which columns come back; a table that does not exist makes rawQuery
     * throw.
     */
    public List<HashMap<String, Object>> getTableItemsComplete(GetTableEntityRequest tf, AzureConfig azureConfig, String tableName) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);

        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);

        var db = this.getReadableDatabase();

        // Filter values reach SQLite as bind arguments; only column names, operators and the table
        // name are written into the SQL text.
        var wc = buildSqlWhereClause(tf.filterColumns, tf.filterOps, tf.filterValues, tf.filterOperands);

        // For select [Name], one CONTAINS filter on Name, sorting by Name and limit 10 on Jobs the
        // text is SELECT dcworks_Name FROM Jobs WHERE dcworks_Name LIKE ? ORDER BY dcworks_Name
        // LIMIT 10. The table name is unquoted here, unlike the db.query calls elsewhere in the
        // class.
        var sql = "SELECT" +
                ((tf.select != null && tf.select.size() > 0) ? GetSqlSelect(tf.select) : " *") +
                " FROM " + tableName +
                ((wc.sql != null && !wc.sql.isEmpty()) ? " WHERE " + wc.sql : "") +
                ((tf.sorting != null && !tf.sorting.isEmpty()) ? " ORDER BY" + GetSqlOrderBy(tf.sorting) : "") +
                (tf.limit > 0 ? " LIMIT " + tf.limit : "");

        // The args array holds one entry per ? in wc.sql, in the same order.
        Cursor result = db.rawQuery(sql, wc.args.toArray(new String[0]));

        var items = new ArrayList<HashMap<String, Object>>();
        var columns = result.getColumnNames();
        while (result.moveToNext()) {
            var dataItem = new HashMap<String, Object>();
            for (String s : columns) {
                var strippedColumn = s.replaceFirst(ID, "");
                if (dateColumns.contains(strippedColumn)) {
                    long longVal = result.getLong(result.getColumnIndexOrThrow(s));
                    dataItem.put(strippedColumn, Helper.getDateStringFromSQLLite(longVal, strippedColumn));
                } else if (intColumns.contains(strippedColumn)) {
                    dataItem.put(strippedColumn, result.getLong(result.getColumnIndexOrThrow(s)));
                } else {
                    dataItem.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(s)));
                }
            }
            dataItem.remove("_id");
            items.add(dataItem);
        }

        result.close();
        db.close();

        return items;
    }

    /**
     * Drops and recreates the pending-change queue with five TEXT columns, so any entries already
     * queued are discarded; every value there, RowKey included, is stored as text.
     */
    public void createStoredTransactionsTable() {
        List<SQLLiteColumn> fields = new ArrayList<>();
        fields.add(new SQLLiteColumn("PartitionKey", "TEXT"));
        fields.add(new SQLLiteColumn("RowKey", "TEXT"));
        fields.add(new SQLLiteColumn("AzureTableName", "TEXT"));
        fields.add(new SQLLiteColumn("LocalTableName", "TEXT"));
        fields.add(new SQLLiteColumn("Type", "TEXT"));

        var db = getWritableDatabase();
        db.execSQL(getDeleteTableSQL("DCWorksCachedTransactions"));
        db.execSQL(getCreateTableSQL("DCWorksCachedTransactions", fields));
        db.close();
    }

    /**
     * Removes the queue entry matching all four of RowKey, PartitionKey, AzureTableName and
     * LocalTableName; the map keys are the unprefixed names that getStoredTransactions returns.
     */
    public void deleteStoredTransaction(HashMap<String, String> record) {
        var db = getWritableDatabase();
        String selection = ID + "RowKey = ?" + " AND " + ID + "PartitionKey = ?" + " AND " + ID + "AzureTableName = ?" + " AND " + ID + "LocalTableName = ?";
        String[] selectionArgs = {record.get("RowKey"), record.get("PartitionKey"), record.get("AzureTableName"), record.get("LocalTableName")};
        db.delete("'DCWorksCachedTransactions'", selection, selectionArgs);
        db.close();
    }

    /**
     * Returns every queued entry as a map of unprefixed column names to strings, with _id included
     * as text. Any exception, such as the queue table not existing yet, is printed and the entries
     * read so far are returned.
     */
    public List<HashMap<String, String>> getStoredTransactions() {
        var results = new ArrayList<HashMap<String, String>>();

        try {
            var db = getReadableDatabase();
            Cursor result = db.query("'DCWorksCachedTransactions'", null, null, null, null, null, null);

            while (result.moveToNext()) {
                var columns = result.getColumnNames();
                var dataItem = new HashMap<String, String>();
                for (String column : columns) {
                    var strippedColumn = column.replaceFirst(ID, "");
                    dataItem.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(column)));
                }
                results.add(dataItem);
            }

            result.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Same as the no-argument overload, limited to entries whose AzureTableName equals the
     * argument.
     */
    public List<HashMap<String, String>> getStoredTransactions(String azureTableName) {
        var results = new ArrayList<HashMap<String, String>>();

        try {
            var db = getReadableDatabase();
            String selection = ID + "AzureTableName = ?";
            String[] selectionArgs = {azureTableName};
            Cursor result = db.query("'DCWorksCachedTransactions'", null, selection, selectionArgs, null, null, null);

            while (result.moveToNext()) {
                var columns = result.getColumnNames();
                var dataItem = new HashMap<String, String>();
                for (String column : columns) {
                    var strippedColumn = column.replaceFirst(ID, "");
                    dataItem.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(column)));
                }
                results.add(dataItem);
            }

            result.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Queues a change unless the same four-key tuple is already queued. An existing entry is
     * rewritten only when the new type is Delete or BatchDelete, so a delete replaces an earlier
     * queued type, while any other type leaves the existing entry as it is.
     */
    public void addStoredTransaction(String type, String azureTableName, String localTableName, String partitionKey, String rowKey) {
        var db = getReadableDatabase();
        String selection = ID + "RowKey = ?" + " AND " + ID + "PartitionKey = ?" + " AND " + ID + "AzureTableName = ?" + " AND " + ID + "LocalTableName = ?";
        String[] selectionArgs = {rowKey, partitionKey, azureTableName, localTableName};
        String logLimit = String.valueOf(1);
        Cursor result = db.query("'DCWorksCachedTransactions'", null, selection, selectionArgs, null, null, null, logLimit);

        var isExists = false;
        // Only whether a first row exists matters; the break leaves after it.
        while (result.moveToNext()) {
            isExists = true;
            break;
        }

        result.close();
        db.close();

        // The read handle is closed before the write handle opens; the existence check and the
        // write are separate steps with no transaction around them.
        var dbWrite = this.getWritableDatabase();
        var values = new ContentValues();
        values.put(ID + "PartitionKey", partitionKey);
        values.put(ID + "RowKey", rowKey);
        values.put(ID + "AzureTableName", azureTableName);
        values.put(ID + "LocalTableName", localTableName);
        values.put(ID + "Type", type);

        if (isExists) {
            if (type.equals("Delete") || type.equals("BatchDelete")) {
                dbWrite.update("'DCWorksCachedTransactions'", values, selection, selectionArgs);
            }
        } else {
            dbWrite.insert("'DCWorksCachedTransactions'", null, values);
        }

        dbWrite.close();
    }

    /**
     * Inserts one record into a configured table and returns whether the insert succeeded. Without
     * a matching config entry tableColumns stays null, so every key in the record is written, and
     * a key with no matching column makes insert return -1.
     */
    public boolean addDBItem(AzureConfig azureConfig, String tableName, HashMap<String, Object> record) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        List<String> tableColumns = null;
        if (dt != null) {
            if (dt.UsersTable) {
                tableColumns = getUserTableColumns();
            } else {
                tableColumns = getTableColumns(dt);
            }
        }
        var db = this.getWritableDatabase();
        // Removes _id from the caller's own map, so the change is visible to the caller; SQLite
        // assigns a fresh _id on insert.
        record.remove("_id");
        // usersTable is false, so column filtering relies on tableColumns, which for a users table
        // comes from getUserTableColumns.
        ContentValues contentValues = getValuesMapForDB(tableColumns, dateColumns, intColumns, record, false);
        long insertResult = db.insert("'" + tableName + "'", null, contentValues);
        db.close();
        return insertResult != -1;
    }

    /**
     * Fixed users-table column list used to filter records before writing; it holds the same
     * thirteen names that isUserColumn accepts.
     */
    public List<String> getUserTableColumns() {
        var cols = new ArrayList<String>();
        cols.add("RowKey");
        cols.add("PartitionKey");
        cols.add("RTStatus");

        cols.add("RTTime");
        cols.add("FirstName");
        cols.add("LastName");
        cols.add("Email");
        cols.add("Username");
        cols.add("Password");
        cols.add("Department");
        cols.add("JobTitle");
        cols.add("Location");
        cols.add("Tag");

        return cols;
    }

    /**
     * The six built-in names followed by every column of the table type. A type column sharing a
     * built-in name appears twice, which only affects contains checks, not their results.
     */
    public List<String> getTableColumns(DeviceTableModel dt) {
        var cols = new ArrayList<String>();
        cols.add("RowKey");
        cols.add("PartitionKey");
        cols.add("RTStatus");

        cols.add("RTTime");
        cols.add("CreatedBy");
        cols.add("DateCreated");
        if (dt != null && dt.AzureTableType != null && dt.AzureTableType.TableColumns != null) {
            for (TableColumn column : dt.AzureTableType.TableColumns) {
                cols.add(column.Name);
            }
        }

        return cols;
    }

    /**
     * Null or empty keys are rejected; the accepted set is the same thirteen names as
     * getUserTableColumns.
     */
    public boolean isUserColumn(String key) {
        if (Helper.stringIsNullOrEmpty(key)) {
            return false;
        }
        return key.equals("RTTime") ||
                key.equals("RowKey") ||
                key.equals("PartitionKey") ||
                key.equals("RTStatus") ||
                key.equals("FirstName") ||
                key.equals("LastName") ||
                key.equals("Email") ||
                key.equals("Username") ||
                key.equals("Password") ||
                key.equals("Department") ||
                key.equals("JobTitle") ||
                key.equals("Location") ||
                key.equals("Tag");
    }

    /**
     * Converts a record map into prefixed ContentValues. A key is dropped when usersTable is true
     * and isUserColumn rejects it, or when usersTable is false and a non-null tableColumns does
     * not list it; a null tableColumns with usersTable false keeps every key. Each kept value goes
     * through the date, numeric or text branch below, and null is stored as SQL NULL in each.
     */
    public ContentValues getValuesMapForDB(List<String> tableColumns, List<String> dateColumns, List<String> intColumns, HashMap<String, Object> item, boolean usersTable) {
        var contentValues = new ContentValues();
        for (var entry : item.entrySet()) {
            if ((usersTable && !isUserColumn(entry.getKey())) ||
                    (!usersTable && tableColumns != null && !tableColumns.contains(entry.getKey()))) {
                continue;
            }

            var key = ID + entry.getKey();
            var value = entry.getValue();
            var preKey = entry.getKey();
            // Date strings go through Helper.getDateForSQLLite; any result below 1 is stored as
            // NULL, so a value the helper maps to 0 or -1 leaves the column empty.
            if (dateColumns.contains(preKey)) {
                if (value == null) {
                    contentValues.putNull(key);
                } else {
                    long l = Helper.getDateForSQLLite(String.valueOf(value), preKey);
                    if (l < 1) {
                        contentValues.putNull(key);
                    } else {
                        contentValues.put(key, l);
                    }
                }
            } else if (intColumns.contains(preKey)) {
                if (value == null) {
                    contentValues.putNull(key);
                } else {
                    // RowKey is converted with Helper.getLongNumberFromObject and stored as a
                    // Long; other numeric columns go through Helper.getNumberFromObject into an
                    // Integer. A null from either helper stores NULL.
                    if (preKey.equals("RowKey")) {
                        Long i = Helper.getLongNumberFromObject(value);
                        if (i == null) {
                            contentValues.putNull(key);
                        } else {
                            contentValues.put(key, i);
                        }
                    } else {
                        Integer i = Helper.getNumberFromObject(value);
                        if (i == null) {
                            contentValues.putNull(key);
                        } else {
                            contentValues.put(key, i);
                        }
                    }
                }
            } else {
                if (value == null) {
                    contentValues.putNull(key);
                } else {
                    // Everything else is stored as text via String.valueOf, e.g. Boolean true
                    // becomes "true" and a nested map becomes its toString form.
                    contentValues.put(key, String.valueOf(value));
                }
            }
        }
        return contentValues;
    }

    /**
     * Same conversion as the five-argument overload with one more filter: a key for which
     * isBuiltIn is false is kept only if fieldsToUpdate lists it. With fieldsToUpdate [Qty], a
     * record holding RowKey, Qty and Notes yields RowKey and Qty. fieldsToUpdate must be non-null
     * whenever a non-built-in key reaches that check.
     */
    public ContentValues getValuesMapForDB(List<String> tableColumns, List<String> dateColumns, List<String> intColumns,
                                           HashMap<String, Object> item, boolean usersTable, List<String> fieldsToUpdate) {
        var contentValues = new ContentValues();
        for (var entry : item.entrySet()) {
            if ((usersTable && !isUserColumn(entry.getKey())) ||
                    (!usersTable && tableColumns != null && !tableColumns.contains(entry.getKey())) ||
                    (!isBuiltIn(entry.getKey()) && !fieldsToUpdate.contains(entry.getKey()))) {
                continue;
            }

            var key = ID + entry.getKey();
            var value = entry.getValue();
            var preKey = entry.getKey();
            if (dateColumns.contains(preKey)) {
                if (value == null) {
                    contentValues.putNull(key);
                } else {
                    long l = Helper.getDateForSQLLite(String.valueOf(value), preKey);
                    if (l < 1) {
                        contentValues.putNull(key);
                    } else {
                        contentValues.put(key, l);
                    }
                }
            } else if (intColumns.contains(preKey)) {
                if (value == null) {
                    contentValues.putNull(key);
                } else {
                    if (preKey.equals("RowKey")) {
                        Long i = Helper.getLongNumberFromObject(value);
                        if (i == null) {
                            contentValues.putNull(key);
                        } else {
                            contentValues.put(key, i);
                        }
                    } else {
                        Integer i = Helper.getNumberFromObject(value);
                        if (i == null) {
                            contentValues.putNull(key);
                        } else {
                            contentValues.put(key, i);
                        }
                    }
                }
            } else {
                if (value == null) {
                    contentValues.putNull(key);
                } else {
                    contentValues.put(key, String.valueOf(value));
                }
            }
        }
        return contentValues;
    }

    /**
     * Updates the rows whose RowKey equals the record's RowKey, whatever their PartitionKey, and
     * returns true if any row changed. The key is read before _id is removed; a missing RowKey is
     * bound as the text null.
     */
    public boolean updateDBItem(AzureConfig azureConfig, String tableName, HashMap<String, Object> record) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        List<String> tableColumns = null;
        if (dt != null) {
            if (dt.UsersTable) {
                tableColumns = getUserTableColumns();
            } else {
                tableColumns = getTableColumns(dt);
            }
        }
        var db = this.getWritableDatabase();
        String whereClause = ID + "RowKey = ?";
        String[] args = {String.valueOf(record.get("RowKey"))};
        record.remove("_id");
        // Every filtered field present in the record is written, RowKey included with its
        // converted value.
        ContentValues contentValues = getValuesMapForDB(tableColumns, dateColumns, intColumns, record, false);
        int updateResult = db.update("'" + tableName + "'", contentValues, whereClause, args);
        db.close();
        return updateResult > 0;
    }

    /**
     * Like updateDBItem, but only built-in fields and those listed in FieldsToUpdate are written,
     * so other keys in Record leave their stored values untouched.
     */
    public boolean updateDBItemFields(AzureConfig azureConfig, String tableName, UpdateRecordFieldsRequest updateRecordFieldsRequest) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        List<String> tableColumns = null;
        if (dt != null) {
            if (dt.UsersTable) {
                tableColumns = getUserTableColumns();
            } else {
                tableColumns = getTableColumns(dt);
            }
        }
        var db = this.getWritableDatabase();
        String whereClause = ID + "RowKey = ?";
        String[] args = {String.valueOf(updateRecordFieldsRequest.Record.get("RowKey"))};
        updateRecordFieldsRequest.Record.remove("_id");
        ContentValues contentValues = getValuesMapForDB(tableColumns, dateColumns, intColumns, updateRecordFieldsRequest.Record, false, updateRecordFieldsRequest.FieldsToUpdate);
        int updateResult = db.update("'" + tableName + "'", contentValues, whereClause, args);
        db.close();
        return updateResult > 0;
    }

    /**
     * Rewrites RowKey on every row holding oldRowKey, whatever its partition; the update count is
     * discarded.
     */
    public void replaceRowKey(String tableName, String oldRowKey, int newRowKey) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = ID + "RowKey = ?";
        String[] selectionArgs = {oldRowKey};
        ContentValues values = new ContentValues();
        values.put(ID + "RowKey", newRowKey);
        db.update("'" + tableName + "'", values, selection, selectionArgs);
        db.close();
    }

    /**
     * Deletes each item by its RowKey through deleteDBItem, which opens and closes the database
     * per item, and returns the RowKeys that removed at least one row; items matching nothing are
     * left out.
     */
    public List<String> deleteAllDBItems(String tableName, List<HashMap<String, Object>> deletedItems) {
        List<String> result = new ArrayList<>();
        for (var item : deletedItems) {
            if (deleteDBItem(tableName, String.valueOf(item.get("RowKey")))) {
                result.add(String.valueOf(item.get("RowKey")));
            }
        }
        return result;
    }

    /**
     * Deletes by the record's RowKey only, so all rows sharing that key go whatever their
     * PartitionKey; true means at least one was removed.
     */
    public boolean deleteDBItem(String tableName, HashMap<String, Object> result) {
        var db = this.getWritableDatabase();
        String selection = ID + "RowKey = ?";
        String[] selectionArgs = {String.valueOf(result.get("RowKey"))};
        int deletedRows = db.delete("'" + tableName + "'", selection, selectionArgs);
        db.close();
        return deletedRows > 0;
    }

    /**
     * Same as the map overload with the key passed directly.
     */
    public boolean deleteDBItem(String tableName, String rowKey) {
        var db = this.getWritableDatabase();
        String whereClause = ID + "RowKey = ?";
        String[] whereArgs = {rowKey};
        int deletedRows = db.delete("'" + tableName + "'", whereClause, whereArgs);
        db.close();
        return deletedRows > 0;
    }

    /**
     * Finds the newest row, by highest _id, whose column equals value and returns the result list
     * as serialized by Helper.serializeObject; the list holds one map when found and is empty
     * otherwise. column is written into the SQL as a field name, so it must be an unprefixed
     * existing column.
     */
    public String getItemExists(AzureConfig azureConfig, String tableName, String column, String value) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        var db = this.getReadableDatabase();
        String selection = ID + column + " = ?";
        String[] selectionArgs = {value};
        String order = "_id desc";
        String logLimit = String.valueOf(1);
        Cursor result = db.query("'" + tableName + "'", null, selection, selectionArgs, null, null, order, logLimit);

        var results = new ArrayList<HashMap<String, Object>>();
        var columns = result.getColumnNames();
        while (result.moveToNext()) {
            var dataItem = new HashMap<String, Object>();
            for (String s : columns) {
                var strippedColumn = s.replaceFirst(ID, "");
                if (dateColumns.contains(strippedColumn)) {
                    long longVal = result.getLong(result.getColumnIndexOrThrow(s));
                    dataItem.put(strippedColumn, Helper.getDateStringFromSQLLite(longVal, strippedColumn));
                } else if (intColumns.contains(strippedColumn)) {
                    dataItem.put(strippedColumn, result.getLong(result.getColumnIndexOrThrow(s)));
                } else {
                    dataItem.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(s)));
                }
            }
            dataItem.remove("_id");
            results.add(dataItem);
        }
        result.close();
        db.close();

        return Helper.serializeObject(results);
    }

    /**
     * Runs the same filtered query as getTableItemsComplete, optionally with DISTINCT, and returns
     * only one column's values as strings, converted like the row readers. column must be among
     * the selected columns, or getColumnIndexOrThrow throws.
     */
    public List<String> getTablesColumn(AzureConfig azureConfig, String tableName, String column, GetTableEntityRequest tf) {
        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findAny()
                .orElse(null);
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        var db = this.getReadableDatabase();

        var wc = buildSqlWhereClause(tf.filterColumns, tf.filterOps, tf.filterValues, tf.filterOperands);

        // DISTINCT applies to the whole selected list, so distinct values of a single column need
        // select to hold only that column.
        var sql = "SELECT" +
                ((tf.isUnique) ? " DISTINCT" : "") +
                ((tf.select != null && tf.select.size() > 0) ? GetSqlSelect(tf.select) : " *") +
                " FROM " + tableName +
                ((wc.sql != null && !wc.sql.isEmpty()) ? " WHERE " + wc.sql : "") +
                ((tf.sorting != null && tf.sorting.size() > 0) ? " ORDER BY" + GetSqlOrderBy(tf.sorting) : "") +
                (tf.limit > 0 ? " LIMIT " + tf.limit : "");

        Cursor result = db.rawQuery(sql, wc.args.toArray(new String[0]));

        var results = new ArrayList<String>();
        while (result.moveToNext()) {
            // Date values become strings through Helper, numeric ones go through getLong and
            // String.valueOf, e.g. a stored 7 gives "7".
            if (dateColumns.contains(column)) {
                long longVal = result.getLong(result.getColumnIndexOrThrow(ID + column));
                results.add(Helper.getDateStringFromSQLLite(longVal, column));
            } else if (intColumns.contains(column)) {
                results.add(String.valueOf(result.getLong(result.getColumnIndexOrThrow(ID + column))));
            } else {
                results.add(result.getString(result.getColumnIndexOrThrow(ID + column)));
            }
        }
        result.close();
        db.close();
        return results;
    }

    /**
     * Holds ready-made update values together with the RowKey and PartitionKey used as the
     * update's WHERE arguments, so conversion happens while sorting records and the write loop
     * only runs updates.
     */
    private static class ContentValuesWithKey {
        final ContentValues values;
        final String rowKey;
        final String partitionKey;

        ContentValuesWithKey(ContentValues values, String rowKey, String partitionKey) {
            this.values = values;
            this.rowKey = rowKey;
            this.partitionKey = partitionKey;
        }
    }

    /**
     * Merges a batch of remote records into an existing local table in one transaction: unseen
     * keys are inserted, known keys updated, and known keys whose RTStatus is Closed deleted. An
     * empty list or a table name with no config entry returns without touching the database.
     * Values are filtered through tableColumns with usersTable false.
     */
    public void updateTableItems(AzureConfig azureConfig, String tableName,
                                 List<HashMap<String, Object>> remoteRecords) {
        // Early exit if no records to process
        if (remoteRecords.isEmpty()) {
            return;
        }

        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findFirst()
                .orElse(null);

        if (dt == null) {
            return;
        }

        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        var tableColumns = dt.UsersTable ? getUserTableColumns() : getTableColumns(dt);

        // Use a single database connection for all operations
        var db = this.getWritableDatabase();

        // Disable synchronous mode for faster writes (less durability but much faster)
        db.execSQL("PRAGMA synchronous = OFF;");

        // Nothing is committed unless setTransactionSuccessful is reached; an exception rolls back
        // every insert, update and delete of the batch.
        db.beginTransaction();
        try {
            // 1. Pre-load existing unique keys into memory for fast lookup
            Set<String> existingKeys = new HashSet<>();
            // Loads every existing key pair once so each record needs a set lookup instead of a
            // query; the table name is unquoted here.
            Cursor cursor = db.rawQuery("SELECT " + ID + "RowKey, " + ID + "PartitionKey FROM " + tableName, null);
            while (cursor.moveToNext()) {
                String rowKey = cursor.getString(0);
                String partitionKey = cursor.getString(1);
                // Use both keys for uniqueness
                existingKeys.add(rowKey + "|" + partitionKey);
            }
            cursor.close();

            // 2. Separate records into insert and update batches with pre-computed ContentValues
            List<ContentValues> insertBatch = new ArrayList<>();
            List<ContentValuesWithKey> updateBatch = new ArrayList<>();
            List<String> deleteBatch = new ArrayList<>();

            for (var item : remoteRecords) {
                // RowKey is turned into text with String.valueOf so it matches getString on the
                // stored INTEGER: 42 from the record and a stored 42 both give "42|P1".
                // PartitionKey is cast, so a non-string value throws ClassCastException and rolls
                // back the batch.
                String rowKey = String.valueOf(item.get("RowKey"));
                String partitionKey = (String) item.get("PartitionKey");
                String uniqueKey = rowKey + "|" + partitionKey;

                // Only the exact string Closed marks a record for removal; a Closed record not yet
                // stored locally is skipped rather than inserted.
                boolean isDeletedStatus = item.containsKey("RTStatus") &&
                        Objects.equals(item.get("RTStatus"), "Closed");

                // Remove _id once
                item.remove("_id");

                if (existingKeys.contains(uniqueKey)) {
                    // Item exists - mark for delete or update
                    if (isDeletedStatus) {
                        deleteBatch.add(rowKey);
                    } else {
                        // Pre-compute ContentValues
                        ContentValues values = getValuesMapForDB(tableColumns, dateColumns,
                                intColumns, item, false);
                        updateBatch.add(new ContentValuesWithKey(values, rowKey, partitionKey));
                    }
                } else {
                    // New item
                    if (!isDeletedStatus) {
                        insertBatch.add(getValuesMapForDB(tableColumns, dateColumns,
                                intColumns, item, false));
                    }
                }
            }

            // 3. Batch insert new items
            for (ContentValues values : insertBatch) {
                // insert returns -1 instead of throwing on a constraint or unknown-column error,
                // so a failing record does not abort the batch.
                db.insert(tableName, null, values);
            }

            // 4. Batch update items with pre-computed ContentValues
            for (ContentValuesWithKey item : updateBatch) {
                // Updates match on both keys, while the delete step below matches RowKey only.
                String selection = ID + "RowKey = ? AND " + ID + "PartitionKey = ?";
                String[] selectionArgs = {item.rowKey, item.partitionKey};
                db.update(tableName, item.values, selection, selectionArgs);
            }

            // 5. Batch delete items in chunks of 999 parameters per query
            if (!deleteBatch.isEmpty()) {
                // Deletes run in chunks of up to 999 RowKeys, one ? each, keeping every statement
                // within SQLite's classic default limit of 999 bound parameters. With 2500 deletes
                // the chunks hold 999, 999 and 502.
                int chunkSize = 999;
                for (int i = 0; i < deleteBatch.size(); i += chunkSize) {
                    List<String> chunk = deleteBatch.subList(i, Math.min(i + chunkSize,
                            deleteBatch.size()));

                    String whereClause = ID + "RowKey IN (" +
                            String.join(",", Collections.nCopies(chunk.size(), "?")) + ")";
                    db.delete(tableName, whereClause, chunk.toArray(new String[0]));
                }
            }

            db.setTransactionSuccessful();
        } finally {
            // endTransaction runs on success and failure alike; synchronous is then set to NORMAL
            // rather than to its earlier value, and the handle is closed.
            db.endTransaction();
            // Restore synchronous mode
            db.execSQL("PRAGMA synchronous = NORMAL;");
            db.close();
        }
    }

    /**
     * Same merge as updateTableItems, but values are filtered with usersTable true, so only names
     * accepted by isUserColumn are written and tableColumns is not consulted.
     */
    public void updateUserTableItems(AzureConfig azureConfig, String tableName, List<HashMap<String, Object>> remoteRecords) {
        // Early exit if no records to process
        if (remoteRecords.isEmpty()) {
            return;
        }

        var dt = azureConfig.tables.stream()
                .filter(d -> d.DeviceTableName.equals(tableName))
                .findFirst()
                .orElse(null);

        if (dt == null) {
            return;
        }

        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        var tableColumns = dt.UsersTable ? getUserTableColumns() : getTableColumns(dt);

        // Use a single database connection for all operations
        var db = this.getWritableDatabase();

        // Disable synchronous mode for faster writes (less durability but much faster)
        db.execSQL("PRAGMA synchronous = OFF;");

        db.beginTransaction();
        try {
            // 1. Pre-load existing unique keys into memory for fast lookup
            Set<String> existingKeys = new HashSet<>();
            Cursor cursor = db.rawQuery("SELECT " + ID + "RowKey, " + ID + "PartitionKey FROM " + tableName, null);
            while (cursor.moveToNext()) {
                String rowKey = cursor.getString(0);
                String partitionKey = cursor.getString(1);
                // Use both keys for uniqueness
                existingKeys.add(rowKey + "|" + partitionKey);
            }
            cursor.close();

            // 2. Separate records into insert and update batches with pre-computed ContentValues
            List<ContentValues> insertBatch = new ArrayList<>();
            List<ContentValuesWithKey> updateBatch = new ArrayList<>();
            List<String> deleteBatch = new ArrayList<>();

            for (var item : remoteRecords) {
                String rowKey = String.valueOf(item.get("RowKey"));
                String partitionKey = (String) item.get("PartitionKey");
                String uniqueKey = rowKey + "|" + partitionKey;

                boolean isDeletedStatus = item.containsKey("RTStatus") &&
                        Objects.equals(item.get("RTStatus"), "Closed");

                // Remove _id once
                item.remove("_id");

                if (existingKeys.contains(uniqueKey)) {
                    // Item exists - mark for delete or update
                    if (isDeletedStatus) {
                        deleteBatch.add(rowKey);
                    } else {
                        // Pre-compute ContentValues
                        ContentValues values = getValuesMapForDB(tableColumns, dateColumns,
                                intColumns, item, true);
                        updateBatch.add(new ContentValuesWithKey(values, rowKey, partitionKey));
                    }
                } else {
                    // New item
                    if (!isDeletedStatus) {
                        insertBatch.add(getValuesMapForDB(tableColumns, dateColumns,
                                intColumns, item, true));
                    }
                }
            }

            // 3. Batch insert new items
            for (ContentValues values : insertBatch) {
                db.insert(tableName, null, values);
            }

            // 4. Batch update items with pre-computed ContentValues
            for (ContentValuesWithKey item : updateBatch) {
                String selection = ID + "RowKey = ? AND " + ID + "PartitionKey = ?";
                String[] selectionArgs = {item.rowKey, item.partitionKey};
                db.update(tableName, item.values, selection, selectionArgs);
            }

            // 5. Batch delete items in chunks of 999 parameters per query
            if (!deleteBatch.isEmpty()) {
                int chunkSize = 999;
                for (int i = 0; i < deleteBatch.size(); i += chunkSize) {
                    List<String> chunk = deleteBatch.subList(i, Math.min(i + chunkSize,
                            deleteBatch.size()));

                    String whereClause = ID + "RowKey IN (" +
                            String.join(",", Collections.nCopies(chunk.size(), "?")) + ")";
                    db.delete(tableName, whereClause, chunk.toArray(new String[0]));
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Restore synchronous mode
            db.execSQL("PRAGMA synchronous = NORMAL;");
            db.close();
        }
    }

    /**
     * The six fields every table gets in createTableAndInsertItems; they are skipped when adding
     * type columns there and always pass the fieldsToUpdate filter.
     */
    public boolean isBuiltIn(String key) {
        return key.equals("PartitionKey") ||
                key.equals("RowKey") ||
                key.equals("DateCreated") ||
                key.equals("RTTime") ||
                key.equals("RTStatus") ||
                key.equals("CreatedBy");
    }

    /**
     * Drops and recreates a table from its column list and fills it with records in one
     * transaction. The schema comes from tableColumns while the write filter comes from dt, so a
     * key that dt lists but tableColumns lacks has no column and that record's insert fails; a
     * null dt writes every record key.
     */
    public void createTableAndInsertItems(DeviceTableModel dt, String tableName, List<TableColumn> tableColumns,
                                          List<HashMap<String, Object>> remoteRecords) {
        Log.d("SQLite Test", "Transaction Start " + System.currentTimeMillis());
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        List<String> cols = null;
        if (dt != null) {
            if (dt.UsersTable) {
                cols = getUserTableColumns();
            } else {
                cols = getTableColumns(dt);
            }
        }
        var db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            // DROP and CREATE run inside the transaction, so a failure before
            // setTransactionSuccessful restores the previous table and its rows.
            db.execSQL(getDeleteTableSQL(tableName));

            List<SQLLiteColumn> fields = new ArrayList<>();
            // RowKey, RTTime and DateCreated are INTEGER to hold the longs produced by
            // getValuesMapForDB; the other built-ins are TEXT.
            fields.add(new SQLLiteColumn("RowKey", "INTEGER"));
            fields.add(new SQLLiteColumn("PartitionKey", "TEXT"));
            fields.add(new SQLLiteColumn("RTStatus", "TEXT"));
            fields.add(new SQLLiteColumn("RTTime", "INTEGER"));
            fields.add(new SQLLiteColumn("CreatedBy", "TEXT"));
            fields.add(new SQLLiteColumn("DateCreated", "INTEGER"));

            for (TableColumn column : tableColumns) {
                if (isBuiltIn(column.Name)) {
                    continue;
                }
                // Collections and non-basic types become TEXT before DataType is looked at, so a
                // collection of Numbers is stored as text. Only basic Date and Number columns get
                // INTEGER, and unknown types fall back to TEXT.
                if (column.Collection || !column.BasicType) {
                    fields.add(new SQLLiteColumn(column.Name, "TEXT"));
                } else if (Objects.equals(column.DataType, "Text") ||
                        Objects.equals(column.DataType, "Image") ||
                        Objects.equals(column.DataType, "File") ||
                        Objects.equals(column.DataType, "True/False")) {
                    fields.add(new SQLLiteColumn(column.Name, "TEXT"));
                } else if (Objects.equals(column.DataType, "Date")) {
                    fields.add(new SQLLiteColumn(column.Name, "INTEGER"));
                } else if (Objects.equals(column.DataType, "Number")) {
                    fields.add(new SQLLiteColumn(column.Name, "INTEGER"));
                } else {
                    fields.add(new SQLLiteColumn(column.Name, "TEXT"));
                }
            }
            db.execSQL(getCreateTableSQL(tableName, fields));

            for (var item : remoteRecords) {
                item.remove("_id");
                // Each record's _id is removed first so SQLite assigns new ones; usersTable is
                // false, so cols does the key filtering.
                ContentValues values = getValuesMapForDB(cols, dateColumns, intColumns, item, false);
                db.insert("'" + tableName + "'", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Log.d("SQLite Test", "Transaction End " + System.currentTimeMillis());
        }
        db.close();
    }

    /**
     * Appends records to an existing table in one transaction with the same filtering and
     * conversion as createTableAndInsertItems, leaving the schema unchanged.
     */
    public void insertTableItems(DeviceTableModel dt, String tableName,
                                 List<HashMap<String, Object>> remoteRecords) {
        Log.d("SQLite Test", "Transaction Start " + System.currentTimeMillis());
        var dateColumns = getDateColumns(dt);
        var intColumns = getIntColumns(dt);
        List<String> cols = null;
        if (dt != null) {
            if (dt.UsersTable) {
                cols = getUserTableColumns();
            } else {
                cols = getTableColumns(dt);
            }
        }
        var db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            for (var item : remoteRecords) {
                item.remove("_id");
                ContentValues values = getValuesMapForDB(cols, dateColumns, intColumns, item, false);
                db.insert("'" + tableName + "'", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Log.d("SQLite Test", "Transaction End " + System.currentTimeMillis());
        }
        db.close();
    }

    /**
     * Replaces the users table with the given columns and inserts one row per UsersTableItem
     * through a fixed field mapping rather than getValuesMapForDB. RTTime is converted with
     * Helper, and a result of 0 or -1 is stored as NULL.
     */
    public void createTableAndInsertUsers(String tableName, List<SQLLiteColumn> columns,
                                          List<UsersTableItem> remoteRecords) {
        var db = this.getWritableDatabase();

        db.beginTransaction();
        // The drop and create run after beginTransaction, so they belong to the transaction that
        // the finally block ends.
        db.execSQL(getDeleteTableSQL(tableName));
        db.execSQL(getCreateTableSQL(tableName, columns));
        try {
            for (var item : remoteRecords) {
                ContentValues values = new ContentValues();
                values.put(ID + "PartitionKey", item.PartitionKey);
                values.put(ID + "RowKey", item.RowKey);
                values.put(ID + "FirstName", item.FirstName);
                values.put(ID + "LastName", item.LastName);
                values.put(ID + "Email", item.Email);
                values.put(ID + "Username", item.Username);
                values.put(ID + "Password", item.Password);
                values.put(ID + "Department", item.Department);
                values.put(ID + "JobTitle", item.JobTitle);
                values.put(ID + "Location", item.Location);
                values.put(ID + "Tag", item.Tag);
                values.put(ID + "RTStatus", item.RTStatus);

                long l = Helper.getDateForSQLLite(item.RTTime, "RTTime");
                if (l == -1 || l == 0) {
                    values.putNull(ID + "RTTime");
                } else {
                    values.put(ID + "RTTime", Helper.getDateForSQLLite(item.RTTime, "RTTime"));
                }

                db.insert("'" + tableName + "'", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    /**
     * Looks up a user by Username in DCWorks_Users and copies its text fields into a new
     * UsersTableItem; RTStatus and RTTime are not copied. Returns null when no row matches or any
     * exception occurs, a missing table included.
     */
    public UsersTableItem getDeviceUser(DeviceUserModel deviceUserReq) {
        UsersTableItem user = null;

        try {
            var db = getReadableDatabase();

            String selection = ID + "Username = ?";
            String[] selectionArgs = {deviceUserReq.User.Username};

            String logLimit = String.valueOf(1);
            Cursor result = db.query("'DCWorks_Users'", null, selection,
                    selectionArgs, null, null, null, logLimit);

            HashMap<String, String> desktopUserDevice = null;
            while (result.moveToNext()) {
                var columns = result.getColumnNames();
                desktopUserDevice = new HashMap<>();
                for (String column : columns) {
                    var strippedColumn = column.replaceFirst(ID, "");
                    desktopUserDevice.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(column)));
                }
            }

            result.close();
            db.close();
            if (desktopUserDevice != null) {
                user = new UsersTableItem();
                user.Password = desktopUserDevice.get("Password");
                user.Username = desktopUserDevice.get("Username");
                user.Location = desktopUserDevice.get("Location");
                user.JobTitle = desktopUserDevice.get("JobTitle");
                user.Department = desktopUserDevice.get("Department");
                user.Email = desktopUserDevice.get("Email");
                user.FirstName = desktopUserDevice.get("FirstName");
                user.LastName = desktopUserDevice.get("LastName");
                user.Tag = desktopUserDevice.get("Tag");
                user.PartitionKey = desktopUserDevice.get("PartitionKey");
                // RowKey is read as text and converted with Helper.getNumberFromObject into the
                // item's numeric field.
                user.RowKey = Helper.getNumberFromObject(desktopUserDevice.get("RowKey"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return user;
    }

    /**
     * Returns a LoginRequest whose message reports the outcome: "Success" with user filled when
     * the stored Username equals u, "No User" when no row or no Username column is found, "Invalid
     * Password" when they differ, and "No Table" when the lookup throws, for instance because
     * DCWorks_Users does not exist. Password is copied as stored and is not compared here.
     */
    public LoginRequest getDeviceUser(String u) {
        var loginModel = new LoginRequest();

        try {
            var db = getReadableDatabase();

            String selection = ID + "Username = ?";
            String[] selectionArgs = {u};

            String logLimit = String.valueOf(1);
            Cursor result = db.query("'DCWorks_Users'", null, selection,
                    selectionArgs, null, null, null, logLimit);

            HashMap<String, String> desktopUserDevice = null;
            while (result.moveToNext()) {
                var columns = result.getColumnNames();
                desktopUserDevice = new HashMap<>();
                for (String column : columns) {
                    var strippedColumn = column.replaceFirst(ID, "");
                    desktopUserDevice.put(strippedColumn, result.getString(result.getColumnIndexOrThrow(column)));
                }
            }

            result.close();
            db.close();
            if (desktopUserDevice == null) {
                loginModel.message = "No User";
            } else {
                if (desktopUserDevice.containsKey("Username")) {
                    if (desktopUserDevice.get("Username").equals(u)) {
                        var user = new UsersTableItem();
                        user.Password = desktopUserDevice.get("Password");
                        user.Username = desktopUserDevice.get("Username");
                        user.Location = desktopUserDevice.get("Location");
                        user.JobTitle = desktopUserDevice.get("JobTitle");
                        user.Department = desktopUserDevice.get("Department");
                        user.Email = desktopUserDevice.get("Email");
                        user.FirstName = desktopUserDevice.get("FirstName");
                        user.LastName = desktopUserDevice.get("LastName");
                        user.Tag = desktopUserDevice.get("Tag");
                        user.PartitionKey = desktopUserDevice.get("PartitionKey");
                        user.RowKey = Helper.getNumberFromObject(desktopUserDevice.get("RowKey"));
                        loginModel.message = "Success";
                        loginModel.user = user;
                    } else {
                        loginModel.message = "Invalid Password";
                    }
                } else {
                    loginModel.message = "No User";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            loginModel.message = "No Table";
        }

        return loginModel;
    }

    /**
     * The name is single-quoted, and IF EXISTS turns dropping a missing table into a no-op.
     */
    public String getDeleteTableSQL(String tableName) {
        return "DROP TABLE IF EXISTS '" + tableName + "'";
    }

    /**
     * Removes the table with all its rows and returns quietly if it is absent.
     */
    public void deleteTable(String tableName) {
        var db = getWritableDatabase();
        db.execSQL(getDeleteTableSQL(tableName));
        db.close();
    }

    /**
     * Builds the CREATE statement with a leading _id INTEGER PRIMARY KEY and each column prefixed
     * with ID. Jobs with RowKey INTEGER and PartitionKey TEXT gives CREATE TABLE 'Jobs' (_id
     * INTEGER PRIMARY KEY,dcworks_RowKey INTEGER,dcworks_PartitionKey TEXT).
     */
    public String getCreateTableSQL(String tableName, List<SQLLiteColumn> columns) {
        var sb = new StringBuilder();

        sb.append("CREATE TABLE '").append(tableName).append("' (")
                .append("_id INTEGER PRIMARY KEY,");

        for (SQLLiteColumn column : columns) {
            sb.append(ID).append(column.columnName).append(" ")
                    .append(column.columnType).append(",");
        }

        // Removes the last comma; with an empty list that is the one after the primary key, which
        // still yields a valid one-column table.
        sb.deleteCharAt(sb.lastIndexOf(","));
        sb.append(")");

        return sb.toString();
    }
}
