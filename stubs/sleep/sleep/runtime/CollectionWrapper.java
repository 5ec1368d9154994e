/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A read-only Sleep array over a Java collection. */
public class CollectionWrapper implements ScalarArray {
    private final Collection values;

    public CollectionWrapper(Collection values) {
        this.values = values;
    }

    public void push(Scalar value) {
        throw new UnsupportedOperationException("the array is read-only");
    }

    public int size() {
        return values.size();
    }

    public Iterator scalarIterator() {
        List<Scalar> scalars = new ArrayList<Scalar>();
        for (Object value : values) {
            scalars.add(value instanceof Scalar ? (Scalar) value : SleepUtils.getScalar(value));
        }
        return scalars.iterator();
    }

    public String toString() {
        return values.toString();
    }
}
