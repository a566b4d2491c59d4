/*
 * Reports a failed TeX-to-MathML conversion, holding the input, message and row/column position.
 * TeX2MathML.translate fills it from ParseException or TokenMgrError, or with -1 for both position
 * values after an InternalError. getMessage formats these into a multi-line report.
 */
package jp.gr.java_conf.ccs2.tool.tex2sdoc.math;

/**
 * TeX-MathML 変換に関する例外。
 *
 */
public class TeX2MathMLException extends Exception {
    String input;
    String message;
    int rows;
    int cols;

    public TeX2MathMLException(String input, String message, int rows, int cols) {
        // No message goes to the superclass because getMessage is overridden to build the text
        // from these fields.
        super();
        this.input = input;
        this.message = message;
        this.rows = rows;
        this.cols = cols;
    }

    public String getErrorInput() {
        return input;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getErrorRows() {
        return rows;
    }

    public int getErrorCols() {
        return cols;
    }

    /**
     * The report gives the message in brackets, then the input between dashed lines, then the row
     * and column.
     */
    public String getMessage() {
        StringBuffer buf = new StringBuffer();
        buf.append("TeX2MathML got error ["
            + message + "]" + "\n");
        buf.append("----(input)----------------------------" + "\n");
        buf.append(input + "\n");
        buf.append("---------------------------------------" + "\n");
        buf.append("Rows:" + rows + "   Cols:" + cols + "\n");
        return buf.toString();
    }
}
