/*
 * Callbacks the emulator uses to get input, send output and trace lines, and report bad addresses,
 * bad instructions, halts and crashes.
 */
package eden.emulator;

public interface EmulatorFeedback {
    public int input();

    public void output(int val);

    public void log(String msg);

    public void invalidAddress(int val);

    public void invalidInstruction();

    public void halt();

    /** The emulator has crashed. */
    public void crash();
}
