/*
 * Checked exception whose toString and getMessage both return the stored message with an
 * "AccessDropException: " prefix.
 */
package com.calvilin.radserver3;

public final class AccessDropException extends java.lang.Exception {
  private String message;

  public AccessDropException(String message){
    this.message = message;
  }

  public final String toString(){
    return "AccessDropException: " + message;
  }

  public final String getMessage(){
    return toString();
  }
}
