/*
 * Runs the console program LmcTest.main with standard input and output swapped for in-memory
 * streams, then checks the captured text: a non-numeric entry must be reported, the number read
 * must count down to 1 in OUTPUT lines, and the final line must be the halt trace.
 */
package eden.emulator.lmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LmcConsoleTest {
    @Test
    void countsDownFromTheNumberRead () {
        // Keep the real streams so the finally block can put them back even when main throws;
        // later tests in the same JVM would otherwise read and write these byte arrays.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // The program is expected to reject "abc" and read again, getting 3 as the start of
            // the countdown.
            System.setIn(new ByteArrayInputStream("abc\n3\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            LmcTest.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }

        // \R matches any line break, so \r\n and \n both split cleanly.
        String[] lines = printed.toString().split("\\R");
        assertTrue(Arrays.asList(lines).contains("Invalid number: abc"));
        assertEquals("OUTPUT: 3,OUTPUT: 2,OUTPUT: 1",
            Arrays.stream(lines).filter(line -> line.startsWith("OUTPUT")).collect(Collectors.joining(",")));
        assertEquals("LMC: HLT", lines[lines.length - 1]);
    }
}
