package org.ralvivex.sleepybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jibble.pircbot.Colors;
import org.junit.Test;

/** Jobs 2 and 4 to 12: bots started from Java, and the IRC functions and events of scripts. */
public class IrcJobsTest extends BotFixture {
    public IrcJobsTest() throws IOException {
    }

    @Test
    public void runBotsStartsEveryBotAndOneThatFailsLeavesTheOthersRunning() throws Exception {
        String connect = "connectServer('127.0.0.1', " + irc.port() + "); }";
        String one = IrcServer.write(folder.getRoot(), "one.sl", "sub init { " + connect);
        String two = IrcServer.write(folder.getRoot(), "two.sl", "sub init { setName('Two'); " + connect);
        Main.runBots(new String[] { one, two });
        assertEquals(new HashSet<String>(Arrays.asList("NICK SleepyBot", "NICK Two")),
                new HashSet<String>(Arrays.asList(irc.expect("NICK"), irc.expect("NICK"))));

        ByteArrayOutputStream printed = IrcServer.capture();
        Main.runBots(new String[][] { { folder.getRoot() + "/nosuch.sl" }, { two } });
        irc.expect("NICK Two");
        IrcServer.await(printed, "java.nio.file.NoSuchFileException");
    }

    @Test
    public void serverLinesReachTheScriptsSubsWithTheirParameters() throws Exception {
        ByteArrayOutputStream printed = IrcServer.capture();
        start("", "sub onJoin { sendRawLine(\"EV join $1 $2 $3 $4 \" . %_['hostname']); }\n"
                + "sub onPart { sendRawLine(\"EV part $1 $2 $3 $4\"); }\n"
                + "sub onNickChange { sendRawLine(\"EV nick $1 $2 $3 $4 \" . %_['newNick']); }\n"
                + "sub onKick { sendRawLine(\"EV kick $1 $2 $5 $6 \" . %_['recipientNick']); }\n"
                + "sub onOp { sendRawLine(\"EV op $1 $2 $5\"); }\n"
                + "sub onTopic { sendRawLine(\"EV topic $1 $2 $3 $5\"); }\n"
                + "sub onNotice { sendRawLine(\"EV notice $1 $4 $5\"); }\n"
                + "sub onPrivateMessage { sendRawLine(\"EV private $1 $2 $3 $4\"); }\n"
                + "sub onVersion { sendRawLine(\"EV version $1 $4\"); }\n");
        irc.send(":ann!al@h.test JOIN :#c");
        assertEquals("EV join #c ann al h.test h.test", irc.expect("EV"));
        irc.send(":ann!al@h.test PART #c");
        assertEquals("EV part #c ann al h.test", irc.expect("EV"));
        irc.send(":ann!al@h.test NICK :bea");
        assertEquals("EV nick ann al h.test bea bea", irc.expect("EV"));
        irc.send(":bea!al@h.test KICK #c cid :out");
        assertEquals("EV kick #c bea cid out cid", irc.expect("EV"));
        irc.send(":bea!al@h.test MODE #c +o cid");
        assertEquals("EV op #c bea cid", irc.expect("EV"));
        irc.send(":bea!al@h.test TOPIC #c :news");
        assertEquals("EV topic #c news bea true", irc.expect("EV"));
        irc.send(":bea!al@h.test QUIT :gone");
        irc.send(":bea!al@h.test NOTICE #c :hey");
        assertEquals("EV notice bea #c hey", irc.expect("EV"));
        irc.send(":bea!al@h.test PRIVMSG SleepyBot :psst");
        assertEquals("EV private bea al h.test psst", irc.expect("EV"));
        irc.send(":bea!al@h.test PRIVMSG SleepyBot :\u0001VERSION\u0001");
        assertEquals("EV version bea SleepyBot", irc.expect("EV"));
        assertEquals("the script has no &onQuit, so nothing is called or printed for the QUIT", "", printed.toString());
    }

    @Test
    public void verboseLogLinesReachLogAppendAndFlaggedErrorsArePrinted() throws Exception {
        ByteArrayOutputStream printed = IrcServer.capture();
        irc.taken = "Taken";
        bot = irc.start(folder.getRoot(), "sub logAppend { println(\"LOG $1\"); }\n"
                + "sub init {\n connectServer('127.0.0.1', 1);\n setVerbose(1);\n setName('Taken'); connectServer('127.0.0.1', @arguments[1]);\n"
                + " setName('SleepyBot'); connectServer('127.0.0.1', @arguments[1]);\n}\n"
                + "sub onPrivateMessage { setVerbose(0); sendRawLine('QUIET'); }\n");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :hush");
        irc.expect("QUIET");
        String out = printed.toString();
        assertTrue(out, out.contains("bot.sl(line 3): java.net.ConnectException"));
        // &logAppend ran during the call, and the warning still carries the call's line
        assertTrue(out, out.contains("bot.sl(line 5): org.jibble.pircbot.NickAlreadyInUseException"));
        assertTrue(out, out.matches("(?s).*LOG \\d+ >>>NICK SleepyBot.*LOG \\d+ :ann!al@h.test PRIVMSG SleepyBot :hush.*"));
        assertFalse(out, out.contains("QUIET"));
    }

