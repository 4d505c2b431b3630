/*
 * Checked exception carrying a message and an optional AttributeList; getMessage returns the bare
 * message, while toString adds a prefix.
 */
package com.calvilin.radserver3;

public class AccessRejectException extends java.lang.Exception {
  private String message;
  private AttributeList attributeList;

  public AccessRejectException(String message){
    this.message = message;
  }

  public String toString(){
    return "AccessRejectException: " + message;
  }

  public final void setAttributes(Attribute[] attributes){
    this.attributeList = new AttributeList(attributes);
  }

  public final void setAttributes(AttributeList attributeList){
    this.attributeList = attributeList;
  }

  /**
   * Null until one of the setAttributes overloads runs; a later call replaces the earlier list.
   */
  public final AttributeList getAttributeList(){
    return attributeList;
  }

  public final String getMessage(){
    return message;
  }
}
