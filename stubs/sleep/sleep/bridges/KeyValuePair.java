/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.bridges;

import sleep.runtime.Scalar;

/** The value of "key => value" in a call's arguments. */
public class KeyValuePair {
    private final Scalar key;
    private final Scalar value;

    public KeyValuePair(Scalar key, Scalar value) {
        this.key = key;
        this.value = value;
    }

    public Scalar getKey() {
        return key;
    }

    public Scalar getValue() {
        return value;
    }

    public String toString() {
        return key + "=" + value;
    }
}
