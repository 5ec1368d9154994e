/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.error;

import java.io.File;

/** A runtime warning: a call to a missing function or predicate, or a flagged error. */
public class ScriptWarning {
    private final String script;
    private final int line;
    private final String message;

    public ScriptWarning(String script, int line, String message) {
        this.script = script;
        this.line = line;
        this.message = message;
    }

    /** The script's file name without its folders. */
    public String getNameShort() {
        return new File(script).getName();
    }

    public int getLineNumber() {
        return line;
    }

    public String getMessage() {
        return message;
    }
}
