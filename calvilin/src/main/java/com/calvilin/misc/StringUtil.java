/*
 * Small string helpers shared by the command-line tools.
 */
package com.calvilin.misc;

public class StringUtil
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Replaces every occurrence of from with to; an empty from leaves the text as it is.
     */
    public static String replace(String text, String from, String to)
    {
      if (text == null || from == null || from.length() == 0)
        return text;
      StringBuffer sb = new StringBuffer();
      int start = 0;
      int i;
      while ((i = text.indexOf(from, start)) >= 0)
      {
        sb.append(text, start, i).append(to);
        start = i + from.length();
      }
      sb.append(text.substring(start));
      return sb.toString();
    }

    /**
     * Two upper-case hex digits per byte, with no separators.
     */
    public static String toHexString(byte[] data)
    {
      if (data == null)
        return "";
      char[] out = new char[data.length * 2];
      for (int i = 0; i < data.length; i++)
      {
        out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
        out[2 * i + 1] = HEX[data[i] & 0x0f];
      }
      return new String(out);
    }
}
