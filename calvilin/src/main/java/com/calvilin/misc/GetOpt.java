/*
 * Parses a command-line argument array against a whitespace-separated option pattern into a
 * Properties table. Single-letter options are keyed as "-x" with their value or an empty string,
 * and every argument not starting with a dash is keyed by its position "0", "1" and so on. The
 * constructor stacks the arguments so that popping yields them in order. setPattern fills
 * argumentFlags, and it must run before the first getOpt or getFlatCount, because those calls
 * parse and cache the result in options. remove renumbers positional keys, and readResponseFiles
 * replaces each "@name" entry with the arguments read from that file, merging them into the same
 * table.
 */
package com.calvilin.misc;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

/**
  * Perform getopt operations on argument list.
  * Remaining args after all (-) args parsed stored as {0..N} in
  *    the flatFile list for easier access
  *
  *  Usage pattern:
  *  Specifies what dash-options need and argument.
  *  Each token is an option letter followed by 'y' if the option
  *  takes an argument, or any other letter (e.g. 'n') if it does not.
  *
  *  <dl>
  *    <dt>Options with arguments</dt>
  *    <dd>String that is stored as a property for that option</dd>
  *    <dt>Options without arguments</dt>
  *    <dd>An empty string stored as property for that option</dd>
  *    <dt>Options that are not part of GetOpt's pattern</dt>
  *    <dd>IllegalArgumentException</dd>
  *    <dt>Arguments that don't start with a '-' and do not
  *        have a preceeding option</dt>
  *    <dd>Stored as a flat-file to be retrieved separately</dd>
  *    <dt>Response files</dt>
  *    <dd>Any flat file that starts with an '@' is treated as a response
  *        file which is then loaded.  The response file contains a set of
  *        options and then adds those options to the options available.
  *        The response file may contain both options and flat file names.
  *    </dd>
  *
  *  </dl>
  */
public class GetOpt
{
    public static final String Version = "1.03";

    /**
     * Parsed result, null until the first getOpt or getFlatCount; getOpt hands out this same
     * object, so later removals and response-file merges show up in tables callers already hold.
     */
    private Properties options;

    /**
     * Arguments not yet parsed, with the first argument on top; parsing empties it and
     * loadResponseFile refills it.
     */
    private Stack pendingArgs;

    /**
     * Last argument popped, or null once the stack has run dry.
     */
    private String currentArg;

    /**
     * Maps an option letter without its dash to Boolean true when the option takes a value; it
     * survives loadArgs, so response files are parsed with the same pattern.
     */
    private HashMap argumentFlags;

    /**
     * Next positional key to assign; it persists across parses so positions from a response file
     * continue after the existing ones, and remove resets it to the number of positional entries
     * left.
     */
    private int flatCount;

    private String pattern;

    public GetOpt(String [] args)
    {
      loadArgs(args);
    }

    public GetOpt(String [] args, String pattern)
    {
      loadArgs(args);
      setPattern(pattern);
    }

    private final void loadArgs(String [] args)
    {
      pendingArgs = new Stack();

      int argCount = args.length;

      // Argument order is reversed to assist with pop/push access
      for (int i = argCount; i > 0; i--)
      {
        // Pushing from last to first leaves args[0] on top, e.g. {"-h","a"} pops as "-h" and then
        // "a".
        pendingArgs.push(args[i-1]);
      }

      currentArg = null;

      // Created only once, so reloading arguments keeps the flags already set by setPattern.
      if (argumentFlags == null)
        argumentFlags = new HashMap();

    }

    /**
     * Parses on the first call; later calls parse whatever is still pending and merge it in, which
     * is nothing unless arguments were reloaded, so the same cached table comes back.
     */
    public final Properties getOpt()
      throws IllegalArgumentException
    {
      // Cache the last result for repeated use
      if (options == null)
        options = parseOptions();
      else // merge additional answers
      {
        Properties newer = parseOptions();
        options.putAll(newer);
      }

      return options;
    }

