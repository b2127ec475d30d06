// Stand-in for the outside craterstudio library: only the members this project calls.
package craterstudio.misc.gui;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/** Modal dialogs, shown on the event thread from whichever thread asks. */
public class UserIO {
    public static void setSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            // the default look and feel stays
        }
    }

    /** The text typed into a modal input dialog, or null when it is cancelled. */
    public static String question(Component parent, String title, String message) {
        String[] answer = new String[1];
        SwingUtil.sync(() -> answer[0] = JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE));
        return answer[0];
    }

    public static void say(String title, String message) {
        say(null, title, message);
    }

    public static void say(Component parent, String title, String message) {
        SwingUtil.sync(() -> JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE));
    }

    public static void warn(Component parent, String title, String message) {
        SwingUtil.sync(() -> JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE));
    }

    /** A packed, centred, visible frame with that content and title. */
    public static JFrame createDefaultFrame(JPanel content, String title, boolean exitOnClose) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(exitOnClose ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.DISPOSE_ON_CLOSE);
        frame.setContentPane(content);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }
}
