/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The array that scripts make and write. */
class ListArray implements ScalarArray {
    private final List<Scalar> values = new ArrayList<Scalar>();

    public void push(Scalar value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    /** Iterates over a copy, so a loop may change the array. */
    public Iterator scalarIterator() {
        return new ArrayList<Scalar>(values).iterator();
    }

    /** The slot at the index, growing the array with empty scalars to reach it. */
    Scalar slot(int index) {
        while (values.size() <= index) {
            values.add(SleepUtils.getEmptyScalar());
        }
        return values.get(index);
    }

    public String toString() {
        return values.toString();
    }
}
