/*
 * Fills the places that pairs of marker lines mark in a source file. A patch file holds one block
 * per place, each led by a marker line: the n-th block goes between the n-th pair of markers in the
 * source, replacing what was there. Patching with no patch file empties every place again, so a
 * patch followed by an unpatch leaves the source as it was.
 */
package com.calvilin.misc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class CodePatcher
{
    /**
     * Writes the blocks of patchFile into sourceFile, or with a null patchFile removes earlier
     * patches. Returns false, leaving sourceFile untouched, when a marker has no partner or the
     * patch file has not one block for each pair of markers.
     */
    public boolean patch(String sourceFile, String patchFile)
      throws IOException
    {
      String text = CodeExtractor.read(sourceFile);
      int[] markers = CodeExtractor.markers(text);
      if (markers.length % 4 != 0)
        return false;

      String[] blocks = new String[markers.length / 4];
      if (patchFile == null) {
        Arrays.fill(blocks, "");
      }
      else {
        String patch = CodeExtractor.read(patchFile);
        int[] leads = CodeExtractor.markers(patch);
        if (leads.length / 2 != blocks.length)
          return false;
        for (int i = 0; i < blocks.length; i++) {
          int end = 2 * i + 2 < leads.length ? leads[2 * i + 2] : patch.length();
          blocks[i] = patch.substring(leads[2 * i + 1], end);
          // The closing marker must stay on a line of its own.
          if (blocks[i].length() > 0 && !blocks[i].endsWith("\n"))
            blocks[i] += "\n";
        }
      }

      StringBuilder out = new StringBuilder();
      int pos = 0;
      for (int i = 0; i < blocks.length; i++) {
        out.append(text, pos, markers[4 * i + 1]).append(blocks[i]);
        pos = markers[4 * i + 2];
      }
      out.append(text, pos, text.length());
      Files.write(Paths.get(sourceFile), out.toString().getBytes(StandardCharsets.ISO_8859_1));
      return true;
    }
}
