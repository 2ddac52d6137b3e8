/*
 * Plain record that ties a launcher field id to a media file path, with a flag for images.
 */
package com.nordevan.dcworks.models;

public class LauncherMedia {
    public boolean Image;
    public String FilePath;
    public String FieldId;
}
