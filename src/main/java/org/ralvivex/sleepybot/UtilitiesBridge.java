/*
 * Exposes java.io.File, a script-driven file filter, java.net.InetAddress, java.util.Properties,
 * byte arrays and a repeating java.util.Timer to Sleep scripts as functions and predicates. When a
 * script loads, scriptLoaded puts one shared handler object per group into the script environment
 * under every name that handler serves. Each handler's evaluate or decide then compares the called
 * name against those same strings to pick a branch, and consumes its arguments from the Stack in
 * order through BridgeUtilities. Most failures are reported through the environment's flagError
 * plus an empty scalar rather than by throwing; storeProperties with no filename is the exception.
 */
package org.ralvivex.sleepybot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.filechooser.FileFilter;

import sleep.bridges.BridgeUtilities;
import sleep.bridges.KeyValuePair;
import sleep.bridges.SleepClosure;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.interfaces.Predicate;
import sleep.parser.ParserConfig;
import sleep.runtime.Scalar;
import sleep.runtime.ScalarArray;
import sleep.runtime.ScalarHash;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * Sleep calls scriptLoaded for each script instance that loads this bridge and scriptUnloaded when
 * that instance goes away.
 */
public class UtilitiesBridge implements Loadable
{
	/**
	 * Names starting with & are registered as functions and names starting with - as predicates;
	 * each string is both the environment key and the value the handlers compare against, so a
	 * rename here changes registration and dispatch together.
	 */
	static final String newJavaFile            = "&newJavaFile"           ;
	static final String isjavafile             = "-isjavafile"            ;
	static final String isJavaFile             = "&isJavaFile"            ;
	static final String javafileexists         = "-javafileexists"        ;
	static final String javaFileExists         = "&javaFileExists"        ;
	static final String javaFileLength         = "&javaFileLength"        ;
	static final String javaFileGetName        = "&javaFileGetName"       ;
	static final String javaFileIsDir          = "&javaFileIsDir"         ;
	static final String javaFileIsFile         = "&javaFileIsFile"        ;
	static final String javaFileCanRead        = "&javaFileCanRead"       ;
	static final String javaFileCanWrite       = "&javaFileCanWrite"      ;
	static final String javaFileIsHidden       = "&javaFileIsHidden"      ;
	static final String javaFileIsAbsolute     = "&javaFileIsAbsolute"    ;
	static final String javaFileLastModified   = "&javaFileLastModified"  ;
	static final String javaFileGetPath        = "&javaFileGetPath"       ;
	static final String javaFileGetParent      = "&javaFileGetParent"     ;
	static final String javaFileGetAbsolutePath= "&javaFileGetAbsolutePath"   ;
	static final String javaFileGetCanonicalPath="&javaFileGetCanonicalPath"  ;
	static final String javaFileGetParentFile  = "&javaFileGetParentFile"     ;
	static final String javaFileGetAbsoluteFile= "&javaFileGetAbsoluteFile"   ;
	static final String javaFileGetCanonicalFile="&javaFileGetCanonicalFile"  ;
	static final String javaFileList           = "&javaFileList"              ;
	static final String javaFileListFiles      = "&javaFileListFiles"         ;
	static final String javaFileListRoots      = "&javaFileListRoots"         ;
	static final String javaFileRenameTo       = "&javaFileRenameTo"          ;
	static final String javaFileSetLastModified= "&javaFileSetLastModified"   ;
	static final String javaFileSetReadOnly    = "&javaFileSetReadOnly"       ;
	static final String newFileFilter          = "&newFileFilter"         ;
	static final String isfilefilter           = "-isfilefilter"          ;
	static final String isFileFilter           = "&isFileFilter"          ;
	static final String inetAddressByName      = "&inetAddressByName"     ;
	static final String inetAddressByAddress   = "&inetAddressByAddress"  ;
	static final String isinetaddress          = "-isinetaddress"         ;
	static final String isInetAddress          = "&isInetAddress"        ;
	static final String inetAddressGetAddress  = "&inetAddressGetAddress";

