/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.LinkedList;

import sleep.bridges.SleepClosure;
import sleep.interfaces.Variable;

/**
 * A script's variables: the globals, a stack of closure levels and a stack of local levels. Each
 * thread that runs the script (IRC events, timers, DCC chats) has stacks of its own.
 */
public class ScriptVariables {
    private final Level globals = new Level();
    private final ThreadLocal<LinkedList<Variable>> closures = ThreadLocal.withInitial(LinkedList::new);
    private final ThreadLocal<LinkedList<Variable>> locals = ThreadLocal.withInitial(LinkedList::new);

    public Variable getGlobalVariables() {
        return globals;
    }

    /** Enters the closure: a new level for the variables of its own. */
    public void pushClosureLevel(SleepClosure closure) {
        closures.get().push(new Level());
    }

    public void popClosureLevel() {
        closures.get().pop();
    }

    public void pushLocalLevel() {
        locals.get().push(new Level());
    }

    public void popLocalLevel() {
        locals.get().pop();
    }

    /** The top local level, or null outside of any call. */
    public Variable getLocalVariables() {
        return locals.get().peek();
    }

    public void setScalarLevel(String name, Scalar value, Variable level) {
        level.putScalar(name, value);
    }

    /** The top local level, then the top closure level, then the globals; null when unset. */
    Scalar getScalar(String name) {
        for (Variable level : new Variable[] { locals.get().peek(), closures.get().peek(), globals }) {
            Scalar value = level == null ? null : level.getScalar(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
