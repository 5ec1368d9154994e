/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.bridges;

import java.util.Stack;

import sleep.engine.Block;
import sleep.interfaces.Function;
import sleep.interfaces.Variable;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptEnvironment;
import sleep.runtime.ScriptInstance;
import sleep.runtime.ScriptVariables;
import sleep.runtime.SleepUtils;

/** A sub or a { ... } value: a block of code that runs with its own variable levels. */
public class SleepClosure implements Function {
    public static final Class<SleepClosure> CLOSURE_CLASS = SleepClosure.class;

    private final Block code;

    public SleepClosure(Block code) {
        this.code = code;
    }

    public Scalar evaluate(String name, ScriptInstance script, Stack args) {
        return callClosure(name, script, args);
    }

    /** Runs the code with $0 the name, $1.. the arguments and @_ all of them; gives its return. */
    public Scalar callClosure(String name, ScriptInstance script, Stack args) {
        ScriptVariables vars = script.getScriptVariables();
        ScriptEnvironment env = script.getScriptEnvironment();
        vars.pushClosureLevel(this);
        vars.pushLocalLevel();
        try {
            Variable local = vars.getLocalVariables();
            vars.setScalarLevel("$0", SleepUtils.getScalar(name), local);
            int x = 1;
            while (!args.isEmpty()) {
                vars.setScalarLevel("$" + x++, (Scalar) args.pop(), local);
            }
            vars.setScalarLevel("@_", SleepUtils.getArrayScalar(new ArgumentArray(x, local)), local);
            Scalar result = code.evaluate(env);
            env.clearReturn();
            return result;
        }
        finally {
            vars.popLocalLevel();
            vars.popClosureLevel();
        }
    }
}
