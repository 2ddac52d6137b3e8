/*
 * Plain data holder for one element on a launcher screen: its position, size, margins, colours,
 * border, font, text, image and visibility flags. Most measurements are strings, each paired with
 * a matching ...Type string, for example Height with HeightType and MarginTop with MarginTopType.
 * RTConfiguration keeps a list of these in LauncherFields.
 */
package com.nordevan.dcworks.models;

public class LauncherField {
    public String Id;
    public int Index;
    public String ImageSource;
    public String BackgroundColor;
    public String FontSize;
    public String TextFont;
    public String TextColor;
    public String BorderColor;
    public String BorderStyle;
    public String BorderThickness;
    public String BorderRadius;
    public String FieldText;
    /**
     * A plain int rather than an enum, so any number can be stored here.
     */
    public int FieldType;
    public String FieldName;
    /**
     * A field named Float obscures java.lang.Float in expressions inside this class. Code added
     * here must write java.lang.Float.valueOf rather than Float.valueOf to reach the wrapper type.
     */
    public boolean Float;
    public String XCord;
    public String YCord;
    public String Layer;
    public boolean FixedHeight;
    public boolean FixedWidth;
    public String Height;
    public String HeightType;
    public String Width;
    public String WidthType;
    public String FontStyle;
    public String FontWeight;
    public String HorizontalAlign;
    public String VerticalAlign;
    public String VerticalAlignment;
    public String BackgroundImageSize;
    public boolean TransparentBackground;
    public String MarginTop;
    public String MarginLeft;
    public String MarginRight;
    public String MarginBottom;
    public String MarginBottomType;
    public String MarginLeftType;
    public String MarginRightType;
    public String MarginTopType;
    public boolean DisabledByDefault;
    public String MaxHeight;
    public String MaxWidth;
    public String MinHeight;
    public String MinWidth;
    public String Position;
    public String MaxHeightType;
    public String MaxWidthType;
    public String MinHeightType;
    public String MinWidthType;
    public boolean HiddenByDefault;
    public String AppHolderName;
}
