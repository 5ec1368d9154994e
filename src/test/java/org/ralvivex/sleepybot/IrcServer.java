package org.ralvivex.sleepybot;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the IRC server for the tests on a loopback socket: ends each connection's registration
 * with the 001 and 004 lines (or a 433 for the nick in taken), closes it on QUIT, sends lines to
 * the newest connection and hands over every line the bots send.
 */
class IrcServer implements Closeable {
    final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private volatile PrintWriter out;
    volatile String taken;
    private static final PrintStream OUT = System.out, ERR = System.err;

    IrcServer() throws IOException {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            }
            catch (IOException closed) {
                // the test is over
            }
        }).start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            out = writer;
            String nick = "";
            boolean user = false, welcomed = false;
            for (String line; (line = in.readLine()) != null;) {
                received.add(line);
                if (line.startsWith("QUIT")) {
                    break;
                }
                nick = line.startsWith("NICK ") ? line.substring(5) : nick;
                user |= line.startsWith("USER ");
                if (user && !welcomed && nick.equals(taken)) {
                    writer.print(":irc.test 433 * " + nick + " :Nickname is already in use\r\n");
                }
                else if (user && !welcomed) {
                    writer.print(":irc.test 001 " + nick + " :Welcome\r\n:irc.test 004 " + nick + " irc.test test o o\r\n");
                    welcomed = true;
                }
                writer.flush();
            }
            socket.close();
        }
        catch (IOException closed) {
            // the bot went away
        }
    }

    int port() {
        return server.getLocalPort();
    }

    /** Sends a line to the newest connection. */
    void send(String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    /** The first line the bots send that starts with the text; the lines before it are dropped. */
    String expect(String start) throws InterruptedException {
        List<String> lines = upTo(start);
        return lines.get(lines.size() - 1);
    }

    /** The lines the bots send up to the first that starts with the text, that one included. */
    List<String> upTo(String start) throws InterruptedException {
        List<String> lines = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            lines.add(line);
            if (line.startsWith(start)) {
                return lines;
            }
        }
        fail("no line starting with '" + start + "' reached the server, only " + lines);
        return null;
    }

    /** Writes the script into the folder and gives its path. */
    static String write(File folder, String name, String script) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Starts a bot on the script, written as bot.sl, with this server's port as @arguments[1]. */
    ScriptedBot start(File folder, String script) throws IOException {
        return new ScriptedBot(new String[] { write(folder, "bot.sl", script), String.valueOf(port()) });
    }

    /** Waits until the text has been printed. */
    static void await(ByteArrayOutputStream printed, String text) throws InterruptedException {
        for (int x = 0; x < 100 && !printed.toString().contains(text); x++) {
            Thread.sleep(100);
        }
        assertTrue(printed.toString(), printed.toString().contains(text));
    }

    /** Sends standard output and standard error to one buffer until close() and gives it. */
    static ByteArrayOutputStream capture() {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(captured, true);
        System.setOut(stream);
        System.setErr(stream);
        return captured;
    }

    /** Gives standard output and standard error back after capture(). */
    static void restore() {
        System.setOut(OUT);
        System.setErr(ERR);
    }

    public void close() throws IOException {
        restore();
        server.close();
    }
}
