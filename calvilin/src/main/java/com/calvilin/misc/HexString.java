/*
 * Gathers hex text from a string, a string array or a file and reduces it to an even-length run of
 * upper-case hex digits. It then either decodes the digits into bytes or formats them as a Java
 * byte-array initializer. Every constructor ends in normalizeHex, so toArray and toJava can read
 * digits two at a time without further checks.
 */
package com.calvilin.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Parse one or more lines of text and convert the contents
 * to a Java byte array.
 */
public class HexString
{
    /**
     * After construction, holds only upper-case hex digits, in an even count.
     */
    private String hex;

    public HexString(String hexString)
      throws IllegalArgumentException
    {
      this.hex = hexString;
      normalizeHex();
    }

    public HexString(String [] hexLines)
      throws IllegalArgumentException
    {
        // Pieces are joined with no separator, so a byte may be split across pieces, e.g. "A" and
        // "B" give AB.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hexLines.length; i++)
          sb.append(hexLines[i]);

        hex = sb.toString();
        normalizeHex();
    }

    public HexString(File hexFile)
      throws IllegalArgumentException, IOException
    {
        BufferedReader br = new BufferedReader(new FileReader(hexFile));

        String line = null;
        StringBuffer sb = new StringBuffer();

        // readLine drops the line breaks, so digits join across lines.
        try
        {
          while ( (line = br.readLine()) != null )
            sb.append(line);
        }
        finally
        {
          br.close();
        }

        hex = sb.toString();
        normalizeHex();
    }

    public final byte[] toArray()
    {
      ArrayList bytes = new ArrayList();

      int len = hex.length();
      for (int i = 0; i < len;)
      {
        String hexBit = hex.substring(i, i + 2);
        // Each pair is read in base 16 and then narrowed, so "FF" gives 255 and then the byte -1.
        int b = Integer.parseInt(hexBit, 16);
        bytes.add(new Byte( (byte) b));
        i += 2;
      }

      // The boxed list is copied into a primitive array whose length is half the digit count.
      Byte [] bytesB = (Byte []) bytes.toArray(new Byte[0]);

      byte [] bytesb = new byte[bytesB.length];

      for (int i = 0, max = bytesb.length; i < max; i++)
      {
        bytesb[i] = bytesB[i].byteValue();
      }

      return bytesb;
    }

    public final String toJava()
      throws IllegalArgumentException
    {
      StringBuffer sb = new StringBuffer(" = {\n\t");
      // count starts at the character index of the fifth byte and advances by ten characters, so a
      // line break follows every fifth byte.
      int count = 8;
      int len = hex.length();
      for (int i = 0; i < len;)
      {
        String hexBit = hex.substring(i, i + 2);
        sb.append("(byte)0x").append(hexBit).append(',');
        if (i == count)
        {
          count += 10;
          sb.append("\n\t");
        }

        i += 2;
      }

      // Drops the comma after the final element when nothing follows it.
      if (sb.charAt(sb.length()-1) == ',')
        sb.setLength(sb.length() - 1);

      sb.append("\n};\n");

      return sb.toString();
    }

    public static void main(String [] argv)
    {
      // All arguments are combined in as much as they may be separated
      // by spaces or lines.  Characters that are not hex digits are dropped.
      try
      {
        // All arguments are joined into one hex string.
        HexString hs = new HexString(argv);
        System.out.println(StringUtil.toHexString(hs.toArray()));
        System.out.println(hs.toJava());
      }
      catch (IllegalArgumentException e)
      {
        // Input errors such as an odd digit count print only their message; other failures also
        // print a stack trace and exit with status 1.
        System.err.println(e.getMessage());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.exit(1);
      }
    }

    private final void normalizeHex()
      throws IllegalArgumentException
    {
      // Uppercasing first lets "0x" match the "0X" removal and keeps a-f from being filtered out.
      hex = hex.toUpperCase();
      // The marker is handled before the filter, which would drop only the X and leave its 0 as a
      // digit.
      hex = StringUtil.replace(hex, "0X", "");
      // Everything else, such as spaces, commas or stray letters, is discarded without notice.
      hex = hex.replaceAll("[^ABCDEF1234567890]", "");

      // Is it still even?
      if (hex.length() % 2 != 0)
        throw new IllegalArgumentException(
          "An odd number of hex digits were found - " + hex.length());
    }
}