	/**
	 * Runs once when the class loads, so the dash-prefixed predicate names are parser keywords
	 * before any script using this bridge is parsed.
	 */
	static
	{
		ParserConfig.addKeyword(isjavafile    );
		ParserConfig.addKeyword(javafileexists);

		ParserConfig.addKeyword(isfilefilter);

		ParserConfig.addKeyword(isinetaddress       );
		// Given as a literal rather than a constant, so it must stay identical to the key used in
		// scriptLoaded and the check in JavaTimer.decide.
		ParserConfig.addKeyword("-istimer"     );
	}

    public boolean scriptLoaded(ScriptInstance si)
    {
	// The table in which Sleep looks up function and predicate names for this script.
	Hashtable env = si.getScriptEnvironment().getEnvironment();

	// A single JavaFile object answers every file and filter name, acting as a Function for &
	// names and as a Predicate for - names.
	JavaFile f = new JavaFile();
	env.put(newFileFilter         , f); // function (&closure, description)
	env.put(newJavaFile           , f);
	env.put(isjavafile            , f);
	env.put(isJavaFile            , f);
	env.put(javafileexists        , f);
	env.put(javaFileExists        , f);
	env.put(javaFileLength        , f);
	env.put(javaFileGetName       , f);
	env.put(javaFileIsDir         , f);
	env.put(javaFileIsFile        , f);
	env.put(javaFileCanRead       , f);
	env.put(javaFileCanWrite      , f);
	env.put(javaFileIsHidden      , f);
	env.put(javaFileIsAbsolute    , f);
	env.put(javaFileLastModified  , f);
	env.put(javaFileGetPath       , f);
	env.put(javaFileGetParent     , f);
	env.put(javaFileGetAbsolutePath  , f);
	env.put(javaFileGetCanonicalPath , f);
	env.put(javaFileGetParentFile    , f);
	env.put(javaFileGetAbsoluteFile  , f);
	env.put(javaFileGetCanonicalFile , f);
	env.put(javaFileList          , f);
	env.put(javaFileListFiles     , f);
	env.put(javaFileListRoots     , f);
	env.put(javaFileRenameTo      , f);
	env.put(javaFileSetLastModified, f);
	env.put(javaFileSetReadOnly   , f);
	env.put(newFileFilter         , f);
	env.put(isfilefilter          , f);
	env.put(isFileFilter          , f);

	// One JavaInetAddress object handles all five address names, both the predicate and the
	// functions.
	JavaInetAddress inet = new JavaInetAddress();
	env.put(inetAddressByName         , inet); // see java.net.InetAddress
	env.put(inetAddressByAddress      , inet); // see java.net.InetAddress
	env.put(isinetaddress             , inet); // see java.net.InetAddress
	env.put(isInetAddress             , inet); // see java.net.InetAddress
	env.put(inetAddressGetAddress     , inet); // see java.net.InetAddress

	JavaProperties props = new JavaProperties();
	env.put("&properties"      , props ); // function (kv1, kv2 ...)
	env.put("&loadProperties"  , props ); // function (filename)
	env.put("&storeProperties" , props ); // function (%prop, filename, desc)
	env.put("&asProperties"    , props ); // function (%hash)

	// The JavaTimer handler keeps no per-script state of its own; the Timer it schedules on is a
	// static shared by every script.
	JavaTimer timer = new JavaTimer();
	env.put("-istimer"  , timer ); // predicate (obj)
	env.put("&addTimer" , timer ); // function ({ code } , delay , count)
	env.put("&stopTimer", timer ); // function (obj)
        env.put("&isTimer", timer );
	
	// Byte array helpers convert between Sleep arrays of numbers and Java byte[] values, for
	// example the raw addresses used by the InetAddress functions.
	ByteArray array = new ByteArray();
	env.put("&isByteArray", array );
	env.put("&toByteArray", array );
	env.put("&fromByteArray", array );
	
        return true;
    }
    /**
     * Nothing is released here, so timer tasks a script scheduled are not cancelled by unloading
     * it and keep firing until stopped or counted down.
     */
    public boolean scriptUnloaded(ScriptInstance si)
    {
	/* nothing to do */
	return true;
    }

