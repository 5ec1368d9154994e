package org.ralvivex.sleepybot;

import java.io.File;
import java.util.Stack;

import sleep.interfaces.Loadable;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * This is a loadable that can be loaded from inside of jIRCii, that 
 * will unload the script from jIRCii and start up sleepybot with the
 * script's file.
 */
public class jIRCiiBridge implements Loadable {
    /** 
     * Whenever we get loaded and no @arguments are set, unload the
     * script from jIRCii and start up sleepybot with its bot file.
     */ 
    public boolean scriptLoaded(ScriptInstance script) {
        // Extract the filename for this script.
        String fileName = script.getName(); 
        // Only the last path component is used for /unload, while the full name is passed to
        // runBot.
        String botFileName = new File(script.getName()).getName();

        // Only hand the script over when there are no @arguments.
        if (script.getScriptEnvironment().getScalar("@arguments") == null) { 
            System.out.println("jIRCiiBridge.loadedScript: " + fileName);

            // Call &call with an /unload command so this script gets unloaded.
            Stack args = new Stack(); 
            args.push(SleepUtils.getScalar("/unload " + botFileName));
            // The script is unloaded through jIRCii's own /unload command before sleepybot starts
            // on the same file.
            script.callFunction("&call", args);

            // Run sleepybot with this bot.
            Main.runBot(fileName);
        }

        // Loading always succeeds, even when the script is not handed over.
        return true;
    }

    public boolean scriptUnloaded(ScriptInstance script) {
        return true; 
    }
}
