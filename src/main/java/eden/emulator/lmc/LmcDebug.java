/*
 * Wraps an Lmc and logs one readable line per executed step through the feedback. It decodes the
 * value returned by Lmc.execute the same way the machine does. Memory and mailboxes are read after
 * the step, so STA shows the stored value and LDA the loaded one. A step that crashes throws
 * before anything is logged.
 */
package eden.emulator.lmc;

import craterstudio.text.TextValues;

import eden.emulator.EmulatorCrash;
import eden.emulator.EmulatorFeedback;

public class LmcDebug {
    private final Lmc backing;

    public LmcDebug (Lmc backing) {
        if (backing == null) {
            // Rejects null at construction so later steps cannot fail on it.
            throw new NullPointerException();
        }

        this.backing = backing;
    }

    public int execute (EmulatorFeedback feedback) throws EmulatorCrash {
        final int data = backing.execute(feedback);

        final int instruction = data / 100;
        final int arg = data % 100;

        switch (instruction) {
            case Lmc.HLT:
                // Logged after Lmc has already called feedback.halt() and reset itself.
                feedback.log("HLT");
                break;

            case Lmc.ADD:
                // Shows the operand cell's value, not the sum now in the register.
                feedback.log("ADD #" + TextValues.formatNumber(arg, 2) + " (" + backing.readMemory(arg) + ")");
                break;

            case Lmc.SUB:
                feedback.log("SUB #" + TextValues.formatNumber(arg, 2) + " (" + backing.readMemory(arg) + ")");
                break;
            case Lmc.STA:
                feedback.log("STA " + arg + " (storing " + backing.readMemory(arg) + " into #" + TextValues.formatNumber(arg, 2) + ")");
                break;
            case Lmc.LDA:
                feedback.log("LDA " + arg + " (loading " + backing.readMemory(arg) + " from #" + TextValues.formatNumber(arg, 2) + ")");
                break;
            case Lmc.BRA:
                feedback.log("BRA " + arg + " (branch to #" + TextValues.formatNumber(arg, 2) + ")");
                break;
            case Lmc.BRZ:
                feedback.log("BRZ " + arg + " (branch to #" + TextValues.formatNumber(arg, 2) + " if zero)");
                break;
            case Lmc.BRP:
                feedback.log("BRP " + arg + " (branch to #" + TextValues.formatNumber(arg, 2) + " if positive)");
                break;
            case Lmc.UIO:
                // Other I/O operands never reach here, because Lmc throws on them first.
                switch (arg) {
                    case 1:
                        feedback.log("INP (" + backing.readInbox() + ")");
                        break;
                    case 2:
                        feedback.log("OUT (" + backing.readOutbox() + ")");
                        break;
                }

                break;
        }

        return data;
    }
}
