/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import sleep.engine.Block;
import sleep.error.RuntimeWarningWatcher;
import sleep.error.ScriptWarning;

/** One loaded script: its code, environment, variables and warning watchers. */
public class ScriptInstance {
    private final String name;
    private final Block code;
    private final ScriptVariables variables = new ScriptVariables();
    private final ScriptEnvironment environment = new ScriptEnvironment(this);
    private final List<RuntimeWarningWatcher> watchers = new CopyOnWriteArrayList<RuntimeWarningWatcher>();

    ScriptInstance(String name, Block code) {
        this.name = name;
        this.code = code;
    }

    /** The script's path as it was given to the loader. */
    public String getName() {
        return name;
    }

    public ScriptEnvironment getScriptEnvironment() {
        return environment;
    }

    public ScriptVariables getScriptVariables() {
        return variables;
    }

    /** Runs the top-level statements, which define the subs. */
    public Scalar runScript() {
        Scalar result = code.evaluate(environment);
        environment.clearReturn();
        return result;
    }

    /** Calls the function under the name ("&name") with the arguments, first on top. */
    public Scalar callFunction(String function, Stack args) {
        return environment.call(function, args);
    }

    public void addWarningWatcher(RuntimeWarningWatcher watcher) {
        watchers.add(watcher);
    }

    void warn(String message, int line) {
        ScriptWarning warning = new ScriptWarning(name, line, message);
        for (RuntimeWarningWatcher watcher : watchers) {
            watcher.processScriptWarning(warning);
        }
    }
}
