/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.bridges;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sleep.interfaces.Variable;
import sleep.runtime.Scalar;
import sleep.runtime.ScalarArray;

/** A read-only array of $1 .. $(end - 1) of one variable level: a call's @_. */
public class ArgumentArray implements ScalarArray {
    private final int end;
    private final Variable level;

    public ArgumentArray(int end, Variable level) {
        this.end = end;
        this.level = level;
    }

    public void push(Scalar value) {
        throw new UnsupportedOperationException("@_ is read-only");
    }

    public int size() {
        return end - 1;
    }

    public Iterator scalarIterator() {
        List<Scalar> values = new ArrayList<Scalar>();
        for (int x = 1; x < end; x++) {
            values.add(level.getScalar("$" + x));
        }
        return values.iterator();
    }
}
