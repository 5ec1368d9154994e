/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.error;

import java.util.LinkedList;

/** Thrown when a script does not parse; holds every syntax error found in it. */
public class YourCodeSucksException extends RuntimeException {
    private final LinkedList<SyntaxError> errors;

    public YourCodeSucksException(LinkedList<SyntaxError> errors) {
        super(errors.size() + " syntax error(s), the first at line " + errors.getFirst().getLineNumber()
                + ": " + errors.getFirst().getDescription());
        this.errors = errors;
    }

    public LinkedList<SyntaxError> getErrors() {
        return errors;
    }
}
