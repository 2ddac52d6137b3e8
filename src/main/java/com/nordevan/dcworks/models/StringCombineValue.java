/*
 * Describes one value and a second Compare value, each drawn from a variable and its property, an
 * environment variable, a field, or literal text, as picked by the From flags. Nothing here stops
 * more than one flag in a group from being true.
 */
package com.nordevan.dcworks.models;

public class StringCombineValue {
    public boolean FromVariable;
   public String Variable; 
   public String VariableProperty;
   public boolean FromEnvironment;
   public String EnvironmentVariable;
   public boolean FromField;
   public String Field; 
   /**
    * The Compare fields mirror the first group one for one, with VariableProp1 to VariableProp6
    * matched by CompareVariableProp1 to CompareVariableProp6.
    */
   public boolean CompareFromVariable;
   public String CompareVariable; 
   public String CompareVariableProperty;
   public boolean CompareFromEnvironment;
   public String CompareEnvironmentVariable;
   public boolean CompareFromField;
   public String CompareField;
   public String TextValue;
   public String CompareTextValue;
   public String VariableProp1;
   public String VariableProp2;
   public String VariableProp3;
   public String VariableProp4;
   public String VariableProp5;
   public String VariableProp6;
   public String CompareVariableProp1;
   public String CompareVariableProp2;
   public String CompareVariableProp3;
   public String CompareVariableProp4;
   public String CompareVariableProp5;
   public String CompareVariableProp6;
   public String ApiFieldInput;
   public String ApiFieldOutput;
    
    
    
    
}
