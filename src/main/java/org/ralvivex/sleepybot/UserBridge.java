/*
 * Exposes PircBot User objects to Sleep scripts: listing a channel's users, testing whether a
 * value is a user, an op or voiced, and reading or comparing a user's fields. Each of the three
 * test classes serves both as a predicate for if conditions and as a function that returns 1 or
 * the empty scalar. Every &user accessor is this bridge itself, and evaluate dispatches on the
 * called name after popping the User; a first argument that is not a User yields the empty scalar.
 * GetUsers is the only path that reads from the shared ScriptedBot.
 */
package org.ralvivex.sleepybot;

import java.util.Hashtable;
import java.util.Stack;

import org.jibble.pircbot.User;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.interfaces.Predicate;
import sleep.parser.ParserConfig;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * This class is a loadable that connects a User instance to the Sleep 
 * scripting engine.
 */
public class UserBridge implements Loadable, Function {
    static {
        // These keywords are added to Sleep's parser once, at class load, so scripts can write
        // them as predicates; scriptLoaded then binds each keyword to its matching object for
        // every script.
        ParserConfig.addKeyword("-isuser");
        ParserConfig.addKeyword("-isop");
        ParserConfig.addKeyword("-hasvoice");
    }
    
    private ScriptedBot scriptbot;

    public UserBridge(ScriptedBot scriptbot) {
        this.scriptbot = scriptbot;
    }

    /** When we get loaded we'll add our toys to the environment. */
    public boolean scriptLoaded(ScriptInstance script) {
        Hashtable environment = script.getScriptEnvironment().getEnvironment();

        environment.put("&getUsers", new GetUsers());
 
        IsUser c = new IsUser();
        environment.put("-isuser", c);
        environment.put("&isUser", c);

        IsOp i = new IsOp();
        environment.put("-isop", i);
        environment.put("&userIsOp", i);

        HasVoice h = new HasVoice();
        environment.put("-hasvoice", h);
        environment.put("&userHasVoice", h);

        environment.put("&userGetNick", this);
        environment.put("&userGetPrefix", this);
        environment.put("&userToString", this);
        environment.put("&userCompareTo", this);
        environment.put("&userEqualsUser", this);
        environment.put("&userEqualsNick", this);
        environment.put("&userHashCode", this);

        return true;
    }

    public boolean scriptUnloaded(ScriptInstance script) {
        return true;
    }

    /**
     * Comparison calls pop a second argument after the user: &userCompareTo and &userEqualsUser
     * take any object, and &userEqualsNick takes a string that defaults to "".
     */
    public Scalar evaluate(String name, ScriptInstance script, Stack args) {
        Object o = BridgeUtilities.getObject(args);
        
        if (o instanceof User) {
            User user = (User)o;
            
            if (name.equals("&userGetNick")) {
                return SleepUtils.getScalar(user.getNick());    
            }

            else if (name.equals("&userGetPrefix")) {
                return SleepUtils.getScalar(user.getPrefix());    
            }

            else if (name.equals("&userToString")) {
                return SleepUtils.getScalar(user.toString());    
            }

            else if (name.equals("&userCompareTo")) {
                // The int from compareTo is returned unchanged, and only its sign is defined by
                // Comparable, so scripts should test the sign rather than expect exactly -1, 0 or
                // 1.
                return SleepUtils.getScalar(user.compareTo(BridgeUtilities.getObject(args)));    
            }

            else if (name.equals("&userEqualsUser")) {
                if (user.equals(BridgeUtilities.getObject(args)))
                    return SleepUtils.getScalar(1);
                else
                    return SleepUtils.getEmptyScalar();
            }

            else if (name.equals("&userEqualsNick")) {
                if (user.equals(BridgeUtilities.getString(args, "")))
                    return SleepUtils.getScalar(1);
                else
                    return SleepUtils.getEmptyScalar();
            }

            else if (name.equals("&userHashCode")) {
                return SleepUtils.getScalar(user.hashCode());    
            }

        }

        return SleepUtils.getEmptyScalar();
    }

    /**
     * The channel defaults to "" when it is omitted. Each User is wrapped in its own scalar and
     * pushed in the order getUsers returns them, so an empty User array gives an empty Sleep array
     * rather than the empty scalar.
     */
    private class GetUsers implements Function {
        public Scalar evaluate(String name, ScriptInstance script, Stack args) {
            String channel = BridgeUtilities.getString(args, "");
 
            User[] users = scriptbot.getUsers(channel);
            
            Scalar s = SleepUtils.getArrayScalar();

            for (int i=0; i<users.length; i++) {
                s.getArray().push(SleepUtils.getScalar(users[i]));
            }
            
            return s;
        }
    }

    private class IsUser implements Predicate, Function {
        public boolean decide(String n, ScriptInstance s, Stack a) {
            return BridgeUtilities.getObject(a) instanceof User;
        }    

        public Scalar evaluate(String n, ScriptInstance s, Stack a) {
            if (BridgeUtilities.getObject(a) instanceof User)
                return SleepUtils.getScalar(1);
            else
                return SleepUtils.getEmptyScalar();
        }
    }

    /**
     * decide returns false for a value that is not a User instead of failing, so -isop can be
     * applied to any value in a condition; evaluate likewise falls through to the empty scalar.
     */
    private class IsOp implements Predicate, Function {
        public boolean decide(String n, ScriptInstance s, Stack a) {
            Object o = BridgeUtilities.getObject(a);
            
            if (o instanceof User)
                return ((User)o).isOp();
            else
                return false;
        }    

        public Scalar evaluate(String n, ScriptInstance s, Stack a) {
            Object o = BridgeUtilities.getObject(a);

            if (o instanceof User) {
                if (((User)o).isOp()) return SleepUtils.getScalar(1);
            }
                
            return SleepUtils.getEmptyScalar();
        }
    }

    /**
     * Same shape as IsOp but reads hasVoice, so a user who is an op but not voiced gives false
     * here.
     */
    private class HasVoice implements Predicate, Function {
        public boolean decide(String n, ScriptInstance s, Stack a) {
            Object o = BridgeUtilities.getObject(a);
            
            if (o instanceof User)
                return ((User)o).hasVoice();
            else
                return false;
        }    

        public Scalar evaluate(String n, ScriptInstance s, Stack a) {
            Object o = BridgeUtilities.getObject(a);

            if (o instanceof User) {
                if (((User)o).hasVoice()) return SleepUtils.getScalar(1);
            }
                
            return SleepUtils.getEmptyScalar();
        }
    }

 }
