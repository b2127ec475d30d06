// Stand-in for the outside craterstudio library: only the members this project calls.
package craterstudio.util;

public class HighLevel {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
    }
}