	/**
	 * Schedules script closures to run repeatedly on a background timer thread, returning each
	 * task as a handle that can be tested and stopped.
	 */
	private static class JavaTimer implements Predicate, Function
	{
		/**
		 * Shared by every script and every JavaTimer instance; created on the first addTimer call
		 * as a daemon Timer, so its thread alone does not keep the JVM running.
		 */
		private static Timer timer = null;

		public boolean decide(String predicate, ScriptInstance script, Stack args)
		{
			// The argument is taken before the name check, so it is consumed whichever predicate
			// was called.
			Object value = BridgeUtilities.getObject(args);

			if (predicate.equals("-istimer"))
			{
				return  value instanceof JavaTimer.ScriptedTask ;
			}

			return false;
		}

		public Scalar evaluate(String func, ScriptInstance script, Stack args)
		{
			if (func.equals("&addTimer"))
			{
				// Arguments are read in order: the closure, the delay in seconds (default 1), then
				// an optional run count; anything left after that is passed on to the closure.
				SleepClosure call = BridgeUtilities.getFunction(args, script);
				long delay = BridgeUtilities.getLong(args, 1);
				// A script delay of 2 becomes 2000 ms here; a delay of 0 gives a period of 0,
				// which Timer.schedule rejects with an IllegalArgumentException.
				delay = delay * 1000; /* turn into milliseconds */
				int count = BridgeUtilities.getInt(args, Integer.MAX_VALUE);
				// A count of zero or below means the same as no count: Integer.MAX_VALUE, which
				// ScriptedTask treats as run forever.
				if (count <= 0)
					count = Integer.MAX_VALUE;

				// Copying the leftover arguments into their own stack keeps them with the task
				// after this call's argument stack is gone.
				Stack taskArgs = new Stack();

				if (!args.empty())
					taskArgs.addAll(args);

				if (timer == null)
					timer = new Timer(true);

				JavaTimer.ScriptedTask task = new JavaTimer.ScriptedTask(script, call, count, taskArgs);
				// The delay is used both as the wait before the first run and as the period
				// between runs.
				timer.schedule(task, delay, delay);
				// The returned task is the handle scripts pass to stopTimer, isTimer and -istimer.
				return SleepUtils.getScalar(task);
			}
			else if (func.equals("&stopTimer"))
			{
				// Stopping only marks the task; it cancels itself on its next scheduled run, so
				// one more tick passes before it leaves the timer. Non-task arguments are ignored.
				Object value = BridgeUtilities.getObject(args);
				if (value instanceof JavaTimer.ScriptedTask)
				{
					((JavaTimer.ScriptedTask)value).stopTask();
				}
			}
			else if (func.equals("&isTimer"))
			{
				// Returns 1 for a task handle and an empty scalar otherwise.
				Object value = BridgeUtilities.getObject(args);
				if (value instanceof JavaTimer.ScriptedTask)
					return SleepUtils.getScalar(1);
			}

			return SleepUtils.getEmptyScalar();
		}

		/**
		 * A TimerTask that calls a script closure on each tick, counting down its remaining runs.
		 */
		private static class ScriptedTask extends TimerTask
		{
			private ScriptInstance script;
			private SleepClosure   function;
			/**
			 * Runs still allowed; Integer.MAX_VALUE means unlimited and zero or below means
			 * stopped.
			 */
			private int            repeat;
			private Stack          arguments;

			ScriptedTask(ScriptInstance script, SleepClosure call, int count, Stack arguments)
			{
				this.script     = script;
				this.function   = call;
				this.repeat     = count;
				this.arguments  = arguments;
			}

			void stopTask()
			{
				// Any value at or below zero makes run cancel on its next tick.
				repeat = -1;
			}

			boolean isStopped()
			{
				return repeat <= 0;
			}

