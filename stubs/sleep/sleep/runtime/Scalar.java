/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

/**
 * One value: nothing (the empty scalar), text, an Integer, Long or Double, an array, a hash or
 * any Java object.
 */
public class Scalar {
    private Object value;

    Scalar(Object value) {
        this.value = value;
    }

    /** The array this scalar holds, or null. */
    public ScalarArray getArray() {
        return value instanceof ScalarArray ? (ScalarArray) value : null;
    }

    /** The hash this scalar holds, or null. */
    public ScalarHash getHash() {
        return value instanceof ScalarHash ? (ScalarHash) value : null;
    }

    /** The number, or the number that the text reads as (0 when it is none). */
    public int intValue() {
        return number().intValue();
    }

    public long longValue() {
        return number().longValue();
    }

    /** The value as stored; "" for the empty scalar. */
    public Object getValue() {
        return value == null ? "" : value;
    }

    /** The value as stored; null for the empty scalar. */
    public Object objectValue() {
        return value;
    }

    /** Takes the other scalar's value; an array or hash is then shared, not copied. */
    public void setValue(Scalar other) {
        value = other.value;
    }

    public String toString() {
        return value == null ? "" : value.toString();
    }

    Number number() {
        if (value instanceof Number) {
            return (Number) value;
        }
        String text = toString().trim();
        try {
            long whole = Long.parseLong(text);
            return whole == (int) whole ? (Number) Integer.valueOf((int) whole) : (Number) Long.valueOf(whole);
        }
        catch (NumberFormatException notWhole) {
            try {
                return Double.valueOf(text);
            }
            catch (NumberFormatException notNumber) {
                return 0;
            }
        }
    }

    /** False for the empty scalar, "", "0" and the number 0; true for anything else. */
    boolean truth() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = toString();
        return !text.equals("") && !text.equals("0");
    }
}
