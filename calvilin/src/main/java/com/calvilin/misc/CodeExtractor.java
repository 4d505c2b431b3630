/*
 * Finds the pieces of code that pairs of marker lines enclose in a source file. A marker line holds
 * only MARKER, with optional indentation; the first marker of a pair opens a piece, the second
 * closes it. CodePatcher uses the same pairs as the places that patches fill.
 */
package com.calvilin.misc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeExtractor
{
    /** The line that opens and closes each piece of code. */
    public static final String MARKER = "//()()()()()()()()()()()()()";

    private static final Pattern MARKER_LINE =
      Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(MARKER) + "[ \\t]*(\\r?\\n|$)");

    private String[] extractions = new String[0];

    /**
     * Reads fileName and keeps the text between each pair of marker lines, the marker lines
     * excluded; a last marker without a partner is ignored.
     */
    public void extract(String fileName)
      throws IOException
    {
      String text = read(fileName);
      int[] markers = markers(text);
      extractions = new String[markers.length / 4];
      for (int i = 0; i < extractions.length; i++)
        extractions[i] = text.substring(markers[4 * i + 1], markers[4 * i + 2]);
    }

    /** The pieces found by the last extract. */
    public String[] getExtractions()
    {
      return extractions;
    }

    /**
     * Start and end offsets of every marker line in text, two entries per marker; the end is
     * past the line's line break.
     */
    static int[] markers(String text)
    {
      ArrayList offsets = new ArrayList();
      Matcher m = MARKER_LINE.matcher(text);
      while (m.find()) {
        offsets.add(m.start());
        offsets.add(m.end());
      }
      int[] result = new int[offsets.size()];
      for (int i = 0; i < result.length; i++)
        result[i] = ((Integer) offsets.get(i)).intValue();
      return result;
    }

    /** The file's bytes, one char each, so that writing them back changes nothing. */
    static String read(String fileName)
      throws IOException
    {
      return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
    }
}