    /**
     * Triggers the parse if it has not happened, so the count covers all positional arguments.
     */
    public final int getFlatCount()
      throws IllegalArgumentException
    {
      // Cache the last result for repeated use
      if (options == null)
        options = parseOptions();

      return flatCount;
    }

    public final void setPattern(String pattern)
    {
      this.pattern = pattern;

      // Tokens are split on whitespace; the pattern "hn Fy" yields h without a value and F with
      // one.
      StringTokenizer st = new StringTokenizer(pattern);

      while (st.hasMoreTokens())
      {
        String token = st.nextToken();

        // One-character tokens carry no flag and are ignored.
        if (token.length() < 2)
          continue;

        // Only the first two characters count: the first is the option letter, and the flag is
        // true only when the second is 'y'.
        argumentFlags.put(
          token.substring(0, 1), token.substring(1, 2).equals("y"));
      }
    }

    public final String getPattern()
    {
      return pattern;
    }

    /**
     * Consumes the pending stack until it is empty and returns a fresh table; throws on an unknown
     * letter or when a value-taking option is the last argument.
     */
    private final Properties parseOptions()
      throws IllegalArgumentException
    {
      Properties p = new Properties();

      while (hasArgs())
      {
        // Handle interspersed argument specifications i.e.
        // arg opt arg opt arg
        popArg();

        // Do I start with a dash? No, then one-after-another flat files are accepted
        if (!currentArg().startsWith("-"))
        {
          // Positional arguments keep their order around interleaved options, e.g. "a -h b" gives
          // 0=a and 1=b.
          p.setProperty(Integer.toString(flatCount++), currentArg());
          continue;
        }

        String arg = currentArg();
        int argLength = arg.length();

        // A lone dash is looked up as an option by itself
        if (argLength < 2)
        {
          // A lone "-" is looked up under the key "-" itself and is stored without a second dash
          // added.
          if (argumentFlags.get(arg) == null)
          {
            throw new IllegalArgumentException(
              "Option -" + arg + " is unknown");
          }

          p.setProperty(arg, "");
        }

        // Skip the leading dash
        for (int i = 1; i < argLength; i++)
        {
          // Each letter after the dash is its own option, so "-hn" sets both -h and -n.
          String oneArg = arg.substring(i, i + 1);

          // Do I have an option for this single character option?
          Boolean optionFlag = (Boolean) argumentFlags.get(oneArg);
          if (optionFlag == null)
          {
            throw new IllegalArgumentException(
              "Option -" + oneArg + " is unknown");
          }

          // If I have no value, set myself to an empty value and continue to next one-argument.
          if (!optionFlag.booleanValue())
          {
            p.setProperty("-" + oneArg, "");
            continue;
          }

          // Load the value for this option
          if (!hasArgs())
          {
            // Oops, no more args
            throw new IllegalArgumentException(
              "Missing argument for option  -" + oneArg);
          }

          // The value is the next whole argument, whatever it looks like, so "-Fh name" gives
          // -F=name and then sets -h.
          p.setProperty("-" + oneArg, popArg());
        }

      }

      return p;
    }

    /**
     * Remove this key from the properties for this object.
     * The table of flat-entries will be adjusted to ensure
     * proper sequencing.
     *
     * @param key The option key or flat-file number to remove
     */
    public final void remove(String key)
    {
      // Quick exit if no property exists
      if (options.getProperty(key) == null)
        return;

      // Straight-forward option
      options.remove(key);

      // Done if this is not a flat file
      if (key.charAt(0) == '-')
        return;

      // A flat file has been removed, adjust the remaining
      // flat file entries accordingly
      int flat = 0;
      try
      {
        // Only positional keys reach here; a key that is neither a dash key nor a number is
        // reported but stays removed.
        flat = Integer.parseInt(key);
      }
      catch (NumberFormatException e)
      {
        System.err.println(
          "Unexpected key '" + key + "' is neither a dash key nor flat");

        return;
      }

      // Count the remaining number of flat files
      int count = 0;
      // Counts keys without a leading dash, which are the positional entries left after the
      // removal.
      for (Iterator i = options.keySet().iterator(); i.hasNext(); )
      {
        String check = (String) i.next();
        if (check.charAt(0) != '-')
          count++;
      }

      flatCount = count;

      // No flat files remain
      if (count == 0)
        return;

      // Adjust the remaining entries
      for (int i = 0, max = count - flat; i < max; i++)
      {
        // Shifts every later entry down by one: with keys 0..4 and "1" removed, count is 4 and max
        // is 3, moving 2 to 1, 3 to 2 and 4 to 3, which leaves 0..3 contiguous.
        String next = Integer.toString(flat + 1);
        String now = Integer.toString(flat++);
        String saveFlat = options.getProperty(next);
        options.remove(next);
        options.setProperty(now, saveFlat);
      }
    }

