/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.interfaces;

import sleep.runtime.Scalar;

/** One level of variables, keyed by the whole name with its sigil ($x, @a, %h, $1). */
public interface Variable {
    /** The scalar stored under name, or null when there is none. */
    Scalar getScalar(String name);

    void putScalar(String name, Scalar value);
}
