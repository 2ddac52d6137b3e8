/*
 * Plain record of the newest release: key, name, container, APK and a numeric version held as a
 * double.
 */
package com.nordevan.dcworks.models;

public class LatestVersion {
    public String Key;
    public String Name;
    public String Container;
    public String Apk;

    public double Version;
}
