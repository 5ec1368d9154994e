package org.ralvivex.sleepybot;

public class Main {
    /** 
     * Starts a new bot instance with the specified bot file.
     */ 
    public static void runBot(String botfile) {
        // The Run constructor starts its own thread, so this returns right away.
        new Run(botfile);
    }

    /** 
     * Starts a new bot instance with the specified bot file and args.
     */ 
    public static void runBot(String[] botfileAndArgs) {
        new Run(botfileAndArgs);
    }

    /** Starts one instance of the bot for each bot file names specified. */
    public static void runBots(String[] botfileNames) {
        // Each bot gets a separate thread. A failure in one does not stop the others.
        for (int i=0; i<botfileNames.length; i++)
            new Run(botfileNames[i]);
    }

    /** 
     * Starts one instance of the bot for each bot file name and arg configuration. 
     */
    public static void runBots(String[][] botfileNamesAndArgsArray) {
        for (int i=0; i<botfileNamesAndArgsArray.length; i++)
            new Run(botfileNamesAndArgsArray[i]);
    }

    public static void main(String args[]) {
        if (args.length > 0) {
            try {
                // With several arguments the whole array goes to ScriptedBot, so the script file
                // stays at index 0.
                if (args.length > 1) {
                    new ScriptedBot(args);
                }
                else {
                    new ScriptedBot(args[0]);
                }
            }
            catch (Exception e) { 
                // A startup failure prints the exception and exits with status 1.
                System.out.println(e.toString());
                System.exit(1);
            }
        }
        else {
            System.out.println("usage: java -jar sleepybot.jar <scriptfilename> or");    
            System.out.println("usage: java -jar sleepybot-all.jar <scriptfilename> or");    
            System.out.println("usage: java -cp sleepybot.jar;sleep.jar;pircbot.jar org.ralvivex.sleepybot.Main <scriptfilename>");    
            System.exit(1);
        }
    }

    private static class Run implements Runnable {
        String botfile;
        String[] args;

        /** Run the bot with the specified sleep script filename. */ 
        Run(String botfile) {
            this.botfile = botfile;
            // The fields are set before start(), so run() sees them.
            new Thread(this).start();
        }

        /** Run the bot with the specified sleep script filename and args. */ 
        Run(String[] botfileAndArgs) {
            // An empty array throws here. The full array, file name included, is kept for
            // ScriptedBot.
            this.botfile = botfileAndArgs[0];
            this.args = botfileAndArgs;
            new Thread(this).start();
        }

        public void run() {
            try {
                if (args != null)
                    new ScriptedBot(args);
                else
                    new ScriptedBot(botfile);
            }
            catch (Exception ex) {
                // Errors are only printed, and the JVM keeps running any other bots.
                ex.printStackTrace();
            }
        }
    }
}
