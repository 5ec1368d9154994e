package org.ralvivex.sleepybot;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the IRC server for the tests on a loopback socket: answers each connection's USER with
 * the 001 and 004 lines that end a registration, sends lines to the newest connection and hands
 * over every line the bots send.
 */
class IrcServer implements Closeable {
    final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private volatile PrintWriter out;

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
            for (String line; (line = in.readLine()) != null;) {
                received.add(line);
                nick = line.startsWith("NICK ") ? line.substring(5) : nick;
                if (line.startsWith("USER ")) {
                    writer.print(":irc.test 001 " + nick + " :Welcome\r\n:irc.test 004 " + nick + " irc.test test o o\r\n");
                    writer.flush();
                }
            }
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
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        fail("no line starting with '" + start + "' reached the server");
        return null;
    }

    /** Writes the script into the folder and starts a bot on it with this server's port as @arguments[1]. */
    ScriptedBot start(File folder, String script) throws IOException {
        File file = new File(folder, "bot.sl");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        return new ScriptedBot(new String[] { file.getPath(), String.valueOf(port()) });
    }

    public void close() throws IOException {
        server.close();
    }
}
