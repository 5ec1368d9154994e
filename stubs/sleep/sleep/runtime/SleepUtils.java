/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.Collection;

/** Makes scalars; each call gives a new one. */
public class SleepUtils {
    /** Text, or the empty scalar for null. */
    public static Scalar getScalar(String value) {
        return new Scalar(value);
    }

    public static Scalar getScalar(int value) {
        return new Scalar(Integer.valueOf(value));
    }

    public static Scalar getScalar(long value) {
        return new Scalar(Long.valueOf(value));
    }

    public static Scalar getScalar(double value) {
        return new Scalar(Double.valueOf(value));
    }

    /** A Java object, or the empty scalar for null. */
    public static Scalar getScalar(Object value) {
        return new Scalar(value);
    }

    public static Scalar getEmptyScalar() {
        return new Scalar(null);
    }

    /** A new, empty array that can be written. */
    public static Scalar getArrayScalar() {
        return new Scalar(new ListArray());
    }

    public static Scalar getArrayScalar(ScalarArray array) {
        return new Scalar(array);
    }

    /** A new, empty hash that can be written. */
    public static Scalar getHashScalar() {
        return new Scalar(new MapHash());
    }

    public static Scalar getHashScalar(ScalarHash hash) {
        return new Scalar(hash);
    }

    /** A read-only array over the collection. */
    public static Scalar getArrayWrapper(Collection values) {
        return new Scalar(new CollectionWrapper(values));
    }
}
