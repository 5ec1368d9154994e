/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sleep.interfaces.Loadable;

/** Reads and parses scripts and hands each one to the global bridges. */
public class ScriptLoader {
    private final List<Loadable> bridges = new ArrayList<Loadable>();
    private ScriptEnvironment first;

    public void addGlobalBridge(Loadable bridge) {
        bridges.add(bridge);
    }

    /**
     * Reads and parses the file, then calls scriptLoaded of every bridge in the order they were
     * added. The script is not run. Throws a YourCodeSucksException with every syntax error.
     */
    public ScriptInstance loadScript(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
        ScriptInstance script = new ScriptInstance(name, new Parser(text).parse());
        if (first == null) {
            first = script.getScriptEnvironment();
        }
        for (Loadable bridge : bridges) {
            bridge.scriptLoaded(script);
        }
        return script;
    }

    public ScriptEnvironment getFirstScriptEnvironment() {
        return first;
    }
}
