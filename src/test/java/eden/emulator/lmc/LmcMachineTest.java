/*
 * Drives Lmc one instruction per execute call, with a Recorder as the feedback so that inputs are
 * queued ahead and every output, log message and fault becomes a string in one ordered list.
 * Programs come from LmcParserTest.compile, so these tests also depend on the assembler's address
 * layout. The cases cover arithmetic wrap-around with the overflow flag, branches, input, output
 * and the reset on halt, crashes on bad words or addresses, load validation, and the trace lines
 * LmcDebug logs.
 */
package eden.emulator.lmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eden.emulator.EmulatorCrash;
import eden.emulator.EmulatorFeedback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Lmc's execution and the trace that LmcDebug logs of it. */
class LmcMachineTest {
    /**
     * input pops the front of inputs, so a test must queue one value per INP before executing; an
     * empty deque makes remove throw NoSuchElementException. Every other callback appends an entry
     * to events, so the list keeps their relative order.
     */
    static class Recorder implements EmulatorFeedback {
        final Deque<Integer> inputs = new ArrayDeque<>();
        final List<String> events = new ArrayList<>();

        public int input () {
            return inputs.remove();
        }

        public void output (int val) {
            events.add("output " + val);
        }

        public void log (String msg) {
            events.add(msg);
        }

        public void invalidAddress (int val) {
            events.add("invalid address " + val);
        }

        public void invalidInstruction () {
            events.add("invalid instruction");
        }

        public void halt () {
            events.add("halt");
        }

        public void crash () {
            events.add("crash");
        }
    }

    /**
     * JUnit's default per-method lifecycle gives each test a fresh Recorder, so events never carry
     * over between tests.
     */
    final Recorder feedback = new Recorder();

    /**
     * Only the memory image, index 0 of the compile result, is loaded; the line map is dropped.
     */
    static Lmc load (String... lines) {
        Lmc lmc = new Lmc();
        lmc.load(LmcParserTest.compile(lines)[0]);
        return lmc;
    }

    @Test
    void addAndSubWrapWithOverflowFlag () {
        // Worked trace: LDA gives 600, and ADD 600 makes 1200, which wraps to 200 with overflow
        // set. SUB 300 makes -100, which wraps to 900, again with overflow. ADD 1 gives 901 and
        // clears the flag.
        Lmc lmc = load("LDA :a", "ADD :a", "SUB :b", "ADD :c", "a: 600", "b: 300", "c: 1");
        lmc.execute(feedback);
        lmc.execute(feedback);
        assertEquals(200, lmc.readRegister());
        assertTrue(lmc.getOverflowFlag());
        lmc.execute(feedback);
        assertEquals(900, lmc.readRegister());
        assertTrue(lmc.getOverflowFlag());
        lmc.execute(feedback);
        assertEquals(901, lmc.readRegister());
        assertFalse(lmc.getOverflowFlag());
    }

    @Test
    void branchesFollowRegisterAndOverflowFlag () {
        // On a fresh machine the register is expected to count as zero, so BRZ jumps to 9.
        Lmc lmc = load("BRZ 9");
        lmc.execute(feedback);
        assertEquals(9, lmc.getInstructionPointer());

        // With 5 loaded, BRZ falls through to address 2, while BRP jumps.
        lmc = load("LDA :v", "BRZ 9", "BRP 9", "v: 5");
        lmc.execute(feedback);
        lmc.execute(feedback);
        assertEquals(2, lmc.getInstructionPointer());
        lmc.execute(feedback);
        assertEquals(9, lmc.getInstructionPointer());

        // SUB from 0 wraps to 995 with overflow set, and BRP is expected to fall through, so the
        // overflow flag, not the digits, makes this value count as negative.
        lmc = load("SUB :v", "BRP 9", "v: 5");
        lmc.execute(feedback);
        lmc.execute(feedback);
        assertEquals(2, lmc.getInstructionPointer());
    }

    @Test
    void inputOutputAndHaltResettingTheMachine () {
        // After the fourth step (HLT), the register and the instruction pointer are back at 0 and
        // the last pointer is -1, while cell 9 keeps the stored 42. Halting resets the machine
        // state but not memory. Plain Lmc records no log entries, only output and halt.
        Lmc lmc = load("INP", "OUT", "STA 9", "HLT");
        feedback.inputs.add(42);
        for (int i = 0; i < 4; i++) {
            lmc.execute(feedback);
        }
        assertEquals(Arrays.asList("output 42", "halt"), feedback.events);
        assertEquals(0, lmc.readRegister());
        assertEquals(0, lmc.getInstructionPointer());
        assertEquals(-1, lmc.getLastInstructionPointer());
        assertEquals(42, lmc.readMemory(9));
    }

    @Test
    void invalidInstructionsAndAddressesCrash () {
        // Each bad word sits alone at address 0. Executing it must report only an invalid
        // instruction before EmulatorCrash is thrown, so execute itself never calls crash().
        for (String bad : new String[] {"5", "903"}) {
            Recorder recorder = new Recorder();
            assertThrows(EmulatorCrash.class, () -> load(bad).execute(recorder));
            assertEquals(Arrays.asList("invalid instruction"), recorder.events);
        }

        // BRA 99 then LDA 0 runs the last cell. The next fetch would come from 100, past the
        // 100-word memory, and is expected to be reported as invalid address 100.
        Lmc lmc = load("BRA 99", "@99 LDA 0");
        lmc.execute(feedback);
        lmc.execute(feedback);
        assertThrows(EmulatorCrash.class, () -> lmc.execute(feedback));
        assertEquals(Arrays.asList("invalid address 100"), feedback.events);
    }

    @Test
    void loadRefusesWrongLengthOrValue () {
        Lmc lmc = new Lmc();
        // The image must be exactly 100 words long, and a word of 1000 is refused even when the
        // length is right.
        assertThrows(IllegalStateException.class, () -> lmc.load(new int[99]));
        int[] memory = new int[100];
        memory[5] = 1000;
        assertThrows(IllegalStateException.class, () -> lmc.load(memory));
    }

    @Test
    void debugLogsATraceLineForEachInstruction () {
        // Trace: INP reads 7, and STA 9 overwrites the 0 at cell 9. BRZ falls through because the
        // register holds 7, BRP 8 jumps to BRA 10, and that skips the data cell to reach HLT,
        // which makes ten steps in all. "output 7" comes before "OUT (7)", so LmcDebug logs after
        // the wrapped instruction has run.
        LmcDebug debug = new LmcDebug(load("INP", "STA 9", "LDA 9", "ADD 9", "SUB 9", "OUT", "BRZ 9", "BRP 8", "BRA 10", "0", "HLT"));
        feedback.inputs.add(7);
        for (int i = 0; i < 10; i++) {
            debug.execute(feedback);
        }
        assertEquals(Arrays.asList(
            "INP (7)",
            "STA 9 (storing 7 into #09)",
            "LDA 9 (loading 7 from #09)",
            "ADD #09 (7)",
            "SUB #09 (7)",
            "output 7",
            "OUT (7)",
            "BRZ 9 (branch to #09 if zero)",
            "BRP 8 (branch to #08 if positive)",
            "BRA 10 (branch to #10)",
            "halt",
            "HLT"), feedback.events);
    }
}
