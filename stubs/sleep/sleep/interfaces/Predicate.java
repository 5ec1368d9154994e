/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.interfaces;

import java.util.Stack;

import sleep.runtime.ScriptInstance;

/** Decides a condition written "-name operand" for a keyword registered with ParserConfig. */
public interface Predicate {
    boolean decide(String name, ScriptInstance script, Stack args);
}