			public void run()
			{
				// With a count of 3, ticks one to three call the closure while repeat goes 3 to 2
				// to 1 to 0, and the fourth tick lands here and cancels without calling it.
				if (repeat <= 0)
				{
					// Dropping the closure and arguments lets them be collected even while the
					// timer still holds the task.
					function = null;
					arguments = null;

					try
					{
						// Cancelling from inside run removes the task from the shared timer; any
						// exception is swallowed so this thread never dies here.
						this.cancel();
					}
					catch (Exception ouch)
					{
					}

					return;
				}
				else if (repeat != Integer.MAX_VALUE)
					repeat--;

				// A fresh stack on every run means whatever the call does to its stack never
				// touches the stored arguments.
				Stack argz = new Stack();

				if (!arguments.empty())
					argz.addAll(arguments);

				// The task itself is pushed last, so the closure receives its own handle and can
				// stop itself with stopTimer.
				argz.push(SleepUtils.getScalar(this));

				// The closure runs on the timer thread, not the thread that called addTimer.
				function.callClosure("scriptedtask", script, argz);
			}
		}
	}

	/**
	 * Converts between Sleep hashes and java.util.Properties: building hashes from pairs, loading
	 * and storing property files, and wrapping a hash as a Properties object.
	 */
	private static class JavaProperties implements Function
	{
		public Scalar evaluate(String func, ScriptInstance script, Stack l)
		{
			if (func.equals("&loadProperties"))
			{
				// A missing filename defaults to the empty string, which FileInputStream will fail
				// to open, ending in the flagged-error path below.
				String fileName = BridgeUtilities.getString(l, "");
				Properties p = new Properties();

				FileInputStream in = null;
				try
				{
					in = new FileInputStream(fileName);
					p.load(in);
				}
				catch (IOException ioe)
				{
					// The error is flagged but the method still returns a hash, empty if nothing
					// was loaded.
					script.getScriptEnvironment().flagError(ioe.toString());
				}
				finally
				{
					if (in != null)
						try { in.close(); } catch (IOException ee) {}
				}

				// Each property becomes a KeyValuePair scalar on a stack, which is then drained
				// into a fresh hash; the pop order does not matter since the result is keyed.
				Enumeration i = p.propertyNames();
				Stack pairs = new Stack();
				String k, v;

				while (i.hasMoreElements()) {
					k = (String)i.nextElement();
					v = p.getProperty(k);
					pairs.push(SleepUtils.getScalar(new KeyValuePair(SleepUtils.getScalar(k), SleepUtils.getScalar(v))));
				}

				Scalar result = SleepUtils.getHashScalar();

				while (!pairs.isEmpty())
				{
					KeyValuePair kvp = BridgeUtilities.getKeyValuePair(pairs);
					result.getHash().getAt(kvp.getKey()).setValue(kvp.getValue());
				}

				return result;
			}
			else if(func.equals("&properties"))
			{
				Scalar result = SleepUtils.getHashScalar();

				// Each argument becomes one entry, so properties(a => 1, "b=2", "c") yields keys
				// a, b and c, with c holding an empty value.
				while (!l.isEmpty())
				{
					// Uses the local getKeyValuePair below, which cleans keys of KeyValuePair
					// arguments and splits plain strings on '='.
					KeyValuePair kvp = getKeyValuePair(l);
					result.getHash().getAt(kvp.getKey()).setValue(kvp.getValue());
				}

				return result;
			}
			else if (func.equals("&asProperties"))
			{
				// Returns the Properties object itself as a scalar; a missing hash falls through
				// to the empty scalar.
				ScalarHash hash = BridgeUtilities.getHash(l);

				if (hash != null)
				{
					return SleepUtils.getScalar(sleepHashToProperties(hash));
				}
			}
			else if (func.equals("&storeProperties"))
			{
				Scalar result = SleepUtils.getEmptyScalar();

				ScalarHash hash = BridgeUtilities.getHash(l);
				// Arguments are the hash, the filename and an optional header comment for the
				// file.
				String fileName = BridgeUtilities.getString(l, "");

				// Unlike the other failures here, a missing filename throws rather than flagging
				// an error.
				if (fileName.equals(""))
					throw new IllegalArgumentException(func + ": properties filename missing");

				// The default header is used when no third argument is given.
				String description = "stored by properties extension for sleep";
				if (l.size() > 0)
					description = BridgeUtilities.getString(l, description);

				// Keys are cleaned and values turned to strings before the file is written.
				Properties p = sleepHashToProperties(hash);
				FileOutputStream out = null;

				try
				{
					out = new FileOutputStream(fileName);
					p.store(out, description);
					// 1 only after store returns without error; an IOException leaves the empty
					// scalar and flags the message.
					result = SleepUtils.getScalar(1);
				}
				catch (IOException ioe)
				{
					script.getScriptEnvironment().flagError(ioe.toString());
				}
				finally
				{
					if (out != null)
					{
						try { out.close(); } catch (IOException ee) {}
					}
				}

				return result;
			}

			/* generic return */
			return SleepUtils.getEmptyScalar();
		}

