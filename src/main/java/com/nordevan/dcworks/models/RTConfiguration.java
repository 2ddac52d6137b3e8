/*
 * Describes a suite: its names, the apps it lists by string, audit fields, and launcher layout
 * such as fields, gaps, alignment, colours and logo. It also holds loading options and a list of
 * RTAction kept for launcher load. SuiteType is a plain int.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class RTConfiguration {
    public String RealName;
    public String DisplayName;
    /**
     * Holds app names as strings, not RTApp objects.
     */
    public List<String> Apps;
    public boolean UserLogin;
    /**
     * The only field here with an initializer. A newly constructed instance starts with AutoUpdate
     * true, while every other boolean starts false.
     */
    public boolean AutoUpdate = true;
    public String CreatedBy;
    public String DateCreated;
    public String LastModified;
    public String LastModifiedBy;
    public double Version;
    public String Html;
    public String WebVersion;
    public boolean CompanyLogo;
    public String CompanyLogoImage;
    public boolean SPA;
    public int SuiteType;
    public String LauncherBackgroundColor;
    public List<LauncherField> LauncherFields;
    public int ColumnGap;
    public int RowGap;
    public String HomePage;
    public String ColumnAlignment;
    public String RowAlignment;
    public boolean OfflineSupport;
    public String CompanyLogoText;
    public boolean ShowLoadingUI;
    public String LoadingBackgroundColor;
    public boolean GapSpacing;
    public List<RTAction> LauncherLoadActions;
    public boolean AdvancedDesigner;

    public String Height;
    public String Width;
}
