package org.ralvivex.sleepybot;

import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** What the bot tests share: a folder for scripts, the server the bots connect to, and the bot. */
abstract class BotFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final IrcServer irc = new IrcServer();
    ScriptedBot bot;

    BotFixture() throws IOException {
    }

    /** Starts a bot whose &init connects to the test's server and then runs the code given. */
    void start(String init, String subs) throws IOException {
        bot = irc.start(folder.getRoot(), "sub init {\n setMessageDelay(1);\n connectServer('127.0.0.1', @arguments[1]);\n"
                + init + "\n}\n" + subs);
    }

    @After
    public void stop() throws IOException {
        if (bot != null) {
            bot.disconnect();
        }
        irc.close();
    }
}
