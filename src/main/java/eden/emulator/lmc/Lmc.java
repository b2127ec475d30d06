/*
 * Simulates a small decimal machine with 100 memory cells, each holding 0..999, one register and
 * an overflow flag. load copies a checked program into memory and clears the run state. Each
 * execute call fetches the cell at the program counter and splits it into an opcode (the hundreds
 * digit) and a two-digit operand. It then advances the counter and applies the opcode, calling the
 * EmulatorFeedback for I/O and halting. Errors are reported to the feedback first and then thrown
 * as EmulatorCrash. The getters expose the register, mailboxes and last-step positions so a tracer
 * can describe each step.
 */
package eden.emulator.lmc;

import eden.emulator.EmulatorCrash;
import eden.emulator.EmulatorFeedback;

public class Lmc {
    public final static int HLT = 0;

    public final static int ADD = 1;
    public final static int SUB = 2;

    public final static int STA = 3;

    public final static int LDA = 5;

    public final static int BRA = 6;
    public final static int BRZ = 7;
    public final static int BRP = 8;

    public final static int UIO = 9;

    /**
     * Cell of the next fetch. Branches only set it to 0..99, but stepping past cell 99 leaves it
     * at 100, which the next fetch rejects.
     */
    private int program_counter = 0;
    /**
     * Cleared by init only, not by reset, so it keeps counting across a halt.
     */
    private int execute_counter = 0;

    /**
     * Operand address of the last step, or -1 when there is none: after reset, after HLT, or after
     * an I/O step.
     */
    private int last_reference = 0;
    private int last_program_counter = 0;

    private int[] memory = new int[100];

    private int boxInput = 0;
    private int boxOutput = 0;

    /**
     * Stays within 0..999 because ADD, SUB and INP wrap their results and LDA copies memory cells,
     * which are also kept in that range.
     */
    private int register;
    /**
     * Set or cleared by the last ADD, SUB or INP; LDA leaves it unchanged. BRP tests it.
     */
    private boolean overflowFlag = false;

    public Lmc () {
        init();
    }

    /**
     * Checks and copies in one pass, so a rejected value at index i leaves cells 0..i-1 already
     * overwritten and the state not re-initialised.
     */
    public void load (int[] memory) {
        if (memory.length != this.memory.length) {
            throw new IllegalStateException("expected " + this.memory.length + " memory values");
        }

        for (int i = 0; i < memory.length; i++) {
            if (memory[i] < 0 || memory[i] > 999) {
                throw new IllegalStateException("illegal memory value @" + i + ": " + memory[i]);
            }
            this.memory[i] = memory[i];
        }

        init();
    }

    /**
     * A full restart; unlike reset it also zeroes the step count.
     */
    public void init () {
        reset();
        execute_counter = 0;
    }

    /**
     * Memory is left untouched, so a halted program can run again from cell 0 with the values it
     * stored.
     */
    public void reset () {
        boxInput = 0;
        boxOutput = 0;
        register = 0;
        overflowFlag = false;
        program_counter = 0;
        last_program_counter = -1;
        last_reference = -1;
    }

    public int getInstructionPointer () {
        return program_counter;
    }

    public int getLastInstructionPointer () {
        return last_program_counter;
    }

    public int getLastReference () {
        return last_reference;
    }

    public boolean getOverflowFlag () {
        return overflowFlag;
    }

    public int readInbox () {
        return boxInput;
    }

    public int readOutbox () {
        return boxOutput;
    }

    public int readRegister () {
        return register;
    }

    public int readMemory (int address) {
        return memory[address];
    }

    // returns current instruction
    public int execute (EmulatorFeedback feedback) throws EmulatorCrash {
        // Running on past address 99 is reported as an invalid address and crashes.
        final int data = memory[checkAddress(program_counter, feedback)];

        // Saved before advancing, so tracers can see the fetched cell. Branches overwrite the
        // already-incremented counter.
        last_program_counter = program_counter;
        program_counter += 1;

        execute_counter += 1;

        // For example, 512 gives opcode 5 and operand 12, which is LDA from cell 12.
        final int instruction = data / 100;
        final int arg = data % 100;

        last_reference = arg;

        switch (instruction) {
            case HLT:
                // Only 000 is a valid halt; 042, for example, crashes. reset then zeroes the
                // register and the counter.
                last_reference = -1;
                if (arg != 0) {
                    feedback.invalidInstruction();
                    throw new EmulatorCrash();
                }

                reset();
                feedback.halt();
                break;
            case BRA:
                program_counter = checkAddress(arg, feedback);
                break;
            case BRZ:
                if (register == 0) {
                    program_counter = checkAddress(arg, feedback);
                }
                break;
            case BRP:
                // Branches when the last ADD, SUB or INP stayed in range. For example, 3 - 5 gives
                // -2, which sets the flag and leaves 998 in the register, so no branch.
                if (!overflowFlag) {
                    program_counter = checkAddress(arg, feedback);
                }
                break;
            case LDA:
                register = memory[checkAddress(arg, feedback)];
                break;
            case STA:
                memory[checkAddress(arg, feedback)] = register;
                break;
            case ADD:
                register = normalizeRegister(register + memory[checkAddress(arg, feedback)]);
                break;
            case SUB:
                register = normalizeRegister(register - memory[checkAddress(arg, feedback)]);
                break;
            case UIO: {
                last_reference = -1;
                switch (arg) {
                    case 1:
                        // The inbox keeps the raw input, while the register gets the wrapped
                        // value: 1234 becomes 234 with the overflow flag set.
                        boxInput = feedback.input();
                        register = normalizeRegister(boxInput);
                        break;
                    case 2:
                        boxOutput = register;
                        feedback.output(boxOutput);
                        break;
                    default:
                        feedback.invalidInstruction();
                        throw new EmulatorCrash();
                }
                break;
            }
        }

        return data;
    }

    // wraps the value into 0..999 and sets the overflow flag when it was out of range
    private int normalizeRegister (int value) {
        // Examples: -2 % 1000 is -2, plus 1000 gives 998, and % 1000 gives 998. For 1500 the
        // result is 500. Adding 1000 before the last % keeps negative remainders in range.
        overflowFlag = (value < 0 || value > 999);
        return (value % 1000 + 1000) % 1000;
    }

    /**
     * Operands come from data % 100, so in practice they are always 0..99; the program counter
     * can run on past 99.
     */
    private static int checkAddress (int addr, EmulatorFeedback feedback) throws EmulatorCrash {
        if (addr >= 0 && addr < 100) {
            return addr;
        }

        // The feedback hears the bad address before the crash propagates to the caller.
        feedback.invalidAddress(addr);
        throw new EmulatorCrash();
    }
}
