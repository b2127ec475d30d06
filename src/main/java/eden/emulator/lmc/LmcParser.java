/*
 * Assembles source lines into a 100-cell memory image. feed takes one line at a time and strips
 * any // comment. It then reads whitespace-separated tokens: name: defines a label, :name
 * references one, @n places the line at cell n, and any other token is a mnemonic or number added
 * into the instruction. Lines without @ fill cells in order. compile adds each referenced label's
 * cell to its instruction and returns the image along with a cell-to-source-line table.
 */
package eden.emulator.lmc;

import craterstudio.text.Text;
import craterstudio.text.TextValues;

import java.util.HashMap;
import java.util.Map;

/**
 * HLT     000
 * ADD 1xx
 * SUB 2xx
 *
 * LDA 5xx
 * STA 3xx
 *
 * BRA 6xx
 * BRZ 7xx
 * BRP 8xx
 *
 * INP 901
 * OUT 902
 */
public class LmcParser {
    /**
     * Label name to cell index.
     */
    private final Map<String, Integer> labelToOffset = new HashMap<>();
    /**
     * Indexed by cell; cells no line fills assemble to 0.
     */
    private final LineResult[] results = new LineResult[100];
    /**
     * Next cell for lines without @; lines placed with @ do not move it.
     */
    private int resultOffset;
    /**
     * Source line for each cell, 0 where no line was placed.
     */
    private final int[] instrToLineNumber = new int[100];

    public int[][] compile () {
        resolveLabels();
        int[] instrs = convertToMachineCode();

        return new int[][] {instrs, instrToLineNumber.clone()};
    }

    public void feed (String line, int lineNumber) {
        line = Text.beforeIfAny(line, "//");

        line = line.trim();
        if (line.isEmpty()) {
            return;
        }

        String[] parts = Text.splitOnWhiteSpace(line);

        int absolute = -1;
        LineResult result = new LineResult();

        for (final String part : parts) {
            if (part.startsWith("@")) {
                absolute = parseInstr(line, part.substring(1), 99);
                continue;
            }

            if (part.endsWith(":")) {
                result.label = part.substring(0, part.length() - 1);
                continue;
            }

            if (part.startsWith(":")) {
                result.reference = part.substring(1);
                continue;
            }

            // The first value may be up to 999, but once it is nonzero, extra tokens are limited
            // to 99. For example, "ADD 5" gives 100 + 5 = 105, "ADD 150" is rejected, and "5"
            // alone is plain data.
            result.instruction += parseInstr(line, part, result.instruction > 0 ? 99 : 999);
        }

        if (result.label != null) {
            // put returns the earlier cell when the name was already taken, which is how
            // duplicates are detected.
            if (labelToOffset.put(result.label, absolute == -1 ? resultOffset : absolute) != null) {
                throw new IllegalStateException("duplicate label: '" + result.label + "'");
            }
        }

        // Post-increment gives this line the current cell. More than 100 sequential lines overflow
        // the array, and a later line at a taken cell replaces the earlier one.
        int resultOffset = absolute == -1 ? this.resultOffset++ : absolute;
        results[resultOffset] = result;
        instrToLineNumber[resultOffset] = lineNumber;
    }

    class LineResult {
        String label;
        int instruction;
        String reference;
    }

    private void resolveLabels () {
        for (LineResult line : results) {
            if (line == null) {
                continue;
            }

            if (line.reference == null) {
                continue;
            }

            Integer offset = labelToOffset.get(line.reference);
            if (offset == null) {
                throw new IllegalStateException("undefined label: '" + line.reference + "'");
            }

            // Clearing the reference keeps a second compile from adding the offset again. For
            // example, BRZ :end with end at cell 8 gives 700 + 8 = 708.
            line.reference = null;
            line.instruction += offset;
        }
    }

    private int[] convertToMachineCode () {
        int[] instructions = new int[100];
        for (int i = 0; i < instructions.length; i++) {
            if (results[i] == null) {
                instructions[i] = 0;
            } else {
                instructions[i] = results[i].instruction;
            }
        }
        return instructions;
    }

    private int parseInstr (String line, String part, int max) {
        // -1 marks "not a number", so the text "-1" falls through to the mnemonic lookup and is
        // rejected.
        int instr = TextValues.tryParseInt(part, -1);
        if (instr == -1) {
            Integer got = mnemonicToInstruction.get(part);
            if (got == null) {
                throw new IllegalStateException("invalid line: " + line);
            }
            instr = got;
        }

        if (instr < 0 || instr > max) {
            throw new IllegalStateException("invalid line: " + line);
        }

        return instr;
    }

    private static final Map<String, Integer> mnemonicToInstruction = new HashMap<>();

    static {
        // 000 is an octal literal, but its value is still 0.
        mnemonicToInstruction.put("HLT", 000);
        mnemonicToInstruction.put("ADD", 100);
        mnemonicToInstruction.put("SUB", 200);
        mnemonicToInstruction.put("LDA", 500);
        mnemonicToInstruction.put("STA", 300);
        mnemonicToInstruction.put("BRA", 600);
        mnemonicToInstruction.put("BRZ", 700);
        mnemonicToInstruction.put("BRP", 800);
        mnemonicToInstruction.put("INP", 901);
        mnemonicToInstruction.put("OUT", 902);
    }
}
