/*
 * Feeds source lines to LmcParser with 1-based line numbers and checks what compile returns: a
 * memory image, plus a map giving for each address the source line that filled it, with 0 where
 * none did. Bad lines, duplicate labels and undefined labels must raise IllegalStateException.
 */
package eden.emulator.lmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LmcParserTest {
    /**
     * Line numbers are passed as i + 1, so an entry in the line map matches the 1-based position
     * in lines.
     */
    static int[][] compile (String... lines) {
        LmcParser parser = new LmcParser();
        for (int i = 0; i < lines.length; i++) {
            parser.feed(lines[i], i + 1);
        }
        return parser.compile();
    }

    @Test
    void assemblesMnemonicsDataLabelsAndLineMap () {
        int[][] result = compile(
            "// a comment line",
            "",
            "LDA 7      // load",
            "BRA :end",
            "999",
            "end: HLT",
            "@50 t: 42",
            "LDA :t");

        int[] memory = result[0];
        assertEquals(507, memory[0]);
        assertEquals(603, memory[1]);
        assertEquals(999, memory[2]);
        assertEquals(0, memory[3]);
        assertEquals(550, memory[4]);
        assertEquals(42, memory[50]);

        int[] lines = result[1];
        assertEquals(3, lines[0]);
        assertEquals(8, lines[4]);
        assertEquals(7, lines[50]);
        assertEquals(0, lines[5]);
    }

    @Test
    void rejectsBadLinesAndLabels () {
        // The third argument names the failing input in the assertion message.
        for (String bad : new String[] {"LDA 100", "1000", "FOO", "LDA x"}) {
            assertThrows(IllegalStateException.class, () -> compile(bad), bad);
        }
        assertThrows(IllegalStateException.class, () -> compile("a: 1", "a: 2"));
        // The exact message text is also what LmcUITest expects to see after "Failed to resolve
        // labels: ".
        IllegalStateException undefined = assertThrows(IllegalStateException.class, () -> compile("BRA :nowhere"));
        assertEquals("undefined label: 'nowhere'", undefined.getMessage());
    }
}
