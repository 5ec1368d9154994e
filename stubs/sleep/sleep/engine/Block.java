/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.engine;

import sleep.runtime.Scalar;
import sleep.runtime.ScriptEnvironment;

/** The parsed statements of a script, a sub or a closure. */
public abstract class Block {
    /**
     * Runs the statements in whatever variable levels are on top and stops at a return. Gives the
     * returned value (the empty scalar when there is none), which the environment keeps until
     * clearReturn.
     */
    public abstract Scalar evaluate(ScriptEnvironment environment);
}
