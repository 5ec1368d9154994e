/*
 * Lets Sleep scripts start and control DCC file transfers. scriptLoaded binds one DccSendFile
 * function, one IsDccFileTransfer object under three names, and this bridge itself under every
 * &dft name; evaluate then picks the action by comparing the called name. Each &dft call pops the
 * DccFileTransfer as its first argument and any further arguments after it. A call whose first
 * argument is not a transfer does nothing and returns the empty scalar. Sending a file goes
 * through DccSendFile to the shared ScriptedBot, which is the only state the inner classes use.
 */
package org.ralvivex.sleepybot;

import java.io.File;
import java.util.Hashtable;
import java.util.Stack;

import org.jibble.pircbot.DccFileTransfer;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.interfaces.Predicate;
import sleep.parser.ParserConfig;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * This class is a loadable that connects a DccFileTransfer instance to
 * the Sleep scripting engine.
 */
public class DccFileTransferBridge implements Loadable, Function {
    static {
        // Both names are registered with Sleep's parser once, when the class is first loaded, so
        // scripts can use them as predicates; scriptLoaded later binds the same names to
        // IsDccFileTransfer in each script's environment.
        ParserConfig.addKeyword("-isdccfiletransfer");
        ParserConfig.addKeyword("-isdft");
    }

    private ScriptedBot scriptbot;

    public DccFileTransferBridge(ScriptedBot scriptbot) {
        this.scriptbot = scriptbot;
    }

    /** When we get loaded we'll add our toys to the environment. */
    public boolean scriptLoaded(ScriptInstance script) {
        Hashtable environment = script.getScriptEnvironment().getEnvironment();

        environment.put("&dccSendFile", new DccSendFile());

        IsDccFileTransfer c = new IsDccFileTransfer();
        environment.put("-isdccfiletransfer", c);
        environment.put("-isdft", c);
        environment.put("&isDccFileTransfer", c);

        environment.put("&dftReceive", this);

        environment.put("&dftGetNick", this);
        environment.put("&dftGetLogin", this);
        environment.put("&dftGetHostname", this);

        environment.put("&dftGetFile", this);
        environment.put("&dftGetPort", this);
        environment.put("&dftIsIncoming", this);
        environment.put("&dftIsOutgoing", this);
        environment.put("&dftSetPacketDelay", this);
        environment.put("&dftGetPacketDelay", this);
        environment.put("&dftGetSize", this);
        environment.put("&dftGetProgress", this);
        environment.put("&dftGetProgressPercentage", this);
        environment.put("&dftGetTransferRate", this);

        environment.put("&dftClose", this);

        return true;
    }

    public boolean scriptUnloaded(ScriptInstance script) {
        return true;
    }

    /**
     * Arguments are popped in call order: the transfer first, then any extra parameter. Yes/no
     * results come back as 1 for true and the empty scalar for false, so both work directly in a
     * script's if test.
     */
    public Scalar evaluate(String name, ScriptInstance script, Stack args) {
        Object o = BridgeUtilities.getObject(args);
        
        if (o instanceof DccFileTransfer) {
            DccFileTransfer dft = (DccFileTransfer)o;
            
            // Takes a File second and an int third, and only the value 1 asks PircBot to resume.
            // For example, &dftReceive($dft, $file, 1) resumes, while a missing third argument
            // defaults to 0 and starts fresh. A second argument that is not a File makes the call
            // do nothing.
            if (name.equals("&dftReceive")) {
                Object obj = BridgeUtilities.getObject(args);

                if (obj instanceof File) {
                    dft.receive((File)obj, BridgeUtilities.getInt(args, 0) == 1);
                }
            }

            else if (name.equals("&dftGetNick")) {
                return SleepUtils.getScalar(dft.getNick());    
            }   
 
            else if (name.equals("&dftGetLogin")) {
                return SleepUtils.getScalar(dft.getLogin());    
            }   

            else if (name.equals("&dftGetHostname")) {
                return SleepUtils.getScalar(dft.getHostname());    
            }   

            else if (name.equals("&dftGetFile")) {
                return SleepUtils.getScalar(dft.getFile());    
            }   

            else if (name.equals("&dftGetPort")) {
                return SleepUtils.getScalar(dft.getPort());    
            }   

            else if (name.equals("&dftIsIncoming")) {
                if (dft.isIncoming()) return SleepUtils.getScalar(1);
            }   
 
            else if (name.equals("&dftIsOutgoing")) {
                if (dft.isOutgoing()) return SleepUtils.getScalar(1);
            }   

            else if (name.equals("&dftSetPacketDelay")) {
                // The delay defaults to 0 when it is not given, and a negative value leaves the
                // current delay unchanged, so &dftSetPacketDelay($dft, -5) has no effect.
                long delay = BridgeUtilities.getLong(args, 0);
                
                if (delay >= 0)
                    dft.setPacketDelay(delay);
            }   

            else if (name.equals("&dftGetPacketDelay")) {
                return SleepUtils.getScalar(dft.getPacketDelay());    
            }   

            else if (name.equals("&dftGetSize")) {
                return SleepUtils.getScalar(dft.getSize());    
            }   
 
            else if (name.equals("&dftGetProgress")) {
                return SleepUtils.getScalar(dft.getProgress());    
            }   
 
            else if (name.equals("&dftGetProgressPercentage")) {
                return SleepUtils.getScalar(dft.getProgressPercentage());    
            }   
 
            else if (name.equals("&dftGetTransferRate")) {
                return SleepUtils.getScalar(dft.getTransferRate());    
            }   

            else if (name.equals("&dftClose")) {
                dft.close();
            }   
        }

        return SleepUtils.getEmptyScalar();
    }

    /**
     * Checks its parameters in order, file then nick, and stops at the first bad one with a
     * flagged error and an empty scalar, so the bot is never asked to send when either is missing.
     */
    private class DccSendFile implements Function {
        public Scalar evaluate(String name, ScriptInstance script, Stack args) {
            Object o = BridgeUtilities.getObject(args);
            File file = null;

            if (o instanceof File) {
                file = (File)o;
            }
            else {
                script.getScriptEnvironment().flagError("dccSendFile: " + 
                                         "first parameter does not evaluate " +
                                         "to a java.io.File");
                
                return SleepUtils.getEmptyScalar();
            }

            String nick = BridgeUtilities.getString(args, "");
            
            if (nick.equals("")) {
                script.getScriptEnvironment().flagError("dccSendFile: second " +
                                                        "parameter(nick) " +       
                                                        "not specified");
                
                return SleepUtils.getEmptyScalar(); 
            }

            // 2 minutes.
            int timeout = BridgeUtilities.getInt(args, 2 * 60000);

            // Wraps whatever scriptbot.dccSendFile returns as the script's result; a call with
            // only a file and a nick uses the 120000 ms default timeout.
            return SleepUtils.getScalar(scriptbot.dccSendFile(file, nick, timeout));
        }
    }

    /**
     * One object serves both the -isdccfiletransfer/-isdft predicates, which give a boolean to
     * conditions, and &isDccFileTransfer, which gives 1 or the empty scalar as a value.
     */
    private class IsDccFileTransfer implements Predicate, Function {
        public boolean decide(String n, ScriptInstance s, Stack a) {
            return BridgeUtilities.getObject(a) instanceof DccFileTransfer;
        }    

        public Scalar evaluate(String n, ScriptInstance s, Stack a) {
            if (BridgeUtilities.getObject(a) instanceof DccFileTransfer)
                return SleepUtils.getScalar(1);
            else
                return SleepUtils.getEmptyScalar();
        }
    }
}
