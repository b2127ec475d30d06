/*
 * Console driver that assembles a countdown program with LmcParser, loads it into an Lmc and steps
 * it through LmcDebug until it halts or crashes. Its feedback reads integers from standard input,
 * prompting again on bad text, and prints output, trace lines and errors.
 */
package eden.emulator.lmc;

import eden.emulator.EmulatorCrash;
import eden.emulator.EmulatorFeedback;

import java.util.Scanner;

public class LmcTest {
    /**
     * Runs a countdown on the console, without the window: it reads a number from standard input
     * and outputs it down to 1, printing the trace of each step.
     */
    public static void main (String[] args) {
        // Eleven lines fill cells 0..10, so var is cell 9 and one is cell 10. For an input of 3,
        // the program outputs 3, 2 and 1, then reaches 0 and halts.
        String[] program = {
            "      INP            // read the start value",
            "      STA :var",
            "loop: LDA :var       // load value, stop if zero",
            "      BRZ :end",
            "      OUT",
            "      SUB :one       // decrement mem[:var]",
            "      STA :var",
            "      BRA :loop",
            "end:  HLT",
            "var:  0",
            "one:  1",
        };

        LmcParser parser = new LmcParser();
        for (int i = 0; i < program.length; i++) {
            // Line numbers passed to the parser are one-based.
            parser.feed(program[i], i + 1);
        }

        Lmc lmc = new Lmc();
        // Only the memory image is used; the line table is dropped.
        lmc.load(parser.compile()[0]);

        final Scanner in = new Scanner(System.in);
        // A one-element array lets the anonymous class set the flag, since captured locals must be
        // effectively final.
        final boolean[] halted = {false};

        EmulatorFeedback feedback = new EmulatorFeedback() {
            @Override
            public int input () {
                while (true) {
                    System.out.println("Enter a number:");
                    // Unlike Lmc's own crashes, this one reaches the loop without any other
                    // feedback call first.
                    if (!in.hasNextLine()) {
                        // the end of the input ends the run, as cancelling does in the window
                        throw new EmulatorCrash();
                    }
                    String answer = in.nextLine().trim();
                    try {
                        return Integer.parseInt(answer);
                    } catch (NumberFormatException exc) {
                        System.out.println("Invalid number: " + answer);
                    }
                }
            }

            @Override
            public void output (int value) {
                System.out.println("OUTPUT: " + value);
            }

            @Override
            public void log (String msg) {
                System.out.println("LMC: " + msg);
            }

            @Override
            public void invalidAddress (int address) {
                System.out.println("LMC error: invalid address " + address);
            }

            @Override
            public void invalidInstruction () {
                System.out.println("LMC error: invalid instruction");
            }

            @Override
            public void halt () {
                halted[0] = true;
            }

            @Override
            public void crash () {
                System.out.println("LMC crash!!!");
            }
        };

        LmcDebug debug = new LmcDebug(lmc);
        // The flag is checked after each step, so the loop ends right after the HLT step. A crash
        // prints a message and returns instead.
        while (!halted[0]) {
            try {
                debug.execute(feedback);
            } catch (EmulatorCrash crash) {
                feedback.crash();
                return;
            }
        }
    }
}