    @Test
    public void withoutLogAppendVerboseLinesGoToPircBotsOwnLog() throws Exception {
        ByteArrayOutputStream printed = IrcServer.capture();
        start("setVerbose(1); sendRawLine('LOGGED');", "");
        IrcServer.await(printed, ">>>LOGGED");
        assertTrue(printed.toString(), printed.toString().matches("(?s)(.*\n)?\\d+ >>>LOGGED\n.*"));
    }

    @Test
    public void connectionWithPasswordQuitsDisconnectsAndReconnects() throws Exception {
        bot = irc.start(folder.getRoot(), "sub init { connectServer('127.0.0.1', @arguments[1], 'secret'); }\n"
                + "sub onConnect { sendRawLine('STATE ' . isConnected() . ' ' . getServer() . ' ' . getPort() . ' ' . getPassword()); }\n"
                + "sub onPrivateMessage { if ($4 eq 'drop') { disconnectServer(); } else { quitServer($4); } }\n"
                + "sub onDisconnect { if ($again eq '') { $again = 1; reconnectServer(); } }\n");
        irc.expect("PASS secret");
        assertEquals("STATE 1 127.0.0.1 " + irc.port() + " secret", irc.expect("STATE"));
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :drop");
        irc.expect("QUIT");
        irc.expect("PASS secret");
        irc.expect("STATE 1");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :bye now");
        assertEquals("QUIT :bye now", irc.expect("QUIT"));
    }

    @Test
    public void channelFunctionsSendTheirLines() throws Exception {
        start("", "sub onPrivateMessage {\n joinChannel('#a'); joinChannel('#b', 'key'); partChannel('#a'); partChannel('#b', 'gone');\n"
                + " kick('#c', 'bob'); kick('#c', 'bob', 'out'); ban('#c', '*!*@bad'); unBan('#c', '*!*@bad');\n"
                + " op('#c', 'bob'); deOp('#c', 'bob'); voice('#c', 'bob'); deVoice('#c', 'bob'); setMode('#c', '+m');\n"
                + " setTopic('#c', 'news'); sendInvite('bob', '#c'); listChannels(); listChannels('>3');\n}\n"
                + "sub onJoin { @c = getChannels(); sendRawLine('CHANNELS ' . @c[0]); }\n");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :go");
        List<String> lines = irc.upTo("LIST >3");
        assertEquals(Arrays.asList("JOIN #a", "JOIN #b key", "PART #a", "PART #b :gone", "KICK #c bob :", "KICK #c bob :out",
                "MODE #c +b *!*@bad", "MODE #c -b *!*@bad", "MODE #c +o bob", "MODE #c -o bob", "MODE #c +v bob",
                "MODE #c -v bob", "MODE #c +m", "TOPIC #c :news", "INVITE bob :#c", "LIST", "LIST >3"),
                lines.subList(lines.size() - 17, lines.size()));
        irc.send(":SleepyBot!SleepyBot@h.test JOIN :#a");
        assertEquals("CHANNELS #a", irc.expect("CHANNELS"));
    }

