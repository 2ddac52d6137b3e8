/*
 * Empty model class that declares no fields or methods.
 */
package com.nordevan.dcworks.models.api;

public class ApiMapValue {
}
