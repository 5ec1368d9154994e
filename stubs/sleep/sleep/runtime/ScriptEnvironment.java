/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.Hashtable;
import java.util.Stack;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;

/**
 * What a running script sees: its functions ("&name") and predicates ("-name"), its variables,
 * the value of a return being made and the line of the statement running.
 */
public class ScriptEnvironment {
    private final ScriptInstance script;
    private final Hashtable environment = new Hashtable();
    private final ThreadLocal<Scalar> returned = new ThreadLocal<Scalar>();
    private final ThreadLocal<Integer> line = ThreadLocal.withInitial(() -> 0);

    ScriptEnvironment(ScriptInstance script) {
        this.script = script;
        // The one function of the language's own.
        environment.put("&println", (Function) (name, instance, args) -> {
            System.out.println(BridgeUtilities.getString(args, ""));
            return SleepUtils.getEmptyScalar();
        });
    }

    /** The functions and predicates, keyed by their names with the & or -. */
    public Hashtable getEnvironment() {
        return environment;
    }

    /** The function under the name, or null. */
    public Function getFunction(String name) {
        Object function = environment.get(name);
        return function instanceof Function ? (Function) function : null;
    }

    /** The variable as the running code sees it, or null when it is not set. */
    public Scalar getScalar(String name) {
        return script.getScriptVariables().getScalar(name);
    }

    public ScriptVariables getScriptVariables() {
        return script.getScriptVariables();
    }

    /** Reports the error to the script's warning watchers, with the line running. */
    public void flagError(String message) {
        script.warn(message, line.get());
    }

    /** Ends the return being made, so that code can run again. */
    public void clearReturn() {
        returned.remove();
    }

    ScriptInstance getScriptInstance() {
        return script;
    }

    int getLine() {
        return line.get();
    }

    void setLine(int number) {
        line.set(number);
    }

    void setReturn(Scalar value) {
        returned.set(value);
    }

    /** The value of the return being made, or null when none is. */
    Scalar getReturn() {
        return returned.get();
    }

    /** Calls the function under the name; a missing one is warned of and gives the empty scalar. */
    Scalar call(String name, Stack args) {
        Function function = getFunction(name);
        if (function == null) {
            flagError("Attempted to call non-existent function " + name);
            return SleepUtils.getEmptyScalar();
        }
        Scalar result = function.evaluate(name, script, args);
        return result == null ? SleepUtils.getEmptyScalar() : result;
    }
}
