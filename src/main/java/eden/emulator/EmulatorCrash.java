/*
 * Unchecked exception that ends an emulator run; it carries no message or cause.
 */
package eden.emulator;

public class EmulatorCrash extends RuntimeException {

}
