/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.error;

/** Told of every runtime warning of a script it was added to. */
public interface RuntimeWarningWatcher {
    void processScriptWarning(ScriptWarning warning);
}
