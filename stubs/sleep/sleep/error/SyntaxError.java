/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.error;

/** One syntax error of a script, with its line and the code of that line. */
public class SyntaxError {
    private final String description;
    private final String code;
    private final int line;

    public SyntaxError(String description, String code, int line) {
        this.description = description;
        this.code = code;
        this.line = line;
    }

    public String getDescription() {
        return description;
    }

    public String getCodeSnippet() {
        return code;
    }

    public int getLineNumber() {
        return line;
    }
}
