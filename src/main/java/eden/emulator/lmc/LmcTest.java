package eden.emulator.lmc;

public class LmcTest {
    /**
     * Always throws; the test body no longer matches the current APIs of LmcParser and Lmc, so
     * running it reports those compile problems at startup.
     */
    public static void main (String[] args) {
        throw new Error("Unresolved compilation problems: \n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tThe method feed(String, int) in the type LmcParser is not applicable for the arguments (String)\n\tType mismatch: cannot convert from int[][] to int[]\n\tThe constructor Lmc(int[]) is undefined\n");
    }
}
