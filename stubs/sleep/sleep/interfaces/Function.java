/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.interfaces;

import java.util.Stack;

import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;

/** A function a script calls by name; the first argument is on top of the stack. */
public interface Function {
    Scalar evaluate(String name, ScriptInstance script, Stack args);
}
