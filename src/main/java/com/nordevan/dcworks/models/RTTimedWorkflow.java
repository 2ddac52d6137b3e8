/*
 * A named list of actions with a Seconds count and a Manual flag.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class RTTimedWorkflow {
    public String Id;

    public int Seconds;
    public boolean Manual;
    public List<RTAction> Actions;
    public String Name;
}
