/*
 * Builds the Swing window for an LMC emulator: a syntax-coloured source editor, a 10 by 10 grid
 * showing memory cells 0 to 99, the register, the overflow flag and a log pane. Compiling parses
 * the editor text with LmcParser, loads the machine code into one shared Lmc and returns a debug
 * table. The table maps each memory address to a source line, and main copies it into its own
 * debug array. Each step runs one LmcDebug.execute through an EmulatorFeedback that turns input,
 * output and errors into dialogs and log lines, then updateUI redraws the grid and highlights the
 * source line. State lives in static component fields plus the lmc and debug locals that every
 * listener captures.
 */
package eden.emulator.lmc;

import craterstudio.misc.gui.CssTextPane;
import craterstudio.misc.gui.SwingUtil;
import craterstudio.misc.gui.UserIO;
import craterstudio.text.Text;
import craterstudio.text.TextValues;
import craterstudio.util.HighLevel;

import eden.emulator.EmulatorCrash;
import eden.emulator.EmulatorFeedback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class LmcUI {

	/**
	 * Created in main after the first updateUI call, so updateUI may only touch it once
	 * current_line or the last instruction pointer is not -1.
	 */
	static CssTextPane sourcecode;
	static JTextArea logoutput;

	/**
	 * One text field per memory address, indexed by address; updateUI rewrites all 100 on every
	 * call.
	 */
	static JTextField[] memoryCells;
	static JTextField registerValue;
	static JCheckBox overflowFlag;

	static JButton loadButton, resetButton, dumpButton;
	static JButton stepButton;
	static JToggleButton loopButton;
	static JButton clearButton;
	static JButton instButton, labsButton, varsButton, modiButton;

	/**
	 * Kept in fields so the Step button, the Run loop thread and the Load and Reset buttons all
	 * share one step routine and one load routine.
	 */
	static Runnable funcStep;
	static Runnable funcLoad;

	public static void main(String[] args) {
		final Lmc lmc = new Lmc();
		// Maps memory address to 1-based source line, with 0 meaning no line. It stays the same
		// array object for the whole run because the step routine captures it, so new tables are
		// copied into it rather than assigned.
		final int[] debug = new int[100];

		UserIO.setSystemLookAndFeel();

		// Cells are added in address order and GridLayout fills row by row, so address 37 appears
		// in row 3, column 7.
		final JPanel grid = new JPanel(new GridLayout(10, 10, 4, 4));

		memoryCells = new JTextField[100];
		for (int i = 0; i < 100; i++) {
			memoryCells[i] = new JTextField();
			memoryCells[i].setPreferredSize(new Dimension(32, 18));
			memoryCells[i].setToolTipText("#" + TextValues.formatNumber(i, 2));
			grid.add(memoryCells[i]);
		}

		registerValue = new JTextField();
		registerValue.setPreferredSize(new Dimension(32, 18));
		overflowFlag = new JCheckBox("<< overflow");

		// current_line is still -1 here, so this first redraw reaches sourcecode only if a fresh
		// lmc already reports a last instruction pointer other than -1.
		updateUI(lmc, debug);

		sourcecode = new CssTextPane();
		sourcecode.defineStyle("*        { color: #f00; font-style: italic;font-size:12; font-family: courier; } ");
		sourcecode.defineStyle("digit    { color: #00f; font-style: normal; } ");
		sourcecode.defineStyle("address  { color: #c0c; font-style: normal; } ");
		sourcecode.defineStyle("const    { color: #080; font-style: normal; } ");
		sourcecode.defineStyle("labeluse { color: #c40; font-style: normal; } ");
		sourcecode.defineStyle("labeldef { color: #808; font-style: normal; } ");
		sourcecode.defineStyle("comment  { color: #088; font-style: italic;text-decoration: none } ");

		sourcecode.defineStyle("currentline  { background-color: #def; }");
		sourcecode.defineStyle("previousline { background-color: #fff; }");

		// A token must start at the line start, after whitespace or right where the previous match
		// ended (\G), and end before whitespace, "//" or the line end. Only group 2, the token
		// itself, is styled. In "STA 99//x", "99" counts as a digit, but in "loop12:" the "12"
		// does not, because it follows "p".
		String pre = "^|\\s|\\G";
		String post = "\\s|//|$";

		sourcecode.addSyntaxElement("digit", "(" + pre + ")(\\d+)(" + post + ")", 2);
		sourcecode.addSyntaxElement("address", "(" + pre + ")(@\\d+)(" + post + ")", 2);
		sourcecode.addSyntaxElement("const", "(" + pre + ")(HLT|ADD|SUB|STA|LDA|BRA|BRZ|BRP|INP|OUT)(" + post + ")", 2);
		sourcecode.addSyntaxElement("labeluse", "(" + pre + ")(:[a-zA-Z0-9]+)(" + post + ")", 2);
		sourcecode.addSyntaxElement("labeldef", "(" + pre + ")([a-zA-Z0-9]+:)(" + post + ")", 2);
		// Colours everything from "//" to the end of the line, using group 1 because this pattern
		// has no surrounding groups.
		sourcecode.addSyntaxElement("comment", "(//.*$)", 1);

		sourcecode.activateUndoRedo();
		sourcecode.activateAutoRestyle();

		logoutput = new JTextArea();
		loadButton = new JButton("Compile and load instructions");
		dumpButton = new JButton("Dump memory...");
		resetButton = new JButton("Reset");
		stepButton = new JButton("Step");
		loopButton = new JToggleButton("Run...");
		clearButton = new JButton("Clear logs");
		instButton = new JButton("Print instructionset");
		labsButton = new JButton("How to: labels");
		varsButton = new JButton("How to: variables");
		modiButton = new JButton("How to: self-modify");

		logoutput.setEditable(false);
		logoutput.setBackground(Color.WHITE);
		logoutput.setForeground(Color.RED);

		// Bridges the emulator to the UI. Dialogs are parented to the memory grid, and every log
		// message goes through LmcUI.log with a prefix.
		final EmulatorFeedback feedback = new EmulatorFeedback() {

			@Override
			public int input() {
				String answer = null;

				// Asks repeatedly until the text parses as an int, so "abc" shows an error and the
				// question comes back. A null answer throws EmulatorCrash instead, which the step
				// routine catches.
				while (true) {
					try {
						answer = UserIO.question(grid, "Input", "Enter a number:");
						if (answer == null) {
							throw new EmulatorCrash();
						}
						return Integer.parseInt(answer);
					} catch (NumberFormatException exc) {
						UserIO.say("Error", "Invalid number: " + answer);
					}
				}
			}

			@Override
			public void output(int value) {
				UserIO.say(grid, "Output", "Value: " + value);
				LmcUI.log("OUTPUT: " + value);
			}

			@Override
			public void halt() {
				UserIO.warn(grid, "Halt!", "End of program");
				// Deselecting the toggle makes the Run thread's loop stop after the current step.
				loopButton.setSelected(false);
			}

			@Override
			public void log(String description) {
				LmcUI.log("LMC: " + description);
			}

			@Override
			public void invalidAddress(int address) {
				LmcUI.log("LMC error: invalid address " + address);
			}

			@Override
			public void invalidInstruction() {
				LmcUI.log("LMC error: invalid instruction");
			}

			@Override
			public void crash() {
				LmcUI.log("LMC crash!!!");
			}
		};

		// Runs exactly one execute on a new LmcDebug. On EmulatorCrash, lmc is reinitialised, the
		// crash is logged and Run is stopped. The display is redrawn in both cases.
		funcStep = new Runnable() {
			@Override
			public void run() {
				try {
					new LmcDebug(lmc).execute(feedback);
				} catch (EmulatorCrash crash) {
					lmc.init();
					feedback.crash();
					loopButton.setSelected(false);
				}
				updateUI(lmc, debug);
			}
		};

		funcLoad = new Runnable() {
			@Override
			public void run() {
				// The load and reset buttons stay disabled while compiling, so two compiles cannot
				// write into lmc and debug at the same time.
				loadButton.setEnabled(false);
				resetButton.setEnabled(false);
				logoutput.setText("");

				new Thread(new Runnable() {

					@Override
					public void run() {
						// compile returns a zero-filled 100-entry table on any failure, so a
						// failed compile clears every line mapping. The copy uses debug.length, so
						// db must hold at least 100 entries.
						int[] db = compile(lmc, sourcecode.getText());
						System.arraycopy(db, 0, debug, 0, debug.length);

						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The load and reset buttons are enabled again on the event thread
								// only after compile returns, whether it succeeded or failed.
								loadButton.setEnabled(true);
								resetButton.setEnabled(true);
							}
						});
					}
				}).start();
			}
		};

		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				funcLoad.run();
			}
		});
		// Reset does the same thing as Load: it recompiles the current editor text and reloads
		// memory from it.
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				funcLoad.run();
			}
		});
		dumpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs off the event thread because each log call pauses and then synchronises
				// with Swing. Zero cells are skipped, and the next non-zero value after a gap is
				// prefixed with its address. For example, 501 and 902 in cells 0 and 1, zeros up
				// to 9 and 5 in cell 10 print "501", "902" and "@10 5"; trailing zeros print
				// nothing.
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean skipped = false;

						log("---");

						for (int i = 0; i < 100; i++) {
							int val = lmc.readMemory(i);
							if (val != 0) {
								log((skipped ? ("@" + i + " ") : "") + val);
								skipped = false;
							} else {
								skipped = true;
							}
						}

						log("---");
					}
				}).start();
			}
		});

		stepButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				funcStep.run();
			}
		});

		loopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Step stays disabled while the loop thread runs, so only one thread steps lmc. A loop
				// thread still running when the toggle is selected again carries on by itself.
				if (loopButton.isSelected() && stepButton.isEnabled()) {
					stepButton.setEnabled(false);
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Steps until the toggle is cleared, either by the user, by halt or by
							// the crash handler in the step routine. Step is then re-enabled on
							// the event thread.
							while (loopButton.isSelected()) {
								funcStep.run();
							}
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									stepButton.setEnabled(true);
								}
							});
						}
					}).start();
				}
			}
		});

		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logoutput.setText("");
			}
		});

		instButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears the log first, then prints the help on a background thread because log
				// pauses before each line.
				logoutput.setText("");

				new Thread(new Runnable() {

					@Override
					public void run() {
						log("1xx [ADD xx] adds value at 'xx' to register");
						log("2xx [SUB xx] subs value at 'xx' from register");
						log("3xx [STA xx] stores register into address 'xx'");
						log("5xx [LDA xx] loads value at 'xx' into register");
						log("6xx [BRA xx] branches to 'xx'");
						log("7xx [BRZ xx] branches to 'xx' on zero reg.");
						log("8xx [BRP xx] branches to 'xx' on positive reg.");
						log("             (overflow-flag was not set)");
						log("901 [INP]    loads in-box value into register");
						log("902 [OUT]    puts register value into out-box");
					}
				}).start();
			}
		});

		labsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logoutput.setText("");

				new Thread(new Runnable() {

					@Override
					public void run() {
						log("Example: add two numbers in a loop");
						log("");
						log("  loop12: INP          // defined a label");
						log("          STA 99       // store in mem[99]");
						log("          INP          // request value");
						log("          ADD 99       // add value at mem[99]");
						log("          OUT          // output value");
						log("          BRA :loop12  // referred to a label");
					}
				}).start();
			}
		});

		varsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logoutput.setText("");

				new Thread(new Runnable() {

					@Override
					public void run() {
						log("The following example prints: 5,4,3,2,1");
						log("");
						log("// load value, stop if zero");
						log("LDA :var // load from mem[:var]");
						log("BRZ :end // branch to :end if zero");
						log("OUT");
						log("");
						log("// decrement mem[:var]");
						log("LDA :var // load from mem[:var]");
						log("SUB :one // sub mem[:var] which is 1");
						log("STA :var // store into mem[:var]");
						log("");
						log("BRA 0    // branch to 0");
						log("end: HLT // this is a label");
						log("var: 5   // this is a variable");
						log("zero: 0  // this is another variable");
						log("one: 1   // this is yet another variable");
						log("@99 t: 2 // this is a variable at mem[99]");
						log("");
						log("// PLEASE NOTE:");
						log("// 'BRA 0' means branch to 0");
						log("// 'BRA :zero' means branch to label 'zero'");
						log("//             which can be anywhere!");
					}
				}).start();
			}
		});

		modiButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logoutput.setText("");

				new Thread(new Runnable() {

					@Override
					public void run() {
						log("The following example modifies itself:");
						log("");
						log("// will be modified");
						log("LDA 90");
						log("BRZ :end // @99");
						log("OUT");
						log("");
						log("// modify instr.:");
						log("// load next address");
						log("LDA 0");
						log("ADD :one");
						log("STA 0");
						log("");
						log("BRA 0 // loop");
						log("end: HLT");
						log("");
						log("one: 1");
						log("");
						log("// load powers of 2");
						log("@90 2");
						log("@91 4");
						log("@92 8");
						log("@93 16");
						log("@94 32");
						log("@95 64");
						log("@96 128");
						log("@97 256");
						log("@98 512");
						log("@99 0");
						log("");
					}
				}).start();
			}
		});

		JPanel codePanel = new JPanel(new BorderLayout(8, 8));
		codePanel.add(new JLabel("Instructions:"), BorderLayout.NORTH);
		codePanel.add(sourcecode.wrapInScrollPane(), BorderLayout.CENTER);
		codePanel.add(loadButton, BorderLayout.SOUTH);

		JPanel gridPanel = new JPanel(new BorderLayout(8, 8));
		gridPanel.add(new JLabel("Memory:"), BorderLayout.NORTH);
		gridPanel.add(grid, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		buttons.add(resetButton);
		buttons.add(stepButton);
		buttons.add(loopButton);
		buttons.add(new JLabel("Register:"));
		buttons.add(registerValue);
		buttons.add(overflowFlag);
		gridPanel.add(buttons, BorderLayout.SOUTH);

		JPanel logPanel = new JPanel(new BorderLayout(8, 8));
		logPanel.add(new JLabel("Emulator logs:"), BorderLayout.NORTH);
		// Fixes the log pane's preferred width at 384. The height of 1 leaves the real height to
		// the BorderLayout.
		logPanel.add(new JScrollPane(logoutput) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(384, 1);
			}
		}, BorderLayout.CENTER);

		JPanel buttons1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
		buttons1.add(instButton);
		buttons1.add(dumpButton);
		buttons1.add(clearButton);
		JPanel buttons2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
		buttons2.add(labsButton);
		buttons2.add(varsButton);
		buttons2.add(modiButton);
		JPanel buttons12 = new JPanel(new BorderLayout(0, 2));
		buttons12.add(buttons1, BorderLayout.NORTH);
		buttons12.add(buttons2, BorderLayout.SOUTH);
		logPanel.add(buttons12, BorderLayout.SOUTH);

		JPanel gridAndLogPanel = new JPanel(new BorderLayout(8, 8));
		gridAndLogPanel.add(gridPanel, BorderLayout.CENTER);
		gridAndLogPanel.add(logPanel, BorderLayout.EAST);
		gridAndLogPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

		JPanel cp = new JPanel(new BorderLayout(8, 8));
		cp.add(codePanel, BorderLayout.CENTER);
		cp.add(gridAndLogPanel, BorderLayout.EAST);
		cp.setBorder(new EmptyBorder(8, 8, 8, 8));
		UserIO.createDefaultFrame(cp, "LMC Emulator", true);

		// Shows the instruction set in the log as soon as the window opens.
		instButton.doClick();
	}

	/**
	 * Feeds lines to the parser numbered from 1, which is why 0 can mean "no line" in the debug
	 * table. Any exception while parsing, resolving labels or loading returns a zero-filled
	 * 100-entry table after logging the cause. Memory is left unloaded if parsing or resolving
	 * fails. parser.compile returns two arrays: index 0 is the machine code and index 1 the
	 * address-to-line table. After a successful load, the display is redrawn through
	 * SwingUtil.sync and the table is returned.
	 */
	public static int[] compile(Lmc lmc, String sourcecode) {
		log("Compiling source...");

		LmcParser parser = new LmcParser();
		int lineCounter = 0;
		for (String line : Text.splitOnLines(sourcecode)) {
			lineCounter++;
			try {
				parser.feed(line, lineCounter);
			} catch (Exception exc) {
				// Stops at the first line the parser rejects, so later lines are not checked.
				log("Error on line #" + lineCounter + ": '" + line + "'");
				return new int[100];
			}
		}

		int[][] machinecodeAndDebug;
		try {
			machinecodeAndDebug = parser.compile();
		} catch (Exception exc) {
			log("Failed to resolve labels: " + exc.getMessage());
			return new int[100];
		}
		int[] machinecode = machinecodeAndDebug[0];
		int[] debug = machinecodeAndDebug[1];
		log("Compilation successful.");

		try {
			lmc.load(machinecode);
		} catch (Exception exc) {
			log("Error: " + exc.getMessage());
			return new int[100];
		}

		log("Loaded machinecode into memory.");

		SwingUtil.sync(new Runnable() {
			@Override
			public void run() {
				updateUI(lmc, debug);
			}
		});
		return debug;
	}

	/**
	 * Calls HighLevel.sleep(100) before every line, so long listings appear gradually and callers
	 * are expected to be off the event thread.
	 */
	public static void log(final String line) {
		HighLevel.sleep(100);
		SwingUtil.sync(new Runnable() {
			@Override
			public void run() {
				// Adds a separator only between lines, so the first line has no blank line before
				// it, while log("") later on produces an empty line.
				if (!logoutput.getText().isEmpty()) {
					logoutput.append("\r\n");
				}
				logoutput.append(line);
			}
		});
	}

	/**
	 * -1 means no line has been highlighted yet. A value of 0 comes from an unmapped address and
	 * is never styled as current.
	 */
	private static int current_line = -1;

	/**
	 * Restyles the previously highlighted line before choosing a new one, so at most one line
	 * keeps the current-line background.
	 */
	public static void updateUI(Lmc lmc, int[] debug) {
		if (current_line != -1) {
			sourcecode.applyStyleOnLine("previousline", current_line);
		}
		if (lmc.getLastInstructionPointer() != -1) {
			// The source line comes from debug, indexed by the instruction that just ran, the cell
			// drawn red below. A zero entry means no source line, so line 0 is never highlighted.
			// The line found here is remembered so the next call can clear its highlight.
			current_line = debug[lmc.getLastInstructionPointer()];
			if (current_line != 0) {
				sourcecode.applyStyleOnLine("currentline", current_line);
			}
		}

		for (int i = 0; i < 100; i++) {
			// Red marks the cell of the last instruction and green the cell from getLastReference;
			// red wins when they are the same cell. For example, if LDA 90 just ran from cell 0
			// and getLastReference reports 90, cell 0 gets a red border, cell 90 a green one and
			// every other cell a blue one.
			Color color = (lmc.getLastInstructionPointer() == i) ? Color.RED : (lmc.getLastReference() == i) ? Color.GREEN : Color.BLUE;

			memoryCells[i].setText(String.valueOf(lmc.readMemory(i)));
			memoryCells[i].setHorizontalAlignment(JTextField.RIGHT);
			memoryCells[i].setEditable(false);
			memoryCells[i].setBackground(Color.WHITE);
			memoryCells[i].setForeground(Color.GRAY);
			memoryCells[i].setBorder(new LineBorder(color));
		}

		registerValue.setText(String.valueOf(lmc.readRegister()));
		registerValue.setHorizontalAlignment(JTextField.RIGHT);
		registerValue.setEditable(false);
		registerValue.setBackground(Color.WHITE);
		registerValue.setForeground(Color.GRAY);
		registerValue.setBorder(new LineBorder(Color.GRAY));

		// The checkbox only displays the flag; it is disabled so it cannot be toggled by hand.
		overflowFlag.setSelected(lmc.getOverflowFlag());
		overflowFlag.setEnabled(false);
	}
}
