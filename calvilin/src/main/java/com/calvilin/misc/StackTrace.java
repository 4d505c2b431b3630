/*
 * Renders a stack trace as text, for printing where only a String is wanted.
 */
package com.calvilin.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTrace
{
    /**
     * The stack of the calling thread.
     */
    public String getStackTrace()
    {
      return getStackTrace(new Throwable("Stack trace"));
    }

    public String getStackTrace(Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      pw.flush();
      return sw.toString();
    }
}
