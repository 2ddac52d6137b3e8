/*
 * A record as a map from names to values, plus the names of the fields to update.
 */
package com.nordevan.dcworks.models;

import java.util.HashMap;
import java.util.List;

public class UpdateRecordFieldsRequest{

    public HashMap<String, Object> Record;
    public List<String> FieldsToUpdate;

   
}
