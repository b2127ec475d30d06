// Stand-in for the outside craterstudio library: only the members this project calls.
package craterstudio.misc.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoManager;

/**
 * A text pane styled by CSS-like rules ("name { color: #c40; font-style: italic; }") and by
 * regular expressions that give a style to what they match. The style "*" is the base of all
 * others.
 */
public class CssTextPane extends JTextPane {
    private static final Pattern RULE = Pattern.compile("\\s*(\\S+)\\s*\\{(.*)\\}\\s*");

    private record SyntaxElement(String style, Pattern pattern, int group) {
    }

    private final List<SyntaxElement> syntaxElements = new ArrayList<>();

    public void defineStyle(String rule) {
        Matcher m = RULE.matcher(rule);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid rule: " + rule);
        }
        Style style = styleNamed(m.group(1));
        for (String declaration : m.group(2).split(";")) {
            if (declaration.isBlank()) {
                continue;
            }
            String[] property = declaration.split(":", 2);
            String value = property[1].trim();
            switch (property[0].trim()) {
                case "color":
                    StyleConstants.setForeground(style, parseColor(value));
                    break;
                case "background-color":
                    StyleConstants.setBackground(style, parseColor(value));
                    break;
                case "font-style":
                    StyleConstants.setItalic(style, value.equals("italic"));
                    break;
                case "font-size":
                    StyleConstants.setFontSize(style, Integer.parseInt(value.replace("px", "")));
                    break;
                case "font-family":
                    StyleConstants.setFontFamily(style, value);
                    break;
                case "text-decoration":
                    StyleConstants.setUnderline(style, value.equals("underline"));
                    break;
                default:
                    throw new IllegalArgumentException("unsupported property: " + declaration);
            }
        }
    }

    private Style styleNamed(String name) {
        Style style = getStyle(name);
        return style != null ? style : addStyle(name, name.equals("*") ? null : styleNamed("*"));
    }

    private static Color parseColor(String value) {
        String hex = value.substring(1);
        if (hex.length() == 3) {
            hex = hex.replaceAll("(.)", "$1$1");
        }
        return new Color(Integer.parseInt(hex, 16));
    }

    /** Where the regex matches, line by line, that group takes the style. */
    public void addSyntaxElement(String style, String regex, int group) {
        syntaxElements.add(new SyntaxElement(style, Pattern.compile(regex), group));
    }

    /** After each edit the whole text is styled again. */
    public void activateAutoRestyle() {
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // a document may not be changed inside its own listener
                SwingUtilities.invokeLater(CssTextPane.this::restyle);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                SwingUtilities.invokeLater(CssTextPane.this::restyle);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // style changes
            }
        });
    }

    private void restyle() {
        StyledDocument doc = getStyledDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException exc) {
            throw new IllegalStateException(exc);
        }
        doc.setCharacterAttributes(0, text.length(), styleNamed("*"), true);
        for (SyntaxElement element : syntaxElements) {
            Style style = styleNamed(element.style());
            int group = element.group();
            int lineStart = 0;
            for (String line : text.split("\n", -1)) {
                Matcher m = element.pattern().matcher(line);
                while (m.find()) {
                    if (m.end(group) > m.start(group)) {
                        doc.setCharacterAttributes(lineStart + m.start(group), m.end(group) - m.start(group), style, true);
                    }
                }
                lineStart += line.length() + 1;
            }
        }
    }

    /** Ctrl+Z and Ctrl+Y undo and redo typing, not style changes. */
    public void activateUndoRedo() {
        UndoManager undo = new UndoManager();
        getDocument().addUndoableEditListener(e -> {
            if (!(e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent edit && edit.getType() == DocumentEvent.EventType.CHANGE)) {
                undo.addEdit(e.getEdit());
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke("control Z"), "undo");
        getInputMap().put(KeyStroke.getKeyStroke("control Y"), "redo");
        getActionMap().put("undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undo.canUndo()) {
                    undo.undo();
                }
            }
        });
        getActionMap().put("redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undo.canRedo()) {
                    undo.redo();
                }
            }
        });
    }

    public JScrollPane wrapInScrollPane() {
        return new JScrollPane(this);
    }

    /** Lays the style over the given line, counted from 1, keeping the syntax colours. */
    public void applyStyleOnLine(String style, int line) {
        SwingUtil.sync(() -> {
            Element paragraph = getDocument().getDefaultRootElement().getElement(line - 1);
            if (paragraph != null) {
                getStyledDocument().setCharacterAttributes(paragraph.getStartOffset(), paragraph.getEndOffset() - paragraph.getStartOffset(), styleNamed(style), false);
            }
        });
    }
}