    @Test
    public void messagesAndTheQueueReachTheServer() throws Exception {
        start("", "sub onPrivateMessage {\n setMessageDelay(200);\n"
                + " sendMessage('bob', 'hi'); sendAction('bob', 'waves'); sendNotice('bob', 'note'); sendCTCPCommand('bob', 'PING 1');\n"
                + " sendRawLineViaQueue('PRIVMSG bob :queued');\n"
                + " sendRawLine('STATE ' . getMessageDelay() . ' ' . getOutgoingQueueSize() . ' ' . getMaxLineLength());\n}\n");
        irc.send(":ann!al@h.test PRIVMSG SleepyBot :go");
        List<String> lines = irc.upTo("PRIVMSG bob :queued");
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("PRIVMSG bob :hi", "PRIVMSG bob :\u0001ACTION waves\u0001",
                "NOTICE bob :note", "PRIVMSG bob :\u0001PING 1\u0001")));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("STATE 200 [1-5] 512")));
    }

    @Test
    public void identityShapesRegistrationRepliesAndNick() throws Exception {
        irc.taken = "Botty";
        bot = irc.start(folder.getRoot(), "sub init {\n setName('Botty'); setLogin('lg'); setVersion('V9'); setFinger('F9');\n"
                + " setAutoNickChange(1); setEncoding('UTF-8');\n connectServer('127.0.0.1', @arguments[1]);\n"
                + " sendRawLine('ID ' . getName() . ' ' . getNick() . ' ' . getLogin() . ' ' . getVersion() . ' ' . getFinger() . ' ' . getEncoding());\n}\n"
                + "sub onPrivateMessage { changeNick($4); }\n"
                + "sub onNickChange { sendRawLine('NOW ' . getNick()); }\n");
        assertEquals(Arrays.asList("NICK Botty", "USER lg 8 * :V9", "NICK Botty2", "ID Botty Botty2 lg V9 F9 UTF-8"), irc.upTo("ID"));
        irc.send(":ann!al@h.test PRIVMSG Botty2 :\u0001VERSION\u0001");
        assertEquals("NOTICE ann :\u0001VERSION V9\u0001", irc.expect("NOTICE"));
        irc.send(":ann!al@h.test PRIVMSG Botty2 :\u0001FINGER\u0001");
        assertEquals("NOTICE ann :\u0001FINGER F9\u0001", irc.expect("NOTICE"));
        irc.send(":ann!al@h.test PRIVMSG Botty2 :Neo");
        irc.expect("NICK Neo");
        irc.send(":Botty2!lg@h.test NICK :Neo");
        assertEquals("NOW Neo", irc.expect("NOW"));
    }

    @Test
    public void textHelpersRemoveFormattingAndTestStartsAndEnds() throws Exception {
        start("$t = $RED . 'red' . $BOLD . 'bold' . $NORMAL;\n"
                + "sendRawLine('TEXT ' . removeColors($t) . '|' . removeFormatting($t) . '|' . removeFormattingAndColors($t));\n"
                + "sendRawLine('TESTS ' . startsWith('Hello', 'He') . ',' . startsWith('Hello', 'he') . ',' . startsWithIgnoreCase('Hello', 'hE')\n"
                + " . ',' . startsWithIgnoreCase('Hello', 'x') . ',' . endsWith('Hello', 'lo') . ',' . endsWith('Hello', 'LO')\n"
                + " . ',' . endsWithIgnoreCase('Hello', 'LO') . ',' . endsWithIgnoreCase('Hello', 'x'));", "");
        String text = Colors.RED + "red" + Colors.BOLD + "bold" + Colors.NORMAL;
        assertEquals("TEXT " + Colors.removeColors(text) + "|" + Colors.removeFormatting(text) + "|redbold", irc.expect("TEXT"));
        assertEquals("TESTS 1,,1,,1,,1,", irc.expect("TESTS"));
    }

    @Test
    public void dccAddressAndPortsAreSetAndIpsConverted() throws Exception {
        start("setDccInetAddress(inetAddressByName('127.0.0.2')); setDccPorts(@(5001, 5002));\n"
                + "@p = getDccPorts(); @ip = longToIp(2130706433);\n"
                + "sendRawLine('DCC ' . getDccInetAddress() . ' ' . @p[0] . ' ' . @p[1] . ' ' . @ip[0] . '.' . @ip[1] . '.' . @ip[2]\n"
                + " . '.' . @ip[3] . ' ' . ipToLong(toByteArray(@(127, 0, 0, 1))));", "");
        assertEquals("DCC /127.0.0.2 5001 5002 127.0.0.1 2130706433", irc.expect("DCC"));
    }

    @Test
    public void userListReachesTheScriptWithEachUsersModes() throws Exception {
        start("", "sub onUserList {\n @users = getUsers($1); $n = 0;\n foreach $u ($2) {\n  $n = $n + 1; $flags = '';\n"
                + "  if (-isuser $u) { $flags = $flags . 'u'; }\n  if (-isop $u) { $flags = $flags . 'o'; }\n"
                + "  if (-hasvoice $u) { $flags = $flags . 'v'; }\n  if (userEqualsNick($u, 'op')) { $op = $u; }\n"
                + "  if (userEqualsNick($u, 'plain')) { $plain = $u; }\n"
                + "  sendRawLine('U ' . userGetNick($u) . ' [' . userGetPrefix($u) . '] ' . $flags);\n }\n"
                + " sendRawLine('USERS ' . $n . ' ' . @users[3] . ' ' . userCompareTo($op, $plain) . ' ' . userCompareTo($op, $op));\n}\n");
        irc.send(":irc.test 353 SleepyBot = #c :@op +voiced plain");
        irc.send(":irc.test 366 SleepyBot #c :End of /NAMES list.");
        List<String> lines = irc.upTo("USERS");
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("U op [@] uo", "U voiced [+] uv", "U plain [] u")));
        assertEquals("USERS 3  " + "plain".compareTo("op") + " 0", lines.get(lines.size() - 1));
    }
}
