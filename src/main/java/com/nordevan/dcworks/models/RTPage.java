/*
 * Describes one page: layout and background settings, page variables, load and scan actions, timed
 * workflows and the top-level fields. Fields form a tree through RTField.SubFields, and
 * getAllFields flattens that tree so callers can reach every field at any depth.
 */
package com.nordevan.dcworks.models;

import java.util.ArrayList;
import java.util.List;

public class RTPage {

    public String Id;
    public boolean HomePage;
    public int Index;
    public String Layout;
    
    public String Name;
    
    public boolean GapSpacing;
    public String ColumnAlignment;
    public String RowAlignment;
    public int RowGap;
    public int ColumnGap;
    
    public String BackgroundStyle;
    public String BackgroundColor;
    
    public String BackgroundImageSource;    
    public boolean CenterBackgroundImage;
    public boolean StretchBackgroundImage;
    
    public boolean RepeatImageVertically;
    public boolean RepeatImageHorizontally;
    
    public boolean TopBackgroundSame;
    public String TopBackgroundColor;
    
    public boolean BottomBackgroundSame;
    public String BottomBackgroundColor;
    
    public String GradientBase;
    public String StartingColor;
    public String IntermediateColor;
    public String EndingColor;
    
    public String GradientStyle;
    public String GradientDirection;
    public String GradientShape;    
    public int GradientX;
    public int GradientY;
    
    public int DirectionDegrees;
    
    public List<RTVariable> PageVariables;
    public List<RTAction> PageLoadActions;
    public List<RTAction> ScanActions;
    
    public List<RTField> Fields;
    
    public List<RTTimedWorkflow> TimedWorkflows;
     
    /**
     * Builds a new list on each call, in depth-first pre-order, so each field comes just before
     * its own sub-fields. For Fields = [A with SubFields [B, C], D] the result is [A, B, C, D]. A
     * null Fields gives an empty list, not null. The list holds the same RTField objects, so
     * changes made through it affect the page.
     */
    public List<RTField> getAllFields(){
        ArrayList<RTField> allFields = new ArrayList<RTField>();
        collectFields(Fields, allFields);
        return allFields;
        
    }
    // Adds each field and, recursively, its sub-fields to the target list
    private static void collectFields(List<RTField> fields, List<RTField> addHere){
        if (fields == null){
            return;
        }
        for(RTField field:fields){
            // Adding the parent before recursing is what puts each parent ahead of its children.
            addHere.add(field);
            if (field.SubFields!=null && !field.SubFields.isEmpty()){
                collectFields(field.SubFields, addHere);
            }
        }
    }
}
