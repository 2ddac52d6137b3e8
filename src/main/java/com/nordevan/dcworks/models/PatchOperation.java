/*
 * Groups Operation entries into the body of one patch request.
 */
package com.nordevan.dcworks.models;

public class PatchOperation {
    public Operation[] operations;

    public void setOperations(Operation[] operations) {
        this.operations = operations;
    }
}