		/**
		 * Turns one argument into a key and value: a KeyValuePair keeps its value with its key
		 * cleaned, and any other scalar is read as text of the form key=value.
		 */
		private static KeyValuePair getKeyValuePair(Stack l)
		{
			Scalar s = BridgeUtilities.getScalar(l);

			if (s.objectValue() != null && s.objectValue() instanceof KeyValuePair)
			{
				/* so the properties loader thinks it has some decent keys */
				String clean = clean(((KeyValuePair)s.objectValue()).getKey().toString());
				return new KeyValuePair(SleepUtils.getScalar(clean), ((KeyValuePair)s.objectValue()).getValue());
			}
			else
			{
				String text = s.toString();
				Scalar k, v;

				// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c"; text
				// with no '=' becomes a key with an empty value.
				if (text.indexOf('=') > -1)
				{
					k = SleepUtils.getScalar(text.substring(0, text.indexOf('=')));
					v = SleepUtils.getScalar(text.substring(text.indexOf('=') + 1, text.length()));
				}
				else
				{
					k = SleepUtils.getScalar(text);
					v = SleepUtils.getEmptyScalar();
				}

				return new KeyValuePair(k, v);
			}
		}

		/**
		 * Normalises a key for Properties: " . " collapses to "." and all single and double quotes
		 * are removed, so 'app' . 'name' becomes app.name.
		 */
		private static String clean(String key)
		{
			String cleaned = key;

			if (key.indexOf(" . ") > -1)
			{
				cleaned = cleaned.replaceAll("\\ \\.\\ ", ".");
			}

			if (key.indexOf("'") > -1)
			{
				cleaned = cleaned.replaceAll("'", "");
			}

			if (key.indexOf("\"") > -1)
			{
				cleaned = cleaned.replaceAll("\\\"", "");
			}

			return cleaned;
		}

		/**
		 * Builds a Properties object with one entry per hash key, storing the cleaned key and the
		 * value's string form.
		 */
		private static Properties sleepHashToProperties(ScalarHash hash)
		{
			Properties p = new Properties();

			Iterator i = hash.keys().scalarIterator(); Scalar k, v;
			while (i.hasNext())
			{
				k = (Scalar)i.next();
				v = hash.getAt(k);
				p.put(clean(k.toString()), v.toString());
			}

			return p;
		}
	}
	
/**
 * Converts between Sleep arrays of numbers and Java byte[] values, and tests for a byte[].
 */
private static class ByteArray implements Function{
	public Scalar evaluate(String func, ScriptInstance script, Stack l){
		if (func.equals("&isByteArray")){
			// Returns 1 for a byte[] and falls through to the empty scalar otherwise.
			if (BridgeUtilities.getObject(l) instanceof byte[]) return SleepUtils.getScalar(1);
		}
		else if(func.equals("&toByteArray")){
			ScalarArray sbi = BridgeUtilities.getArray(l);
			// A missing or empty array yields an empty scalar rather than a zero-length byte[].
			if (sbi != null && sbi.size() > 0){
				// Each element's int value is cast to byte, keeping only the low 8 bits: 255 is
				// stored as -1 and 300 as 44.
				byte[] b = new byte[sbi.size()];
				int index = 0; Iterator i = sbi.scalarIterator();
				while (i.hasNext()) b[index++] = (byte)((Scalar)i.next()).intValue();
				return SleepUtils.getScalar(b);
			}
		}else if (func.equals("&fromByteArray")){
			Object value = BridgeUtilities.getObject(l);
			if (value instanceof byte[]){
				byte[] bytes = (byte[])value; Scalar result = SleepUtils.getArrayScalar(); int x = 0;
				// Bytes come back signed, so a byte written from 200 reads back as -56.
				for (x = 0; x < bytes.length; x++){ result.getArray().push(SleepUtils.getScalar(bytes[x])); }
				return result;
			}
		}
		return SleepUtils.getEmptyScalar();
	}
}	
	
