/*
 * Plain data holder for one element on a page, with public fields only and no behaviour. Layout,
 * styling and options for many kinds of element sit side by side, and each instance uses only the
 * subset that fits it. Nested elements hang off SubFields, which RTPage.getAllFields walks depth
 * first to flatten a page's tree. Unset fields keep Java defaults: null for strings and lists,
 * false for booleans and 0 for ints.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class RTField {
    public String Id;
    public String ContainerLayout;
    public boolean Float;
    /**
     * Coordinates are held as text, not numbers, so any parsing happens wherever they are read.
     */
    public String XCord;
    public String YCord;
    public String Position;
    public String Layer;
    /**
     * Each size and margin value is a string followed by a matching ...Type string, and the two
     * are kept next to each other as a pair.
     */
    public String Width;
    public String WidthType;
    public String MinWidth;
    public String MinWidthType;
    public String MaxWidth;
    public String MaxWidthType;
    public boolean FixedWidth;
    public String Height;
    public String HeightType;
    public String MinHeight;
    public String MinHeightType;
    public String MaxHeight;
    public String MaxHeightType;
    public boolean FixedHeight;
    public String MarginTop;
    public String MarginTopType;
    public String MarginLeft;
    public String MarginLeftType;
    public String MarginRight;
    public String MarginRightType;
    public String MarginBottom;
    public String MarginBottomType;
    /**
     * These two are separate fields from VerticalAlign and HorizontalAlign further down; both
     * pairs exist side by side.
     */
    public String VerticalAlignment;
    public String HorizontalAlignment;
    public String Visibility;
    public String BorderStyle;
    public String BorderThickness;
    public String BorderColor;
    public String BorderRadius;
    public String FontStyle;
    public String FontSize;
    public String FontWeight;
    public String TextColor;
    public String BackgroundColor;
    public String TextFont;
    public boolean TransparentBackground;
    public String BackgroundImageSize;
    public String ImageSource;
    public String GridCellColor;
    public String GridCellSelectedColor;

    //SQLite or storage table grid properties 
    public List<RTAction> GridRowClickActions;
    public String TableSource;
    public List<String> TableColumns;
    /**
     * These lists add RTFieldFilter conditions and RTFieldSort rules on top of TableSource,
     * separate from the single inline filter and sort fields below.
     */
    public List<RTFieldFilter> AdditionalFilters;
    public List<RTFieldSort> AdditionalSorting;
    
    public boolean SearchBar;
    public boolean SearchButton;
    public String AlternatingCellColor;

    public List<ConditionalColumn> TableConditionColumns;
    public boolean TableStorageGridCreateHeader;
    public String TableStorageGridHeaderText;
    public String TextColorGridCell;
    public String TextColorGridHeader;
  
    //label, textbox, dropdown, checkbox, radio, date, time, number
    
    public String GroupFieldId;
    /**
     * FieldType is an int code, so a field never assigned one reads as 0.
     */
    public int FieldType;
    public boolean IsSubField;
    public boolean ShowInputLabel;
    /**
     * Index and PageIndex are ints defaulting to 0, so an unset value cannot be told apart from
     * the first position.
     */
    public int Index;
    public List<RTAction> ClickActions;
    public String BoundVariable;
    public String ActionId;
    public boolean DisabledByDefault;
    public boolean HiddenByDefault;
    public int PageIndex;
    
   //specific properties and required
    public List<String> BoundVariableProp;
    public boolean Required;
    public String CharCase;
    public String AllowChars;

    public List<String> Items;
    public boolean LocalData;
    /**
     * LoadFromTable, LoadFromVariable and LocalData are independent flags, and nothing in this
     * class stops more than one from being true.
     */
    public boolean LoadFromTable; //table dropdown
    public boolean LoadFromVariable; //variable dropdown
    public String LoadFromVariableProp;
    public String LoadFromVariableVar;
    public String DropdownType;
    /**
     * One inline filter condition built from FilterOperator and the text fields that follow, and
     * one inline sort from SortColumn and SortOrder.
     */
    public boolean FilterData;
    public String FilterOperator;
    public String FilterFirstText;
    public String FilterSecondText;
    public String FilterSecondTextProp;
    public String FilterSecondType;
    public boolean SortData;
    public String SortColumn;
    public String SortOrder;
    
    public String DropdownDisplayValue;
    public String DropdownVariable;
    public String DropdownVariableProp;
    
    public String FieldName;
    public String InputType;
    /**
     * Both lengths default to 0 when unset.
     */
    public int MinInputLength;
    public int MaxInputLength;
    public String DateFormat;
    public String CustomDateFormat;
    public String CalendarType;
    
    public String IconName;
    public String IconColor;
    public String IconSize;
    public boolean PopupModal;
    public boolean PopupCloseOnOutsideClick;
    public boolean PopupShowCloseButton;
    public String PopupOverlayColor;
    
    public String DefaultValue;
    public String RadioHeight;
    public String RadioWidth;
    public String IconLibrary;
    public boolean Vertical;
    public boolean HtmlAsIframe;
    public String HtmlContent;
    public String PopupPosition;
    public String DropdownItemFontSize;
    public String DropdownItemTextColor;
    public String DropdownItemHighlightColor;
    public boolean Lockable;
    public String LockBackgroundColor;
    public String LockHighlightColor;
    
    public boolean AutoGenerate;
    public String FileButtonText;
    public String FileAccept;
    /**
     * An int size in megabytes; 0 when never set.
     */
    public int FileMaxSizeMB;
    public String FileStoreAs;
    public boolean FileMultiple;
    public boolean FileShowFileName;
    public boolean ShowHeader;
    public boolean WordWrap;
    public String HeaderPadding;
    public String CellPadding;
    /**
     * Step, minimum and maximum are ints, all 0 by default.
     */
    public int SeekStep;
    public int SeekMin;
    public int SeekMax;
    public boolean LockOnInput;
    public String LinkUrl;
    public String LinkPage;
    public String LinkTarget;
    public boolean LinkNewTab;
    public boolean LinkShowAsIcon;
    public boolean LinkUnderline;
    public boolean VideoLoop;
    public boolean VideoAutoPlay;
    public boolean VideoControls;
    public String GridColumnTemplate;
    public String GridRowTemplate;
    public String GridLines;
    public int GridColumnSpan;
    public String ColumnGap;
    public String RowGap;
    public String GridHeaderColor;
    public int GridColumns;
    public String ColumnAlignment;
    public String RowAlignment;
    public boolean Wrap;
    
    public String VerticalAlign;
    public String HorizontalAlign;
    
    /**
     * Grid placement values are ints and read 0 until set.
     */
    public int GridRowStart;
    public int GridRowSpan;
    public int GridColumnStart;
    
    /**
     * Three separate action lists for input, Enter key and loss of focus, each null until
     * assigned.
     */
    public List<RTAction> InputActions;
    public List<RTAction> EnterPressedActions;
    public List<RTAction> LostFocusActions;
    public boolean DropdownStatic;
    public boolean MultiSelect;
    public boolean AllowDuplicates;
    public boolean ContinuousScan;
    public boolean CaptureField;
    
    /**
     * A boolean switch, distinct from the AlternatingCellColor string declared above.
     */
    public boolean AlternateCellColor;
    
    /**
     * Search settings: the fields searched, minimum characters, maximum results and matching
     * flags.
     */
    public List<String> SearchFields;
    public int SearchMinChars;
    public int SearchMaxResults;
    public boolean SearchStartsWith;
    public boolean SearchAllowFreeText;
    
    public String RepeatBindColumn;
    public int RepeatColumns;
    public String RepeatDirection;
    public String RepeatEmptyText;
    public String RepeatItemBackgroundColor;
    public boolean RepeatItemClickable;
    public String RepeatItemSelectedColor;
    /**
     * An int limit that defaults to 0 when unset.
     */
    public int RepeatMaxItems;
    
    public String AlertType;
    public String AlertPosition;
    public int AlertDuration;
    public boolean AlertDismissible;
    public boolean AlertShowIcon;
    
    public String ChartType;
    public String ChartTimeRange;
    public String ChartStartTime;
    public String ChartEndTime;
    public String ChartLineColor;
    public boolean ChartShowLegend;
    public String ChartLegendPosition;
    public String ChartLegendAlignment;
    /**
     * The X and Y axis options are booleans, while the Y scale bounds below are held as text.
     */
    public boolean ChartXAxisCount;
    public boolean ChartXAxisDate;
    public String ChartXTimeGranularity;
    public boolean ChartYAxisNumber;
    public boolean ChartYAutoScale;
    public String ChartYScaleMin;
    public String ChartYScaleMax;
    
    /**
     * Child elements of this one; RTPage.collectFields recurses into this list only when it is
     * neither null nor empty.
     */
    public List<RTField> SubFields;
}
