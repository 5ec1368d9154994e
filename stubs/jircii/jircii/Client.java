/*
 * A plain stand-in for the jIRCii IRC client's part in handing a bot script over to SleepyBot,
 * and no more. jIRCii is a host program that no registry serves and that is not rebuilt here.
 */
package jircii;

import java.io.IOException;

import org.ralvivex.sleepybot.jIRCiiBridge;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.runtime.ScriptInstance;
import sleep.runtime.ScriptLoader;
import sleep.runtime.SleepUtils;

/** Loads a script the way the client does, with jIRCiiBridge and a &call for its command line. */
public class Client {
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: java -cp sleepybot-all.jar jircii.Client <scriptfilename>");
            System.exit(1);
        }
        ScriptLoader loader = new ScriptLoader();
        loader.addGlobalBridge(new Loadable() {
            public boolean scriptLoaded(ScriptInstance script) {
                // &call runs a command of the client's command line; here it only shows it.
                script.getScriptEnvironment().getEnvironment().put("&call", (Function) (name, instance, arguments) -> {
                    System.out.println("jircii> " + BridgeUtilities.getString(arguments, ""));
                    return SleepUtils.getEmptyScalar();
                });
                return true;
            }

            public boolean scriptUnloaded(ScriptInstance script) {
                return true;
            }
        });
        loader.addGlobalBridge(new jIRCiiBridge());
        // The script's code is not run: the bridge hands the script over as it is loaded.
        loader.loadScript(args[0]);
    }
}
