/*
 * A single round trip through deserializeUpdateRequest and serializeUpdateRequestObject, checking
 * the numbers of the record both when read and when written back.
 */
package com.nordevan.dcworks.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordevan.dcworks.models.UpdateRecordFieldsRequest;

import org.junit.Test;

/** UpdateFields: a queued request keeps whole numbers whole when read back for sync. */
public class UpdateRequestNumbersTest {

    @Test
    public void queuedUpdateKeepsWholeNumbers() {
        // 12345678901 is larger than an int can hold, so it has to survive as a long. The nested
        // {"n":3} checks numbers inside arrays.
        UpdateRecordFieldsRequest req = Helper.deserializeUpdateRequest(
                "{\"Record\":{\"RowKey\":5,\"Qty\":12345678901,\"Price\":2.5,\"Lines\":[{\"n\":3}]},\"FieldsToUpdate\":[\"Qty\"]}");
        assertEquals("5", req.Record.get("RowKey").toString());
        String json = Helper.serializeUpdateRequestObject(req);
        // Rejecting any ".0" catches a whole number turned into a double, such as 5 becoming 5.0,
        // while 2.5 must stay a fraction.
        assertTrue(json, json.contains("\"RowKey\":5") && json.contains("\"Qty\":12345678901")
                && json.contains("{\"n\":3}") && json.contains("\"Price\":2.5") && !json.contains(".0"));
    }
}