	/**
	 * Resolves host names and raw addresses into java.net.InetAddress objects and turns an address
	 * back into its bytes.
	 */
	private static class JavaInetAddress implements Predicate, Function
	{
		public boolean decide(String pred, ScriptInstance script, Stack l)
		{
			if (pred.equals(isinetaddress))
			{
				return BridgeUtilities.getObject(l) instanceof InetAddress;
			}

			return false;
		}

		public Scalar evaluate(String func, ScriptInstance script, Stack l)
		{
			if (func.equals(inetAddressByName))
			{
				// A missing or empty host name returns an empty scalar without any lookup.
				String host = BridgeUtilities.getString(l, "");

				if (!host.equals(""))
				{
					InetAddress n = null;

					try
					{
						// Lookup of a name may block on the network; an unknown host is flagged
						// and gives an empty scalar.
						n = InetAddress.getByName(host);
					}
					catch (UnknownHostException uhe)
					{
						script.getScriptEnvironment().flagError(uhe.toString());
					}

					if (n != null)
					{
						return SleepUtils.getScalar(n);
					}
				}
			}
			else if (func.equals(inetAddressByAddress))
			{
				// Accepts either a Java byte[] or a Sleep array of numbers, such as 127, 0, 0, 1.
				Object address = BridgeUtilities.getObject(l);

				if (address != null && address instanceof byte[])
				{
					InetAddress n = null;

					try
					{
						// getByAddress accepts only 4- or 16-byte arrays; other lengths raise
						// UnknownHostException, which is flagged.
						n = InetAddress.getByAddress((byte[])address);
					}
					catch (UnknownHostException uhe)
					{
						script.getScriptEnvironment().flagError(uhe.toString());
					}

					if (n != null)
					{
						return SleepUtils.getScalar(n);
					}
				}
				else if (address != null && address instanceof ScalarArray)
				{
					// Elements are cast to byte as in toByteArray, so 192 and -64 give the same
					// address byte.
					ScalarArray sbi = (ScalarArray)address;
					byte[] b = new byte[sbi.size()];
					int index = 0; Iterator i = sbi.scalarIterator();
					while (i.hasNext()) b[index++] = (byte)((Scalar)i.next()).intValue();

					InetAddress n = null;

					try
					{
						n = InetAddress.getByAddress(b);
					}
					catch (UnknownHostException uhe)
					{
						script.getScriptEnvironment().flagError(uhe.toString());
					}

					if (n != null)
					{
						return SleepUtils.getScalar(n);
					}
				}
			}
			else if (func.equals(isInetAddress))
			{
				if (BridgeUtilities.getObject(l) instanceof InetAddress)
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(inetAddressGetAddress))
			{
				Object address = BridgeUtilities.getObject(l);

				if (address instanceof InetAddress)
				{
					// Returns the raw byte[], which fromByteArray can turn into a Sleep array of
					// signed values.
					return SleepUtils.getScalar(((InetAddress)address).getAddress());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Wraps java.io.File for scripts: constructing files, querying and changing them, listing
	 * directories and building closure-based filters.
	 */
	private static class JavaFile implements Predicate, Function
	{
		public boolean decide(String pred, ScriptInstance script, Stack l)
		{
			// The argument is consumed before the name check, so every predicate here reads
			// exactly one value.
			Object value = BridgeUtilities.getObject(l);

			if (pred.equals(isjavafile))
			{
				return value instanceof File;
			}
			else if (pred.equals(javafileexists))
			{
				return value instanceof File && ((File)value).exists();
			}
			else if (pred.equals(isfilefilter))
			{
				return value instanceof ScriptedFilter;
			}

			return false;
		}

		public Scalar evaluate(String func, ScriptInstance script, Stack l)
		{
			if (func.equals(newJavaFile))
			{
				Scalar s;

				// One argument is a path string; an empty string yields an empty scalar rather
				// than a File.
				if (l.size() == 1)
				{
					String first = BridgeUtilities.getString(l, "");

					if (first.equals(""))
						s = SleepUtils.getEmptyScalar();
					else
						s = SleepUtils.getScalar(new File(first));

					return s;
				}
				else if (l.size() == 2)
				{
					// With two arguments the parent may be a File or a String and the second is
					// the child name; any other parent type gives an empty scalar.
					Object first = BridgeUtilities.getObject(l);
					String second = BridgeUtilities.getString(l, "");

					if (first instanceof File)
						s = SleepUtils.getScalar(new File((File)first, second));
					else if (first instanceof String)
						s = SleepUtils.getScalar(new File((String)first, second));
					else
						s = SleepUtils.getEmptyScalar();

					return s;
				}

				// Zero or more than two arguments also give an empty scalar.
				return SleepUtils.getEmptyScalar();
			}
			else if (func.equals(isJavaFile))
			{
				if (BridgeUtilities.getObject(l) instanceof File)
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(newFileFilter))
			{
				// Arguments are the closure and an optional description, defaulting to
				// "scriptedfilter"; without a closure the result is empty.
				SleepClosure call = BridgeUtilities.getFunction(l, script);

				if (call != null)
				{
					return SleepUtils.getScalar(new ScriptedFilter(script, call, BridgeUtilities.getString(l, "scriptedfilter")));
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(isFileFilter))
			{
				if (BridgeUtilities.getObject(l) instanceof ScriptedFilter)
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileExists))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).exists())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileLength))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					// Length and lastModified return java.io.File's own numbers, which are 0 for a
					// file that does not exist.
					return SleepUtils.getScalar(((File)source).length());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileLastModified))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					return SleepUtils.getScalar(((File)source).lastModified());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetName))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					return SleepUtils.getScalar(((File)source).getName());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileIsDir))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).isDirectory())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileIsFile))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).isFile())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileCanRead))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).canRead())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileCanWrite))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).canWrite())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileIsHidden))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).isHidden())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileIsAbsolute))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).isAbsolute())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetPath))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					return SleepUtils.getScalar(((File)source).getPath());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetParent))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					// getParent returns null when the path has no parent, so the result is a
					// scalar made from null.
					return SleepUtils.getScalar(((File)source).getParent());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetAbsolutePath))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					return SleepUtils.getScalar(((File)source).getAbsolutePath());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetCanonicalPath))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					String canonical = "";
					try
					{
						// An IOException from resolving the path is flagged and yields an empty
						// scalar.
						canonical = ((File)source).getCanonicalPath();
					}
					catch (IOException ioe)
					{
						script.getScriptEnvironment().flagError(ioe.toString());
						return SleepUtils.getEmptyScalar();
					}

					return SleepUtils.getScalar(canonical);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetParentFile))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					return SleepUtils.getScalar(((File)source).getParentFile());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetAbsoluteFile))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					return SleepUtils.getScalar(((File)source).getAbsoluteFile());
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileGetCanonicalFile))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					File canonical = null;
					try
					{
						canonical = ((File)source).getCanonicalFile();
					}
					catch (IOException ioe)
					{
						script.getScriptEnvironment().flagError(ioe.toString());
						return SleepUtils.getEmptyScalar();
					}

					return SleepUtils.getScalar(canonical);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileList))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					File directory = (File)source;

					// The second argument is optional; only a ScriptedFilter is applied, and any
					// other value lists without filtering.
					Object filter = BridgeUtilities.getObject(l);

					String[] files = null;

					if (filter == null)
					{
						files = directory.list();
					}
					else if (filter instanceof ScriptedFilter)
					{
						files = directory.list((FilenameFilter)filter);
					}
					else
					{
						files = directory.list();
					}

					Scalar s = SleepUtils.getArrayScalar();

					// File.list returns null when the path is not a directory or cannot be read,
					// which gives an empty array here rather than an empty scalar.
					if (files != null && files.length > 0)
					{
						// Entries are pushed from last to first.
						for (int x = files.length - 1; x >= 0; x--)
						{
							s.getArray().push(SleepUtils.getScalar(files[x]));
						}
					}

					return s;
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileListFiles))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					File directory = (File)source;

					Object filter = BridgeUtilities.getObject(l);
					File files[] = null;

					if (filter == null)
					{
						files = directory.listFiles();
					}
					else if (filter instanceof ScriptedFilter)
					{
						files = directory.listFiles((FilenameFilter)filter);
					}
					else
					{
						files = directory.listFiles();
					}

					Scalar s = SleepUtils.getArrayScalar();

					if (files != null && files.length > 0)
					{
						for (int x = files.length - 1; x >= 0; x--)
						{
							s.getArray().push(SleepUtils.getScalar(files[x]));
						}
					}

					return s;
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}
			else if (func.equals(javaFileListRoots))
			{
				// Roots are pushed from last to first, the same way as the listing branches.
				File[] roots = File.listRoots();

				Scalar s = SleepUtils.getArrayScalar();

				if (roots != null && roots.length > 0)
				{
					for (int x = roots.length - 1; x >= 0; x--)
					{
						s.getArray().push(SleepUtils.getScalar(roots[x]));
					}
				}

				return s;
			}
			else if (func.equals(javaFileRenameTo))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					Object dest = BridgeUtilities.getObject(l);

					// Returns 1 only if the destination is a File and renameTo reports success;
					// the result of a failed rename is the empty scalar.
					if (dest instanceof File && ((File)source).renameTo((File)dest))
					{
						return SleepUtils.getScalar(1);
					}
				}

				return SleepUtils.getEmptyScalar();
			}
			else if (func.equals(javaFileSetLastModified))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File)
				{
					// The time is in milliseconds since the epoch; File.setLastModified throws
					// IllegalArgumentException for a negative value.
					long date = BridgeUtilities.getLong(l);

					if (((File)source).setLastModified(date))
					{
						return SleepUtils.getScalar(1);
					}
				}

				return SleepUtils.getEmptyScalar();
			}
			else if (func.equals(javaFileSetReadOnly))
			{
				Object source = BridgeUtilities.getObject(l);

				if (source instanceof File && ((File)source).setReadOnly())
				{
					return SleepUtils.getScalar(1);
				}
				else
				{
					return SleepUtils.getEmptyScalar();
				}
			}

			return SleepUtils.getEmptyScalar();
		}

		/**
		 * Lets a script closure decide which files pass, usable both by File.list and listFiles
		 * and as a Swing file chooser filter with a description.
		 */
		private static class ScriptedFilter extends FileFilter implements FilenameFilter
		{
			private ScriptInstance script;
			private SleepClosure   function;
			private String         description;

			ScriptedFilter(ScriptInstance script, SleepClosure call, String description)
			{
				this.script      = script;
				this.function    = call;
				this.description = description;
			}

			/**
			 * Joins the directory and name into a File so both accept forms go through the same
			 * closure.
			 */
			public boolean accept(File dir, String name)
			{
				return accept(new File(dir, name));
			}

			public boolean accept(File file)
			{
				Stack arguments = new Stack();
				arguments.push(SleepUtils.getScalar(file));

				// The closure is called under the description as its name with the File as its
				// only argument; only a return value of exactly 1 accepts, so 2 or an empty result
				// rejects.
				int result = function.callClosure(description, script, arguments).intValue();
				return result == 1;
			}

			public String getDescription()
			{
				return description;
			}
		}
	}
}
