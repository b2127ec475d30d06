/*
 * Starts the real Swing emulator once for the whole class and drives it like a user. Text is set
 * and buttons are clicked on the event thread, while the test thread polls static LmcUI fields
 * until the log or a control reaches the expected state. All tests share one window, so tests that
 * run code compile their own program first, and tests that start a run wait for the step button to
 * come back so the next test finds the machine idle. Modal dialogs are found by title among the
 * open windows and answered through their JOptionPane.
 */
package eden.emulator.lmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Works the emulator window through its own buttons and dialogs. */
class LmcUITest {
    @BeforeAll
    static void start () throws Exception {
        // main must return once the window is built. The await blocks until the startup text ends
        // with the last instruction help line, so no test touches a half-built UI.
        LmcUI.main(new String[0]);
        await(() -> log().endsWith("902 [OUT]    puts register value into out-box"));
    }

    static void await (BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms up to 20 seconds; a condition that never holds fails with "timed out"
        // instead of hanging the suite.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    static String log () {
        return LmcUI.logoutput.getText();
    }

    static void click (AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static String compile (String source) throws Exception {
        // The load button is expected to be disabled while compiling, so waiting before and after
        // makes sure the returned log belongs to this compile and is complete.
        await(LmcUI.loadButton::isEnabled);
        SwingUtilities.invokeAndWait(() -> LmcUI.sourcecode.setText(source));
        click(LmcUI.loadButton);
        await(LmcUI.loadButton::isEnabled);
        return log();
    }

    /** Waits for the dialog with that title, answers it (null closes it) and returns its message. */
    static String answer (String title, String input) throws Exception {
        // A one-element array lets the lambda hand the found pane out. In a dialog built by
        // JOptionPane's static show methods, the pane is the first child of the content pane.
        JOptionPane[] pane = new JOptionPane[1];
        await(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle())) {
                    pane[0] = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
            return pane[0] != null;
        });
        // Setting the value closes the dialog. For an input dialog the input value must be set
        // first. With null input it stays unset and CLOSED_OPTION is chosen, which the tests treat
        // like a cancel.
        SwingUtilities.invokeAndWait(() -> {
            if (input != null) {
                pane[0].setInputValue(input);
            }
            pane[0].setValue(input != null ? JOptionPane.OK_OPTION : JOptionPane.CLOSED_OPTION);
        });
        return String.valueOf(pane[0].getMessage());
    }

    static Color border (int cell) {
        return ((LineBorder) LmcUI.memoryCells[cell].getBorder()).getLineColor();
    }

    static Color lineBackground (int line) {
        // Lines count from 1. Only the attributes of the line's first character are read.
        int offset = LmcUI.sourcecode.getDocument().getDefaultRootElement().getElement(line - 1).getStartOffset();
        return StyleConstants.getBackground(LmcUI.sourcecode.getStyledDocument().getCharacterElement(offset).getAttributes());
    }

    @Test
    void compileAndLoadReportsResultsAndErrors () throws Exception {
        // The cell's grandparent has a BorderLayout with the caption at NORTH. When that is not a
        // JLabel, the component itself is compared and shows up in the failure.
        Container gridPanel = LmcUI.memoryCells[0].getParent().getParent();
        Component label = ((BorderLayout) gridPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
        assertEquals("Memory:", label instanceof JLabel ? ((JLabel) label).getText() : label);

        // The whole log must equal these three lines, so loading is expected to clear it first;
        // log lines are joined with \r\n. The blank source line takes no cell, so OUT sits at 1 as
        // 902.
        assertEquals("Compiling source...\r\nCompilation successful.\r\nLoaded machinecode into memory.", compile("LDA 7\nOUT\n\nHLT"));
        assertEquals("507", LmcUI.memoryCells[0].getText());
        assertEquals("902", LmcUI.memoryCells[1].getText());

        // Error lines count source lines from 1, so FOO is reported on line #2.
        assertTrue(compile("LDA 7\nFOO").endsWith("Error on line #2: 'FOO'"));
        assertTrue(compile("BRA :x").endsWith("Failed to resolve labels: undefined label: 'x'"));
    }

    @Test
    void stepTracesAndHighlights () throws Exception {
        // v lands at address 3. After one step the executed cell 0 is bordered red, the operand
        // cell 3 green and the next instruction cell 1 blue. The source line of the executed
        // instruction gets the light-blue background.
        compile("LDA :v\nADD :v\nHLT\nv: 7");
        click(LmcUI.stepButton);
        assertTrue(log().endsWith("LMC: LDA 3 (loading 7 from #03)"));
        assertEquals("7", LmcUI.registerValue.getText());
        assertEquals(Color.RED, border(0));
        assertEquals(Color.GREEN, border(3));
        assertEquals(Color.BLUE, border(1));
        assertEquals(new Color(0xddeeff), lineBackground(1));

        click(LmcUI.stepButton);
        assertTrue(log().endsWith("LMC: ADD #03 (7)"));
        assertEquals("14", LmcUI.registerValue.getText());
        assertEquals(Color.RED, border(1));
        assertEquals(Color.WHITE, lineBackground(1));
        assertEquals(new Color(0xddeeff), lineBackground(2));
    }

    @Test
    void runAsksForInputAndRunsToTheHalt () throws Exception {
        compile("INP\nOUT\nHLT");
        // The run asks again after the invalid "abc", then shows the output and halt dialogs in
        // order. "OUTPUT: 42" comes just before "LMC: OUT (42)" in the log, and the loop button
        // unselects itself at the halt.
        click(LmcUI.loopButton);
        answer("Input", "abc");
        assertEquals("Invalid number: abc", answer("Error", null));
        answer("Input", "42");
        assertEquals("Value: 42", answer("Output", null));
        assertEquals("End of program", answer("Halt!", null));
        await(() -> log().endsWith("LMC: HLT"));
        assertFalse(LmcUI.loopButton.isSelected());
        assertTrue(log().contains("OUTPUT: 42\r\nLMC: OUT (42)"));
        await(LmcUI.stepButton::isEnabled);
    }

    @Test
    void runToggledOffAndOnStepsOnOneThread () throws Exception {
        // LDA 7 / BRA 0 loops forever. The two clicks inside one event-thread task switch the run
        // off and on again, which must leave a single stepping thread rather than two.
        compile("LDA 7\nBRA 0");
        click(LmcUI.loopButton);
        SwingUtilities.invokeAndWait(() -> {
            LmcUI.loopButton.doClick(0);
            LmcUI.loopButton.doClick(0);
        });
        // Counting starts after both toggles, so only steps of the resumed run fall in the
        // one-second window; 11 allows for one step at the edge.
        int before = log().split("\r\n").length;
        Thread.sleep(1000);
        int steps = log().split("\r\n").length - before;
        // Stops the endless run, then waits until stepping is possible again, so later tests find
        // the machine idle.
        click(LmcUI.loopButton);
        await(LmcUI.stepButton::isEnabled);
        // Each step logs after a 100 ms pause, so one thread takes at most 10 steps a second.
        assertTrue(steps <= 11, steps + " steps in one second");
    }

    @Test
    void cancellingInputCrashesTheRun () throws Exception {
        compile("INP\nHLT");
        click(LmcUI.loopButton);
        // Closing the input dialog without a value must end the run as a crash, which unselects
        // the loop button.
        answer("Input", null);
        await(() -> !LmcUI.loopButton.isSelected());
        assertTrue(log().endsWith("LMC crash!!!"));
        await(LmcUI.stepButton::isEnabled);
    }

    @Test
    void resetRestoresMemoryAsCompiled () throws Exception {
        // Two steps run LDA :a and STA :b, so cell 4 gets 5. Reset must reload the compiled image,
        // which puts 0 back in cell 4 while cell 3 keeps 5.
        compile("LDA :a\nSTA :b\nHLT\na: 5\nb: 0");
        click(LmcUI.stepButton);
        click(LmcUI.stepButton);
        assertEquals("5", LmcUI.memoryCells[4].getText());
        click(LmcUI.resetButton);
        await(LmcUI.loadButton::isEnabled);
        assertEquals("0", LmcUI.memoryCells[4].getText());
        assertEquals("5", LmcUI.memoryCells[3].getText());
    }

    @Test
    void dumpMemoryThenClearLogs () throws Exception {
        compile("LDA :a\nSTA :b\nHLT\na: 5\nb: 0");
        click(LmcUI.clearButton);
        click(LmcUI.dumpButton);
        // Zero words are left out of the dump. HLT at 2 and b at 4 vanish, and the next non-zero
        // word after a gap gets an @address prefix, as in "@3 5". The log is cleared first so the
        // dump is the whole log.
        await(() -> log().equals("---\r\n503\r\n304\r\n@3 5\r\n---"));
        click(LmcUI.clearButton);
        assertEquals("", log());
    }

    @Test
    void helpButtonsPrintTheirTexts () throws Exception {
        click(LmcUI.instButton);
        // Each help text is checked from its start, so each button is expected to replace the log
        // rather than append to it.
        await(() -> log().startsWith("1xx [ADD xx]") && log().endsWith("puts register value into out-box"));
        assertTrue(log().contains("3xx [STA xx] stores register into address 'xx'\r\n5xx [LDA xx] loads value at 'xx' into register"));

        click(LmcUI.labsButton);
        await(() -> log().startsWith("Example: add two numbers") && log().endsWith("BRA :loop12  // referred to a label"));

        click(LmcUI.varsButton);
        await(() -> log().startsWith("The following example prints: 5,4,3,2,1") && log().endsWith("which can be anywhere!"));

        click(LmcUI.modiButton);
        await(() -> log().startsWith("The following example modifies itself:") && log().endsWith("@99 0\r\n"));
    }
}
