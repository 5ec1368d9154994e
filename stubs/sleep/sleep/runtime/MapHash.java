/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The hash that scripts make and write. */
class MapHash implements ScalarHash {
    private final Map<String, Scalar> values = new LinkedHashMap<String, Scalar>();

    public synchronized Scalar getAt(Scalar key) {
        Scalar slot = values.get(key.toString());
        if (slot == null) {
            slot = SleepUtils.getEmptyScalar();
            values.put(key.toString(), slot);
        }
        return slot;
    }

    /** The keys whose slots hold a value; a slot only read stays out. */
    public synchronized ScalarArray keys() {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, Scalar> entry : values.entrySet()) {
            if (entry.getValue().objectValue() != null) {
                keys.add(entry.getKey());
            }
        }
        return new CollectionWrapper(keys);
    }

    public synchronized void remove(Scalar key) {
        values.remove(key.toString());
    }

    public String toString() {
        return values.toString();
    }
}
