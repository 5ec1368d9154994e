package org.ralvivex.sleepybot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 13 and 14: DCC chat and file transfer, with the test as the bot's peer on loopback. */
public class DccTest extends BotFixture {
    public DccTest() throws IOException {
    }

    /** The port of the DCC offer, the seventh word of the bot's line. */
    private static int port(String offer) {
        return Integer.parseInt(offer.split(" ")[6].replace("\u0001", ""));
    }

    @Test
    public void chatsCarryLinesBothWays() throws Exception {
        start("", "sub onPrivateMessage { dccSendChatRequest($1, $4); }\n"
                + "sub onChatRequestAccepted { if (-isdccchat $1) { chatSendLine($1, 'hello ' . chatGetNick($1)); chatReadLine($1); }\n"
                + " else { sendRawLine('NO CHAT'); } }\n"
                + "sub onIncomingChatRequest { sendRawLine('FROM ' . chatGetNick($1) . ' ' . chatGetLogin($1) . ' ' . chatGetHostname($1));\n"
                + " chatAccept($1); chatReadLine($1); }\n"
                + "sub onChatReadLine { sendRawLine(\"READ $2 \" . isDccChat($1) . ' ' . chatGetBufferedReader($1) . ' '\n"
                + " . chatGetBufferedWriter($1)); chatClose($1); }\n");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :5000");
        try (Socket chat = new Socket(InetAddress.getLoopbackAddress(), port(irc.expect("PRIVMSG ann :\u0001DCC CHAT chat")))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(chat.getInputStream()));
            assertEquals("hello ann", in.readLine());
            new PrintWriter(chat.getOutputStream(), true).println("pong");
            assertTrue(irc.expect("READ").matches("READ pong 1 java.io.BufferedReader@\\w+ java.io.BufferedWriter@\\w+"));
            assertNull(in.readLine());
        }

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            irc.send(":ann!al@h.test PRIVMSG SleepyBot :\u0001DCC CHAT chat 2130706433 " + server.getLocalPort() + "\u0001");
            assertEquals("FROM ann al h.test", irc.expect("FROM"));
            try (Socket chat = server.accept()) {
                new PrintWriter(chat.getOutputStream(), true).println("hi");
                assertTrue(irc.expect("READ").startsWith("READ hi 1 java.io.BufferedReader@"));
            }
        }

        irc.send(":ann!al@h.test PRIVMSG SleepyBot :1");
        irc.expect("NO CHAT");
    }

    @Test
    public void filesAreSentAndReceivedFreshAndResumed() throws Exception {
        byte[] data = new byte[5000];
        for (int x = 0; x < data.length; x++) {
            data[x] = (byte) x;
        }
        File sent = folder.newFile("sent.bin"), fresh = new File(folder.getRoot(), "fresh.bin"), part = folder.newFile("part.bin");
        Files.write(sent.toPath(), data);
        Files.write(part.toPath(), Arrays.copyOf(data, 2000));
        start("", "sub onPrivateMessage { dccSendFile(newJavaFile('" + sent + "'), $1, 5000); }\n"
                + "sub onIncomingFileTransfer {\n sendRawLine('IN ' . dftGetNick($1) . ' ' . dftGetFile($1) . ' ' . dftGetSize($1) . ' '\n"
                + "  . isDccFileTransfer($1) . ' ' . -isdft $1); dftSetPacketDelay($1, 2); sendRawLine('DELAY ' . dftGetPacketDelay($1));\n"
                + " if ($again eq '') { $again = 1; dftReceive($1, newJavaFile('" + fresh + "')); }\n"
                + " else { dftReceive($1, newJavaFile('" + part + "'), 1); }\n}\n"
                + "sub onFileTransferFinished { sendRawLine('DONE [' . $2 . '] ' . dftGetProgress($1) . ' '\n"
                + " . dftGetProgressPercentage($1) . ' ' . dftIsOutgoing($1) . '|' . dftIsIncoming($1)); }\n");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :send");
        assertArrayEquals(data, receive(port(irc.expect("PRIVMSG ann :\u0001DCC SEND sent.bin 2130706433")), data.length));
        assertEquals("DONE [] 5000 100.0 1|", irc.expect("DONE"));

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String offer = ":ann!al@h.test PRIVMSG SleepyBot :\u0001DCC SEND data.bin 2130706433 " + server.getLocalPort() + " 5000\u0001";
            irc.send(offer);
            assertEquals(Arrays.asList("IN ann data.bin 5000 1 1", "DELAY 2"), irc.upTo("DELAY"));
            serve(server, data, 0);
            assertEquals("DONE [] 5000 100.0 |1", irc.expect("DONE"));
            assertArrayEquals(data, Files.readAllBytes(fresh.toPath()));

            irc.send(offer);
            irc.expect("PRIVMSG ann :\u0001DCC RESUME file.ext " + server.getLocalPort() + " 2000\u0001");
            irc.send(":ann!al@h.test PRIVMSG SleepyBot :\u0001DCC ACCEPT file.ext " + server.getLocalPort() + " 2000\u0001");
            serve(server, data, 2000);
            assertEquals("DONE [] 5000 100.0 |1", irc.expect("DONE"));
            assertArrayEquals(data, Files.readAllBytes(part.toPath()));
        }
    }

    /** Takes a file from the bot at the port as a DCC receiver does, acknowledging every block. */
    private static byte[] receive(int port, int size) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            DataOutputStream acks = new DataOutputStream(socket.getOutputStream());
            byte[] block = new byte[1024];
            for (int read; received.size() < size && (read = socket.getInputStream().read(block)) != -1;) {
                received.write(block, 0, read);
                acks.writeInt(received.size());
            }
            return received.toByteArray();
        }
    }

    /** Gives the bot that connects the data from the offset as a DCC sender does, until all is acknowledged. */
    private static void serve(ServerSocket server, byte[] data, int offset) throws IOException {
        try (Socket socket = server.accept()) {
            socket.getOutputStream().write(data, offset, data.length - offset);
            DataInputStream acks = new DataInputStream(socket.getInputStream());
            while (acks.readInt() != data.length) {
                // the bot has not had all yet
            }
        }
    }

    @Test
    public void dccSendFileWithoutAFileOrANickFlagsAnErrorAndSendsNothing() throws Exception {
        ByteArrayOutputStream printed = IrcServer.capture();
        start("", "sub onPrivateMessage {\n dccSendFile('" + folder.getRoot() + "', $1);\n dccSendFile(newJavaFile('"
                + folder.getRoot() + "'));\n sendRawLine('END');\n}\n");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :send");
        List<String> lines = irc.upTo("END");
        assertFalse(lines.toString(), lines.stream().anyMatch(line -> line.contains("DCC")));
        assertTrue(printed.toString(), printed.toString().contains("bot.sl(line 7): dccSendFile: first parameter does not evaluate to a java.io.File\n"
                + "bot.sl(line 8): dccSendFile: second parameter(nick) not specified\n"));
    }
}
