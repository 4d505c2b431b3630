/*
 * Runs the HexString and GetOpt command-line tools and checks their printed output, their parsed
 * properties and how they refuse bad input.
 */
package com.calvilin.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiscToolsTest {

    /**
     * Swaps System.out or System.err for a buffer; the finally block restores the stream even if
     * the tool throws, so later tests still print normally.
     */
    private static String run(Runnable r, boolean err) {
        PrintStream saved = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (err) System.setErr(new PrintStream(buf, true)); else System.setOut(new PrintStream(buf, true));
        try { r.run(); } finally { if (err) System.setErr(saved); else System.setOut(saved); }
        return buf.toString();
    }

    @Test
    void hexStringMainPrintsBytesAndJavaDeclaration() {
        // The arguments are joined and read regardless of letter case; the first output line is
        // the bytes in upper-case hex.
        String out = run(() -> HexString.main(new String[] {"0a1B", "2c"}), false);
        assertEquals("0A1B2C", out.lines().findFirst().get());
        assertTrue(out.contains("(byte)0x0A,(byte)0x1B,(byte)0x2C"), out);
        // "0a1B" plus "2" gives five digits, which is refused with a message on System.err.
        String err = run(() -> HexString.main(new String[] {"0a1B", "2"}), true);
        assertEquals("An odd number of hex digits were found - 5", err.trim());
    }

    @Test
    void getOptParsesOptionsFlatArgumentsAndResponseFiles(@TempDir Path dir) throws Exception {
        Path rsp = dir.resolve("more.txt");
        Files.write(rsp, "# comment\n-FOther\nFour\n".getBytes());
        GetOpt g = new GetOpt(GetOpt.separateArgs(new String[] {"-h", "Zero", "-FCron", "One", "@" + rsp}), "hn Fy");
        Properties p = g.getOpt();
        assertEquals("", p.getProperty("-h"));
        assertEquals("Cron", p.getProperty("-F"));
        assertEquals("One", p.getProperty("1"));
        // The three plain arguments are Zero, One and the response file reference, numbered from
        // 0.
        assertEquals(3, g.getFlatCount());
        // Removing plain argument 0 renumbers the rest, so One moves down to 0.
        g.remove("0");
        assertEquals("One", p.getProperty("0"));
        // Reading the response file skips its comment line; its -F overrides Cron and Four takes
        // the place of the file reference.
        g.readResponseFiles();
        assertEquals("Other", g.getOpt().getProperty("-F"));
        assertEquals("Four", g.getOpt().getProperty("1"));
        assertThrows(IllegalArgumentException.class, () -> new GetOpt(new String[] {"-x"}, "hn").getOpt());
    }
}
