/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.Iterator;

/** A Sleep array. */
public interface ScalarArray {
    /** Adds the value at the end. */
    void push(Scalar value);

    int size();

    /** The elements in order, as scalars. */
    Iterator scalarIterator();
}
