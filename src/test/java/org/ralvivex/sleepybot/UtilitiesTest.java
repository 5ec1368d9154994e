/*
 * Runs scripts in a ScriptedBot with no server, where &init is the code under test, and checks
 * what they print. Each run captures standard output and error before the bot is built and returns
 * what was printed by the time the constructor returns. The tests cover file, address, property,
 * timer and byte-array functions. Later output, such as from timers, only appears in the shared
 * buffer.
 */
package org.ralvivex.sleepybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 15 to 19: files, internet addresses, properties, timers and byte arrays from a script. */
public class UtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each run and read again by the timer test while timers keep printing into it.
     */
    private ByteArrayOutputStream printed;

    @After
    public void restore() {
        // Puts back the streams that run replaced, so the capture does not outlast the test.
        IrcServer.restore();
    }

    /** Runs a script whose &init is the code given and gives the lines it printed. */
    private String run(String init, String subs) throws IOException {
        printed = IrcServer.capture();
        // The script has no port argument and never connects; only &init's own output is wanted.
        new ScriptedBot(IrcServer.write(folder.getRoot(), "bot.sl", "sub init {\n" + init + "\n}\n" + subs));
        return printed.toString();
    }

    @Test
    public void filesAreMadeQueriedListedAndChanged() throws Exception {
        File data = folder.newFolder("data");
        Files.write(new File(data, "a.txt").toPath(), "hello".getBytes());
        Files.write(new File(data, "b.log").toPath(), "x".getBytes());
        // Two files and a folder, so a listing holds all three while the .txt filter keeps one.
        new File(data, "sub").mkdir();
        // $f and $g name the same file, one from folder plus name and one from a full path.
        String out = run("$dir = newJavaFile('" + data + "'); $f = newJavaFile($dir, 'a.txt'); $g = newJavaFile('" + data + "/a.txt');\n"
                + "println('Q ' . javaFileExists($f) . '|' . javaFileLength($f) . '|' . javaFileGetName($f) . '|' . javaFileIsDir($dir)\n"
                + " . '|' . javaFileIsDir($f) . '|' . javaFileIsFile($f) . '|' . javaFileCanRead($f) . '|' . javaFileCanWrite($f)\n"
                + " . '|' . javaFileIsHidden($f) . '|' . javaFileIsAbsolute($f) . '|' . javaFileSetLastModified($f, 1000000000000)\n"
                + " . '|' . javaFileLastModified($g));\n"
                + "println('N ' . javaFileGetPath($g) . '|' . javaFileGetParent($g) . '|' . javaFileGetAbsolutePath($g) . '|'\n"
                + " . javaFileGetCanonicalPath($g) . '|' . javaFileGetParentFile($g) . '|' . javaFileGetAbsoluteFile($g) . '|' . javaFileGetCanonicalFile($g));\n"
                + "$filter = newFileFilter({ if (endsWith(javaFileGetName($1), '.txt')) { return 1; } return 0; });\n"
                + "foreach $n (javaFileList($dir)) { println(\"L $n\"); }\n"
                + "foreach $n (javaFileList($dir, $filter)) { println(\"F $n\"); }\n"
                + "foreach $n (javaFileListFiles($dir, $filter)) { println(\"G $n\"); }\n"
                + "foreach $n (javaFileListRoots()) { println(\"R $n\"); }\n"
                + "$c = newJavaFile('" + data + "/c.log');\n"
                + "println('C ' . javaFileRenameTo(newJavaFile('" + data + "/b.log'), $c) . '|' . javaFileSetReadOnly($c));\n"
                + "if (-isjavafile $f && -javafileexists $f && !-javafileexists newJavaFile('" + data + "/none') && -isfilefilter $filter) {\n"
                + " println('P ' . isJavaFile($f) . '|' . isJavaFile('a.txt') . '|' . isFileFilter($filter) . '|' . isFileFilter($f));\n}", "");
        File a = new File(data, "a.txt"), c = new File(data, "c.log");
        // True prints as 1 and false as empty. So "hello" gives length 5, and the file is not a
        // directory. The last-modified time set through $f is read back through $g.
        assertTrue(out, out.contains("Q 1|5|a.txt|1||1|1|1||1|1|1000000000000\n"));
        // The canonical forms are compared with Java's own result, since they can differ from the
        // plain path.
        assertTrue(out, out.contains("N " + a + "|" + data + "|" + a + "|" + a.getCanonicalPath() + "|" + data + "|" + a + "|" + a.getCanonicalPath() + "\n"));
        assertTrue(out, out.contains("L a.txt\n") && out.contains("L b.log\n") && out.contains("L sub\n"));
        // F and G come from the same filter: names for javaFileList, full paths for
        // javaFileListFiles.
        assertTrue(out, out.contains("F a.txt\nG " + a + "\n"));
        // The root "/" assumes a POSIX file system, as does the permission check below.
        assertTrue(out, out.contains("R /\n"));
        assertTrue(out, out.contains("C 1|1\n") && c.exists());
        // Besides the 1 returned, the owner's write bit must be gone on disk.
        assertFalse(Files.getPosixFilePermissions(c.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // A string and a File fail the other type's test, so those print empty.
        assertTrue(out, out.contains("P 1||1|\n"));
    }

    @Test
    public void internetAddressesComeFromNamesAndBytes() throws Exception {
        String out = run("$a = inetAddressByName('127.0.0.1'); $b = inetAddressByAddress(@(127, 0, 0, 1));\n"
                + "$c = inetAddressByAddress(toByteArray(@(10, 1, 2, 3))); @bytes = fromByteArray(inetAddressGetAddress($c));\n"
                + "println(\"I $a $b $c \" . isInetAddress($a) . '|' . isInetAddress('x') . '|' . @bytes[0] . '.' . @bytes[3]);\n"
                + "if (-isinetaddress $b) { println('P'); }\n"
                + "println('BAD [' . inetAddressByAddress(@(1, 2, 3)) . ']');", "");
        // A plain array and a byte array both build an address; without a host name it prints as
        // "/ip".
        assertTrue(out, out.contains("I /127.0.0.1 /127.0.0.1 /10.1.2.3 1||10.3\nP\n"));
        assertTrue(out, out.contains("bot.sl(line 6): java.net.UnknownHostException: addr is of illegal length\nBAD []\n"));
    }

    @Test
    public void propertiesAreMadeStoredAndLoaded() throws Exception {
        String file = folder.getRoot() + "/p.properties";
        // One pair is given as key => value and one as a "b=2" string; both must be stored.
        String out = run("%p = properties('a' => 1, 'b=2');\n"
                + "println('H ' . %p['a'] . %p['b'] . '|' . storeProperties(%p, '" + file + "'));\n"
                + "%q = loadProperties('" + file + "');\n"
                + "println('L ' . %q['a'] . %q['b'] . '|' . asProperties(%q));\n"
                + "%m = loadProperties('" + file + ".none');\nprintln('M ' . %m);", "");
        Properties stored = new Properties();
        stored.load(new FileInputStream(file));
        assertEquals("1", stored.getProperty("a"));
        assertEquals("2", stored.getProperty("b"));
        // The hash order is not fixed, so both orders are accepted.
        assertTrue(out, out.matches("(?s)H 12\\|1\nL 12\\|\\{(a=1, b=2|b=2, a=1)\\}\n.*"));
        assertTrue(out, out.contains("bot.sl(line 6): java.io.FileNotFoundException: " + file + ".none (No such file or directory)\nM {}\n"));
    }

    @Test
    public void timersCallTheirClosureAsOftenAsAskedUntilStopped() throws Exception {
        // The 2 asks for two calls, and 'x' and 'y' arrive as $2 and $3. &repeat has no count and
        // stops itself on its second call.
        run("addTimer({ println(\"T $2 $3 \" . isTimer($1)); }, 1, 2, 'x', 'y');\n"
                + "$r = addTimer(&repeat, 1);\nif (-istimer $r) { println('P'); }",
                "sub repeat { $n = $n + 1; println(\"R $n\"); if ($n == 2) { stopTimer($1); } }\n");
        IrcServer.await(printed, "R 2");
        // The wait gives a wrongly repeating timer time to print "R 3" or a third "T" line.
        Thread.sleep(2000);
        String out = printed.toString();
        // "P" comes from &init, before either timer fires.
        assertTrue(out, out.startsWith("P\n"));
        // With the -1 limit, splitting keeps the trailing empty piece, so three pieces mean
        // exactly two lines.
        assertEquals(out, 3, out.split("T x y 1\n", -1).length);
        assertFalse(out, out.contains("R 3"));
    }

    @Test
    public void byteArraysKeepTheLowBitsOfEachNumber() throws Exception {
        String out = run("@b = fromByteArray(toByteArray(@(1, 255, 300)));\n"
                + "println('B ' . @b[0] . ' ' . @b[1] . ' ' . @b[2] . ' ' . isByteArray(toByteArray(@(1))) . ' [' . isByteArray(@(1))\n"
                + " . '] [' . toByteArray(@()) . ']');", "");
        // Only the low 8 bits are kept: 255 becomes -1 as a signed byte and 300 (256 + 44) becomes
        // 44. A plain array is not a byte array, and an empty one prints empty.
        assertEquals("B 1 -1 44 1 [] []\n", out);
    }
}
