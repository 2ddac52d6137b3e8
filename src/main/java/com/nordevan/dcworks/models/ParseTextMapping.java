/*
 * One mapping used when text is parsed; RTAction keeps a list of these in ParseMappings beside its
 * int ParseMode. Each mapping holds a key and data, an int Mode and Index, and the places a result
 * can go: API field input and record props, a field id, a record prop, or a variable when
 * OutputToVariable is set.
 */
package com.nordevan.dcworks.models;

public class ParseTextMapping {
    public String Key;
    public String Data;
    public int Mode;
    public int Index;
    public String ApiFieldInput;
    public String ApiRecordProp1;
    public String ApiRecordProp2;
    public String ApiRecordProp3;
    public String ApiRecordProp4;
    public String ApiRecordProp5;
    public String ApiRecordProp6;
    public String FieldId;
    /**
     * A second set of six props, numbered 11 to 66, sits beside ApiRecordProp1 to 6. RTAction
     * carries the same twelve names.
     */
    public String ApiRecordProp11;
    public String ApiRecordProp22;
    public String ApiRecordProp33;
    public String ApiRecordProp44;
    public String ApiRecordProp55;
    public String ApiRecordProp66;
    public String RecordProp;
    public String Unit;
    public boolean OutputToVariable;
    public String DataTitle;
    public String Record;
}
