/*
 * Wraps a list of License records with a _rid string; the getter and setter pairs read and write
 * the same public fields callers can also use directly.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class RTLicenseList {
    public String get_rid() {
        return _rid;
    }

    public void set_rid(String rid) {
        this._rid = rid;
    }


    public List<License> getDocuments() {
        return Documents;
    }

    public void setDocuments(List<License> documents) {
        this.Documents = documents;
    }

    public String _rid;
    public List<License> Documents;
}
