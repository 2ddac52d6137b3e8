/*
 * Plain data holder for a registered device: its model and maker, assigned suite and license,
 * display name, status, and five underscore-prefixed metadata fields. Every field is public, so
 * the getter and setter pairs are a second route to the same state. DisplayName has no pair and
 * can only be reached through the field.
 */
package com.nordevan.dcworks.models;

public class Device {
    public String id;
    public String Model;
    public String Manufacturer;
    public String AssignedSuite;
    public License AssignedLicense;
    public boolean SuiteUpdated;
    public String DisplayName;
    public String Status;
    public String _rid;
    public String _self;
    public String _etag;
    public String _attachments;
    public int _ts;

    public String getId() {
        return id;
    }

    /**
     * The parameter shadows the field, so this. is needed here. Setters whose field name starts
     * with a capital letter, such as setModel, assign without it because the names differ in case.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        Manufacturer = manufacturer;
    }

    public String getAssignedSuite() {
        return AssignedSuite;
    }

    public void setAssignedSuite(String assignedSuite) {
        AssignedSuite = assignedSuite;
    }

    public License getAssignedLicense() {
        return AssignedLicense;
    }

    public void setAssignedLicense(License assignedLicense) {
        AssignedLicense = assignedLicense;
    }

    /**
     * The boolean getter uses the is prefix, so it is isSuiteUpdated rather than getSuiteUpdated.
     */
    public boolean isSuiteUpdated() {
        return SuiteUpdated;
    }

    public void setSuiteUpdated(boolean suiteUpdated) {
        SuiteUpdated = suiteUpdated;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    /**
     * Accessor names keep the field's leading underscore, which gives get_rid and set_rid rather
     * than getRid.
     */
    public String get_rid() {
        return _rid;
    }

    public void set_rid(String _rid) {
        this._rid = _rid;
    }

    public String get_self() {
        return _self;
    }

    public void set_self(String _self) {
        this._self = _self;
    }

    public String get_etag() {
        return _etag;
    }

    public void set_etag(String _etag) {
        this._etag = _etag;
    }

    public String get_attachments() {
        return _attachments;
    }

    public void set_attachments(String _attachments) {
        this._attachments = _attachments;
    }

    public int get_ts() {
        return _ts;
    }

    public void set_ts(int _ts) {
        this._ts = _ts;
    }
}
