/*
 * A named colour set keyed by Enums.ColorChannel, with flags for checked and custom, and a
 * defaults version string.
 */
package com.nordevan.dcworks.models;

import java.util.HashMap;

public class StylePreset {
    public String Name;
    public String defaultsVersion;
    public HashMap<Enums.ColorChannel, String> Colors;
    public boolean Checked;
    public String id;
    public boolean Custom;
}
