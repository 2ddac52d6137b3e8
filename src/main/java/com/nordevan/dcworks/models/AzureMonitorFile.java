/*
 * Plain record of one monitored file: its container and name, type, modified time as a string, and
 * device path.
 */
package com.nordevan.dcworks.models;

public class AzureMonitorFile {
    public String FileName;
    public String ContainerName;
    public String LastModified;
    public String FileType;
    public String DeviceFilePath;
}
