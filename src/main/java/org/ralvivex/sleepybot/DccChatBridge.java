package org.ralvivex.sleepybot;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import org.jibble.pircbot.DccChat;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.interfaces.Predicate;
import sleep.parser.ParserConfig;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * This class is a loadable that exposes DccChat functions of the
 * ScriptedBot to the Sleep scripting engine.
 */
public class DccChatBridge implements Loadable, Function {
    static {
        // Registering the keyword lets the parser accept -isdccchat as a predicate. The static
        // block runs once, when the class is first initialized, which must happen before any
        // script using it is parsed.
        ParserConfig.addKeyword("-isdccchat");
    }

    private ScriptedBot scriptbot;

    public DccChatBridge(ScriptedBot scriptbot) {
        this.scriptbot = scriptbot;
    }
    
    /** When we get loaded we'll add our toys to the environment. */
    public boolean scriptLoaded(ScriptInstance script) {
        Hashtable environment = script.getScriptEnvironment().getEnvironment();

        // Reading a line and sending a request both finish on background threads. Their results
        // reach the script through ScriptedBot callbacks, not through return values.
        environment.put("&dccSendChatRequest", new DccSendChatRequest());
        environment.put("&chatReadLine", new DccChatReadLine());

        // One instance serves both forms: "-isdccchat $x" in conditions and &isDccChat($x) as a
        // function.
        IsDccChat c = new IsDccChat();
        environment.put("-isdccchat", c);
        environment.put("&isDccChat", c);

        // This object handles every name below and picks the action from the function name in
        // evaluate.
        environment.put("&chatAccept", this);
        environment.put("&chatSendLine", this);
        environment.put("&chatClose", this);

        environment.put("&chatGetNick", this);
        environment.put("&chatGetLogin", this);
        environment.put("&chatGetHostname", this);

        environment.put("&chatGetBufferedReader", this);
        environment.put("&chatGetBufferedWriter", this);

        return true;
    }

    public boolean scriptUnloaded(ScriptInstance script) {
        return true;
    }

    public Scalar evaluate(String name, ScriptInstance script, Stack args) {
        // The first argument must be a DccChat. Anything else gives an empty scalar and flags no
        // error.
        Object o = BridgeUtilities.getObject(args);

        if (o instanceof DccChat) {
            DccChat chat = (DccChat)o;

            if (name.equals("&chatAccept")) {
                try {
                    chat.accept();
                }
                catch (IOException ex) {
                    // I/O failures are reported to the script through flagError rather than
                    // thrown. The call still returns an empty scalar.
                    script.getScriptEnvironment().flagError(ex.toString());
                }
            }
            else if (name.equals("&chatSendLine")) {
                String line = BridgeUtilities.getString(args, "");

                // An empty or missing line is skipped rather than sent.
                if (!line.equals("")) {
                    try {
                        chat.sendLine(line);
                    }
                    catch (IOException ex) {
                        script.getScriptEnvironment().flagError(ex.toString());
                    }
                }
            }
            else if (name.equals("&chatClose")) {
                try {
                    chat.close();
                }
                catch (IOException ex) {
                    script.getScriptEnvironment().flagError(ex.toString());
                }
            }

            else if (name.equals("&chatGetNick")) {
                return SleepUtils.getScalar(chat.getNick());
            }

            else if (name.equals("&chatGetLogin")) {
                return SleepUtils.getScalar(chat.getLogin());
            }

            else if (name.equals("&chatGetHostname")) {
                return SleepUtils.getScalar(chat.getHostname());
            }

            else if (name.equals("&chatGetBufferedReader")) {
                return SleepUtils.getScalar(chat.getBufferedReader());
            }

            else if (name.equals("&chatGetBufferedWriter")) {
                return SleepUtils.getScalar(chat.getBufferedWriter());
            }
        }

        return SleepUtils.getEmptyScalar();
    }

    /**
     * This is a function that when called will start a new chat request
     * for the specified user and wait for it to be accepted.
     */
    private class DccSendChatRequest implements Function {
        public Scalar evaluate(String name, ScriptInstance script, Stack args) {
            String nick = BridgeUtilities.getString(args, "");
            // The default timeout is 2 * 60000 ms = 120000 ms, or two minutes.
            int timeout = BridgeUtilities.getInt(args, 2 * 60000);

            // Waiting for acceptance happens on a daemon thread, so the script is not blocked and
            // the thread does not keep the JVM alive.
            Thread t = new Thread(new DccChatThread(nick, timeout));
            t.setName(nick + "-" + System.currentTimeMillis());
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
    
            return SleepUtils.getEmptyScalar();
        }
    } 
 
    /**
     * This is a function that when called will wait for the next line
     * to be sent via a particular chat request on a new thread.
     */
    private class DccChatReadLine implements Function {
        public Scalar evaluate(String name, ScriptInstance script, Stack args) {
            Object o = BridgeUtilities.getObject(args);

            if (o instanceof DccChat) {
                DccChat chat = (DccChat)o;
    
                // readLine blocks, so it runs on its own thread. Each call reads exactly one line,
                // so the script must call again to get the next one.
                Thread t = new Thread(new DccChatThread(chat));
                t.setName(chat.getNick() + "-" + System.currentTimeMillis());
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }

            return SleepUtils.getEmptyScalar();
        }
    }

    /**
     * This is a simple Runnable class that we run in it's own Thread.
     * It will either send a new chat request and wait for it to be
     * accepted, or wait for a new line on a particular chat.
     */
    private final class DccChatThread implements Runnable {
        private DccChat chat;
        private String nick;
        private int timeout;

        DccChatThread(DccChat chat) {
            this.chat = chat;
        }

        DccChatThread(String nick, int timeout) {
            this.nick = nick;
            this.timeout = timeout;
        }

        public void run() {
            // A null chat selects request mode, which only the (nick, timeout) constructor
            // produces.
            if (chat == null) {
                scriptbot.onChatRequestAccepted(scriptbot.dccSendChatRequest(nick, timeout));
            }
            else {
                try {
                    String line = chat.readLine();
                    scriptbot.onChatReadLine(chat, line);
                }
                catch (IOException ex) {
                    // A failed read reaches the script as the end of the chat does: an empty $2.
                    scriptbot.onChatReadLine(chat, null);
                }
            }
        }
    }

    private class IsDccChat implements Predicate, Function {
        /**
         * Both methods only test the type of the first argument. The function returns 1 for a
         * match and an empty scalar otherwise.
         */
        public boolean decide(String n, ScriptInstance s, Stack a) {
            return BridgeUtilities.getObject(a) instanceof DccChat;
        }    

        public Scalar evaluate(String n, ScriptInstance s, Stack a) {
            if (BridgeUtilities.getObject(a) instanceof DccChat)
                return SleepUtils.getScalar(1);
            else
                return SleepUtils.getEmptyScalar();
        }
    }
}
