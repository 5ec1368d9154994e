/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.Hashtable;

import sleep.interfaces.Variable;

/** One level of variables. */
class Level implements Variable {
    private final Hashtable<String, Scalar> values = new Hashtable<String, Scalar>();

    public Scalar getScalar(String name) {
        return values.get(name);
    }

    public void putScalar(String name, Scalar value) {
        values.put(name, value);
    }
}
