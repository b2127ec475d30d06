// Stand-in for the outside craterstudio library: only the members this project calls.
package craterstudio.misc.gui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class SwingUtil {
    /** Runs the task on the event thread and waits for it; at once when already there. */
    public static void sync(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException exc) {
            if (exc.getCause() instanceof RuntimeException) {
                throw (RuntimeException) exc.getCause();
            }
            throw new IllegalStateException(exc.getCause());
        }
    }
}
