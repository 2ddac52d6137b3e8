/*
 * Plain data holder for one suite's cloud settings: keys and endpoints for the database, tables,
 * SQL, API function and storage, and the device tables it maps. It also holds the monitored files,
 * the offline flag, the serial number and whether the suite is registered.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class AzureConfig {
    public String id;
    public String suitename;
    public String dbkey;
    public String dbendpoint;
    public String tablekey;
    public String tableendpoint;
    public String sqlconnection;
    public String apifunctionname;
    public String apifunctionkey;
    public boolean OfflineSupport;
    public List<DeviceTableModel> tables;
    public String serialnumber;
    public boolean registered;
    public String storagekey;
    public String storagename;
    public List<AzureMonitorFile> monitorfiles;
}
