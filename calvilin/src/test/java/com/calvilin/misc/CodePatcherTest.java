/*
 * Checks that CodeExtractor and CodePatcher agree on marked places in a Java source in a temporary
 * directory: the extractor finds the text between marker pairs, the patcher fills those places
 * from a patch file's blocks, and a null patch file puts the file back to its starting text, CRLF
 * endings included.
 */
package com.calvilin.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodePatcherTest {

    static final String M = CodeExtractor.MARKER;

    @Test
    void extractorFindsPiecesAndPatcherAppliesAndRemovesPatch(@TempDir Path dir) throws Exception {
        // The marker inside the string literal is not a place: only the class-level pair and the
        // CRLF-ended pair in f() are, so two extractions are expected.
        String original = "class A {\n\tString s = \"" + M + "\\n\";\n\t" + M + "\n\t" + M + "\n"
            + "\tvoid f() {\n\t\t" + M + "\r\n\t\t" + M + "\r\n\t}\n}";
        Path source = dir.resolve("A.java");
        Files.writeString(source, original);
        Path patch = dir.resolve("patch.txt");
        // Patch blocks start at a marker line; the last block has no closing newline.
        Files.writeString(patch, M + "\n\tint b = 1;\n" + M + "\n\t\t// second\n\t\tb++;");

        CodeExtractor extractor = new CodeExtractor();
        extractor.extract(source.toString());
        assertArrayEquals(new String[] {"", ""}, extractor.getExtractions());

        CodePatcher patcher = new CodePatcher();
        assertTrue(patcher.patch(source.toString(), patch.toString()));
        String patched = Files.readString(source);
        assertTrue(patched.contains("\t" + M + "\n\tint b = 1;\n\t" + M + "\n"), patched);
        extractor.extract(source.toString());
        // The extractor ends the last block with a newline that the patch file lacked.
        assertArrayEquals(new String[] {"\tint b = 1;\n", "\t\t// second\n\t\tb++;\n"}, extractor.getExtractions());

        // A patch file without one block per marked place is refused and changes nothing.
        Files.writeString(patch, M + "\n\tint c;\n");
        assertFalse(patcher.patch(source.toString(), patch.toString()));
        assertEquals(patched, Files.readString(source));

        assertTrue(patcher.patch(source.toString(), null));
        assertEquals(original, Files.readString(source));
    }
}
