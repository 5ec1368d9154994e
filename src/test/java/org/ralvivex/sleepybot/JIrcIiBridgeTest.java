/*
 * Runs jircii.Client.main on a script written to a temporary folder, with a local IrcServer as the
 * script's server. It checks that a bot on that script registers, and that the output shows the
 * bridge received the file before the client unloaded it.
 */
package org.ralvivex.sleepybot;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: the jIRCii client (its stand-in) loads a script, and jIRCiiBridge hands it to a bot. */
public class JIrcIiBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientUnloadsTheScriptAndABotStartsOnIt() throws Exception {
        try (IrcServer irc = new IrcServer()) {
            // Capturing comes before main so the bridge's and client's lines land in the buffer;
            // closing the server at the end of the try puts standard output and error back.
            ByteArrayOutputStream printed = IrcServer.capture();
            String file = IrcServer.write(folder.getRoot(), "handed.sl", "sub init { connectServer('127.0.0.1', " + irc.port() + "); }\n");
            jircii.Client.main(new String[] { file });
            irc.expect("NICK SleepyBot");
            assertTrue(printed.toString(), printed.toString().contains("jIRCiiBridge.loadedScript: " + file + "\njircii> /unload handed.sl\n"));
        }
    }
}
