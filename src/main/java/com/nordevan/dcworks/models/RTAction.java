package com.nordevan.dcworks.models;

import com.nordevan.dcworks.models.api.ApiMapValue;

import java.util.List;

/**
 * Describes one action in an app's logic. Type is a string and ActionType is an int. The fields of
 * every action kind sit side by side in this one class, grouped under the existing section
 * comments. Any field an instance does not set keeps its Java default: null for strings and lists,
 * false for flags and 0 for numbers.
 */
public class RTAction {
    public String Id;
    public String Type;
    /**
     * ParentId and GroupIndex form the same pair of names that ConditionalColumn uses.
     */
    public String ParentId;

    //Alert
    public String AlertMessage;
    public String AlertType;
    public String AlertMessageSource;
    public String AlertMessageVariable;
    public String AlertMessageVariableProp;
    public String AlertMessageField;
    /**
     * An int, so it starts at 0 when not set.
     */
    public int AlertDuration;

    //Clear
    public List<String> ClearFields;

    //Font Color Or Background Color
    public String ColorValue;

    public List<RTFieldFilter> AdditionalFilters;
    /**
     * Each source flag is its own boolean, and the class itself does not make them exclusive.
     */
    public boolean FromRecord;
    public boolean FromField;
    public boolean FromVariable;
    public boolean FromSubList;
    public boolean FromEnvironment;
    public String EnvironmentVariable;
    public String Variable;
    public String VariableProperty;
    public boolean SpecificProperty;
    public boolean Sort;
    public String SortColumn;
    public String SortType;
    public boolean Filter;
    public String FilterColumn;
    public String FilterOperator;
    public String FilterValue;
    public String IfOperator;
    public String ComparisonValue;
    /**
     * The comparison side repeats the source pattern: CompareFromEnvironment, CompareFromVariable
     * and CompareFromField, each with the name it uses.
     */
    public String ComparisonVariable;
    public boolean CompareFromEnvironment;
    public String ComparisonEnvironmentVariable;
    public boolean CompareFromVariable;
    public String ComparisonVariableProperty;
    public String ComparisonField;
    public boolean CompareFromField;

    //Field
    public String Field;

    //If
    public String IfType;

    //Increment Or Decrement
    public boolean Increment;
    public boolean Decrement;
    /**
     * AddDateValue is an int amount, while DateValue is kept as a string.
     */
    public int AddDateValue;
    public String DateValue;

    //Label
    public String LabelId;
    /**
     * Same element type as PdfMappings and PdfFileName further down.
     */
    public List<LabelMapValue> LabelMappings;

    //Api
    public String ApiId;
    /**
     * The API record props reuse the twelve names found in ParseTextMapping.
     */
    public String ApiFieldInput;
    public String ApiRecordProp1;
    public String ApiRecordProp2;
    public String ApiRecordProp3;
    public String ApiRecordProp4;
    public String ApiRecordProp5;
    public String ApiRecordProp6;
    public String ApiRecordProp11;
    public String ApiRecordProp22;
    public String ApiRecordProp33;
    public String ApiRecordProp44;
    public String ApiRecordProp55;
    public String ApiRecordProp66;
    public String ApiFieldOutput;
    public String ApiFieldGen;
    public List<ApiMapValue> ApiMappings;
    public boolean ShowApiError;

    //Output
    public String OutputField;
    public String OutputVariable;
    public String OutputVariableProperty;
    /**
     * The output side has only props 1 to 6, with no 11 to 66 counterparts.
     */
    public String OutputApiRecordProp1;
    public String OutputApiRecordProp2;
    public String OutputApiRecordProp3;
    public String OutputApiRecordProp4;
    public String OutputApiRecordProp5;
    public String OutputApiRecordProp6;
    public boolean OutputToVariable;
    public boolean OutputToField;

    //Arithmetic Or Date
    public boolean Arithmetic;
    public boolean DateType;
    public String MathValue;
    public String MathType;
    public String MathActionType;

    //Table & Fields
    public String Table;
    public String TableName;
    public String TableType;
    public boolean FromTable;
    public String FromTableVariable;
    public String FromTableApiField;
    public String FromTableApiFieldId;
    public boolean AddToGrid;
    public boolean SelectRow;
    public boolean SelectFields;
    public List<String> FieldsToUpdate;
    /**
     * An int that starts at 0. FirstRecord and LastRecord are separate flags next to it.
     */
    public int TableRowToSelect;
    public boolean FirstRecord;
    public boolean LastRecord;

    //Resync
    public boolean ResyncTable;
    public boolean ReportSyncProgress;

    //Arithmetic
    public String DateFormat;
    public String DateFilter;
    public String CustomDateFormat;
    /**
     * StartIndex and EndIndex are ints that start at 0. EndOfText and SetFromIndex are separate
     * flags.
     */
    public boolean SetFromIndex;
    public boolean EndOfText;
    public int StartIndex;
    public int EndIndex;
    public String TextValue;
    public List<StringCombineValue> TextCombineStrings;
    public String PadPosition;

    /**
     * A numeric kind that sits alongside the string Type field.
     */
    public int ActionType;
    public String Page;

    public String CallId;

    public boolean RunFromBrowser;
    public List<String> SetColorTypes;
    public String CustomJS;

    public String ElseType;
    public String CustomParseDelimeter;

    public String PrinterId;
    public String PdfTemplateId;
    public List<LabelMapValue> PdfMappings;
    public LabelMapValue PdfFileName;

    /**
     * Read together with the ParseTextMapping list below it.
     */
    public int ParseMode;
    public List<ParseTextMapping> ParseMappings;
    public List<String> ValidateColumns;

    //Popup
    public String PopupTitle;
    public String PopupMessage;
    public String PopupButton;

    //Index
    public int GroupIndex;
}
