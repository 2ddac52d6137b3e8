/*
 * Plain record of the database name, database key and suite name carried by an enrollment barcode.
 */
package com.nordevan.dcworks.models;

public class EnrollmentBarcode {
    public String DBName;
    public String DBKey;
    public String SuiteName;
}