    /**
     * Read the contents of all response files and process the
     * options and flat files they contain.  All response file
     * specifications are removed upon completion of this operation.
     */
    public final void readResponseFiles()
      throws IllegalArgumentException
    {
      // p is the cached options table itself, so the removals and merges below are seen through
      // it.
      Properties p = getOpt();
      int max = getFlatCount();

      // Iterate over all flat files, checking for response files
      for (int i = 0; i < max; i++)
      {
        String key = Integer.toString(i);
        String flatValue = p.getProperty(key);

        if (!flatValue.startsWith("@"))
          continue;

        // I have an @-file, remove this from the list
        String fileName = flatValue.substring(1);

        // Removing shifts later entries down into this index, so i and max step back to check the
        // entry that moved here.
        remove(key);
        i--;
        max--;

        // Entries added from the file get keys starting at flatCount, which is at least max here,
        // so they lie beyond this loop and an "@" entry inside a response file is not expanded by
        // this pass.
        loadResponseFile(fileName, getPattern());
      }
    }

    /**
     * Utility routine for GetOpt.  Processing of UNIX-style argument lists
     * is different than that found on Windows.  UNIX allows short option/value
     * pairs to be concatenated without a space between them while windows
     * requires a space.  This routine splits short options/value pairs into
     * separate entries in a list of arguments.
     * @param args UNIX-style argument list
     * @return Argument list with short option/value pairs split into 2 entries
     * in preparation for strict processing by GetOpt.
     */
    public static String [] separateArgs( String [] args )
    {
      ArrayList a = new ArrayList();

      for ( int i = 0; i < args.length; i++ )
      {
        String arg = args[ i ];
        // Any dash argument longer than two characters is split after its second character,
        // whatever the pattern says, e.g. "-FCronDaemon" becomes "-F" and "CronDaemon".
        if ( arg.startsWith( "-" ) && arg.length() > 2 )
        {
          // Split the short option/value pair into a list entry
          a.add( arg.substring( 0, 2 ) );
          // Trimming lets a response-file line such as "-F name" split into "-F" and "name".
          a.add( arg.substring( 2 ).trim() );
        }
        else
        {
          a.add( arg );
        }
      }

      return ( String [] ) a.toArray( new String [ 0 ] );
    }


