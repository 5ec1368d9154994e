/*
 * Starts bots on scripts written to the fixture's folder and checks what reaches the local server
 * and what is printed. The scripts cover a normal connection, a script with no &init, a syntax
 * error, extra arguments and a warning from top-level code. A missing file is also checked.
 */
package org.ralvivex.sleepybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import sleep.error.YourCodeSucksException;

/** Job 1: a bot started from a script, and the start's error paths. */
public class StartTest extends BotFixture {
    public StartTest() throws IOException {
    }

    @Test
    public void scriptConnectsAndAnswersChannelMessages() throws Exception {
        // irc.start passes the server's port as @arguments[1], which is how &init finds the
        // server.
        bot = irc.start(folder.getRoot(), "sub init { connectServer('127.0.0.1', @arguments[1]); }\n"
                + "sub onMessage { if ($5 eq '!hello') {\n"
                + "  sendRawLine(\"ANSWER $1 $2 $3 $4 $5 \" . %_['sender'] . ' ' . %_['channel']);\n"
                + "} }\n");
        irc.expect("NICK SleepyBot");
        irc.send(":alice!al@host.test PRIVMSG #chan :!hello");
        // The line traces the parameters: $1 is the channel, $2 the nick, $3 the login, $4 the
        // host and $5 the text. The %_ entries repeat the sender and the channel.
        assertEquals("ANSWER #chan alice al host.test !hello alice #chan", irc.expect("ANSWER"));
    }

    @Test
    public void scriptWithoutInitIsRefused() throws Exception {
        try {
            irc.start(folder.getRoot(), "sub onConnect { }\n");
            fail("a script without &init started");
        }
        catch (RuntimeException expected) {
            // The refusal is a plain RuntimeException, so only its message tells it apart from
            // other failures.
            assertEquals("missing init function", expected.getMessage());
        }
    }

    @Test
    public void syntaxErrorsArePrintedWithTheirLinesAndInitIsNotCalled() throws Exception {
        ByteArrayOutputStream printed = IrcServer.capture();
        try {
            // The broken statement sits on the script's second line, which the printed error must
            // cite.
            irc.start(folder.getRoot(), "sub init { connectServer('127.0.0.1', @arguments[1]); }\n$x = ;\n");
            fail("a script with a syntax error started");
        }
        catch (YourCodeSucksException expected) {
        }
        assertTrue(printed.toString(), printed.toString().contains(" at 2: $x = ;"));
        // With no NICK among the received lines, connectServer in &init never ran.
        assertFalse(irc.received.contains("NICK SleepyBot"));
    }

    @Test
    public void everyArgumentIsKeptInOrder() throws Exception {
        String file = IrcServer.write(folder.getRoot(), "bot.sl", "sub init { connectServer('127.0.0.1', @arguments[1]);\n"
                + "  sendRawLine('ARGS ' . @arguments[2] . @arguments[3] . @arguments[4]); }\n");
        // Index 0 is the script and 1 the port. The duplicate "a" must survive, so the expected
        // concatenation is "aab".
        bot = new ScriptedBot(new String[] { file, String.valueOf(irc.port()), "a", "a", "b" });
        assertEquals("ARGS aab", irc.expect("ARGS"));
    }

    @Test
    public void warningOfTopLevelCodeIsReportedAndInitStillRuns() throws Exception {
        ByteArrayOutputStream printed = IrcServer.capture();
        bot = irc.start(folder.getRoot(), "\nnosuch(1);\nsub init { connectServer('127.0.0.1', @arguments[1]); }\n");
        irc.expect("NICK SleepyBot");
        assertTrue(printed.toString(), printed.toString().contains("bot.sl(line 2): Attempted to call non-existent function &nosuch"));
    }

    @Test(expected = IOException.class)
    public void missingScriptFileIsAnIOException() throws Exception {
        // Only a path is given, so no port reaches the script.
        new ScriptedBot(folder.getRoot() + "/nosuch.sl");
    }
}
