/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.interfaces;

import sleep.runtime.ScriptInstance;

/** A bridge that puts its functions, predicates and variables into each script loaded. */
public interface Loadable {
    boolean scriptLoaded(ScriptInstance script);

    boolean scriptUnloaded(ScriptInstance script);
}