    /**
     * Load options and flat files from a response file
     *
     * @param fileName Name of the response file
     * @param responseOptions Option pattern (not used)
     *
     * @exception IllegalArgumentException I/O or contents of response
     * file violate command-line options.
     */
    private final void loadResponseFile(String fileName, String responseOptions)
      throws IllegalArgumentException
    {
      LineNumberReader lnr = null;

      try
      {
         // A file that cannot be opened is reported as an IllegalArgumentException, the same type
         // that bad options raise.
         lnr = new LineNumberReader(new FileReader(fileName));
      }
      catch (IOException e)
      {
        throw new IllegalArgumentException(
          "GetOpt: Error while reading " + fileName
          + ": " + e.getMessage());
      }

      // The collected lines are split by separateArgs, replace the pending stack and are parsed
      // into options; options must already exist, which readResponseFiles ensures by calling
      // getOpt first.
      ArrayList lines = new ArrayList();
      String line = null;

      try
      {
        // Each non-blank, non-comment line becomes one argument, with any inner spaces kept.
        while ((line = lnr.readLine()) != null)
        {
          // strip off leading/trailing whitespace
          line = line.trim();

          // Skip blank lines
          if (line.length() == 0)
            continue;

          // Ignore comment lines
          if (line.charAt(0) == '#' || line.charAt(0) == ';')
            continue;

          lines.add(line);
        }
      }
      catch (IOException e)
      {
        throw new IllegalArgumentException(
          "GetOpt: Error while reading " + fileName
          + ", Line " + lnr.getLineNumber()
          + ": " + e.getMessage());
      }

      try
      {
        // A close failure is ignored because all lines are already in hand.
        lnr.close();
      }
      catch (IOException e)
      {
       // Ignore close error
      }

      // Now digest the arguments from the response file

      String [] sLines = (String []) lines.toArray(new String[lines.size()]);

      // Free up the string entries for JVM free processing
      lines = null;

      // Parse the args, separate all short args
      sLines = separateArgs(sLines);

      // Load these arguments as the pending list
      this.loadArgs( sLines );

      // Reparse which will include the response file options
      options.putAll(parseOptions());
    }


    /**
     * Returns the next argument and makes it current, or returns null and clears current when none
     * remain; parseOptions checks hasArgs first, so it never receives null here.
     */
    private final String popArg()
    {
      if (!hasArgs())
      {
        currentArg = null;
        return null;
      }

      currentArg = (String) pendingArgs.pop();
      return currentArg;
    }

    /**
     * Puts an argument back on top so the next pop returns it again, and makes it current.
     */
    private final String pushArg(String arg)
    {
      pendingArgs.push(arg);
      return (currentArg = arg);
    }

    private final boolean hasArgs()
    {
      return !pendingArgs.isEmpty();
    }

    private final String currentArg()
    {
      return currentArg;
    }

    private final void dumpProperties(String label, Properties p)
    {
      System.out.println("\n---------\n" + label + ": properties:");
      p.list(System.out);
      System.out.println("----End of Properties---");
    }


    public static void main(String [] argv)
    {
      String [] args = {
        "-h", "Zero", "One", "Two", "Three", "-FCronDaemon", "@getopt.txt",
        "@getopt1.txt"};

      try
      {
        args = separateArgs(args);
        // With pattern "hn Fy", the split list parses to -h empty, -F=CronDaemon, and positions
        // 0..5 as Zero, One, Two, Three, @getopt.txt and @getopt1.txt.
        GetOpt g = new GetOpt(args, "hn Fy");

        Properties p;

        p = g.getOpt();
        System.out.println("All options");
        p.list(System.out);


        String remove = "3";
        System.out.println("Removing key " + remove);
        // Removing "3" drops Three and shifts the two @ entries to 3 and 4; p shows this because
        // it is the cached table.
        g.remove("3");
        System.out.println("Removed option");
        p.list(System.out);

        System.out.println("Reading response files");
        // Opens both response files by relative path, throwing IllegalArgumentException if either
        // cannot be read.
        g.readResponseFiles();
        p = g.getOpt();

        System.out.println("All options");
        p.list(System.out);

        System.out.println("Flat count = " + g.getFlatCount());

        for (int i = 0; i < g.getFlatCount(); i++)
        {
          System.out.println("Flat file " + p.getProperty(Integer.toString(i)));
        }

      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      System.exit(0);

      if (argv.length < 1)
      {
        System.err.println("Usage GetOpt <pattern> [args]");
        System.exit(1);
      }

      String pattern = argv[0];

      String [] args1 = new String[argv.length - 1];

      System.arraycopy(argv, 1, args1, 0, args1.length);
      try
      {
        GetOpt g = new GetOpt(args1);
        g.setPattern(pattern);

        g.getOpt().list(System.out);

      }
      catch (Exception e)
      {
        System.out.println(new StackTrace().getStackTrace(e));
      }

    }
}
