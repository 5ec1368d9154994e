/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

/** A Sleep hash, keyed by text. */
public interface ScalarHash {
    /** The slot stored under the key; a hash that can be written creates it when missing. */
    Scalar getAt(Scalar key);

    /** The keys as text scalars. */
    ScalarArray keys();

    void remove(Scalar key);
}
