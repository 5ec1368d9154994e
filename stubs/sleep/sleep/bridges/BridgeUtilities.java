/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.bridges;

import java.util.Stack;

import sleep.runtime.Scalar;
import sleep.runtime.ScalarArray;
import sleep.runtime.ScalarHash;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/** Takes a function's arguments off its stack, one scalar per call, first argument first. */
public class BridgeUtilities {
    /** The scalar's Java value; null on an empty stack or for the empty scalar. */
    public static Object getObject(Stack args) {
        return getScalar(args).objectValue();
    }

    /** The next argument, or the empty scalar on an empty stack. */
    public static Scalar getScalar(Stack args) {
        return args.isEmpty() ? SleepUtils.getEmptyScalar() : (Scalar) args.pop();
    }

    public static String getString(Stack args, String defaultValue) {
        return args.isEmpty() ? defaultValue : getScalar(args).toString();
    }

    public static int getInt(Stack args) {
        return getInt(args, 0);
    }

    public static int getInt(Stack args, int defaultValue) {
        return args.isEmpty() ? defaultValue : getScalar(args).intValue();
    }

    public static long getLong(Stack args) {
        return getLong(args, 0);
    }

    public static long getLong(Stack args, long defaultValue) {
        return args.isEmpty() ? defaultValue : getScalar(args).longValue();
    }

    /** The array the next argument holds, or null. */
    public static ScalarArray getArray(Stack args) {
        return getScalar(args).getArray();
    }

    /** The hash the next argument holds, or null. */
    public static ScalarHash getHash(Stack args) {
        return getScalar(args).getHash();
    }

    /** A closure value, or a "&name" text naming a sub of the script; else null. */
    public static SleepClosure getFunction(Stack args, ScriptInstance script) {
        Object function = getObject(args);
        if (function instanceof String) {
            function = script.getScriptEnvironment().getFunction((String) function);
        }
        return function instanceof SleepClosure ? (SleepClosure) function : null;
    }

    /** A "key => value" argument, or "key=value" text split at its first '='. */
    public static KeyValuePair getKeyValuePair(Stack args) {
        Scalar value = getScalar(args);
        if (value.objectValue() instanceof KeyValuePair) {
            return (KeyValuePair) value.objectValue();
        }
        String text = value.toString();
        int split = text.indexOf('=');
        if (split < 0) {
            return new KeyValuePair(value, SleepUtils.getEmptyScalar());
        }
        return new KeyValuePair(SleepUtils.getScalar(text.substring(0, split)),
                SleepUtils.getScalar(text.substring(split + 1)));
    }
}
