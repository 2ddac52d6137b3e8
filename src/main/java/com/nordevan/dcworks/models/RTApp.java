/*
 * Describes one app: its names and description, global variables, API call references, pages,
 * saved style, HTML and web version, audit strings, and the tables and databases it uses. Version
 * is a double and Build an int. Height and Width are strings, as in RTConfiguration.
 */
package com.nordevan.dcworks.models;

import com.nordevan.dcworks.models.api.ApiCallReference;

import java.util.List;

public class RTApp {
    public String RealName;
    public String DisplayName;
    public String Description;
    public String TableName;
    public List<RTVariable> GlobalVariables;
    public List<ApiCallReference> ApiCalls;
    public double Version;
    public List<RTPage> Pages;
    public String PreviewPage;
    public String Html;
    public String WebVersion;
    public StylePreset SavedStyle;
    public String CreatedBy;
    public String DateCreated;
    public String LastModified;
    public String LastModifiedBy;
    public int Build;
    public boolean AdvancedDesigner;
    public String VariableScripts;
    public String PublishDate;

    public String Height;
    public String Width;

    public List<TableTypeItem> Tables;
    public List<MasterTableItem> Databases;
}
