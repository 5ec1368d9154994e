/*
 * Runs an IRC bot whose behaviour lives in a Sleep script. The constructor loads the named script
 * with bridges that are handed this bot, runs its top-level code, and then calls its required
 * &init function. Afterwards each PircBot event callback checks whether the script defines a
 * matching &on... function. If it does, the callback pushes the event's values onto a stack and
 * hands them to callFunction, which binds them as $1, $2 and so on plus a read-only %_ hash, and
 * then evaluates the function's block. hasFunction and callFunction depend on the env and script
 * fields that init sets, so init must finish loading before any callback or log call is served.
 */
package org.ralvivex.sleepybot;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.jibble.pircbot.DccChat;
import org.jibble.pircbot.DccFileTransfer;
import org.jibble.pircbot.PircBot;
import org.jibble.pircbot.User;

import sleep.bridges.ArgumentArray;
import sleep.bridges.SleepClosure;
import sleep.engine.Block;
import sleep.error.RuntimeWarningWatcher;
import sleep.error.ScriptWarning;
import sleep.error.SyntaxError;
import sleep.error.YourCodeSucksException;
import sleep.interfaces.Function;
import sleep.interfaces.Variable;
import sleep.runtime.CollectionWrapper;
import sleep.runtime.Scalar;
import sleep.runtime.ScalarArray;
import sleep.runtime.ScalarHash;
import sleep.runtime.ScriptEnvironment;
import sleep.runtime.ScriptInstance;
import sleep.runtime.ScriptLoader;
import sleep.runtime.ScriptVariables;
import sleep.runtime.SleepUtils;

/**
 * One object serves as the PircBot subclass whose callbacks forward to the script and as the
 * warning watcher registered on that script, so it owns the loader, the script instance, its
 * environment and the block cache.
 */
public class ScriptedBot extends PircBot implements RuntimeWarningWatcher {

	@Override
	public void processScriptWarning(ScriptWarning warning) {
		StringBuffer buf = new StringBuffer(warning.getNameShort());
		buf.append("(line ").append(warning.getLineNumber()).append("): ");
		buf.append(warning.getMessage());

		String line = buf.toString();

		System.err.println(line);
		log(line);
	}

	// constructors
	public ScriptedBot(String scriptName) throws IOException {
		// With a single name, the argument list is built as a one-element list holding just that
		// name, the same shape the array constructor gives for a one-element array.
		arguments = toSleepArray(new String[] { scriptName });
		// arguments is assigned before init, so getArguments already answers while init runs the
		// script's top-level code and &init.
		init(scriptName);
	}


	/**
	 * args[0] names the script, and the whole array, script name included, becomes the argument
	 * list; an empty array fails at args[0] after the list is built.
	 */
	public ScriptedBot(String[] args) throws IOException {
		arguments = toSleepArray(args);
		init(args[0]);
	}

	// fields
	private Scalar arguments;
	/**
	 * Created in init and kept for the bot's lifetime; the bridges are registered on it before the
	 * script is loaded.
	 */
	private ScriptLoader loader;
	/**
	 * The loaded script; callFunction reads its variables and environment on every dispatch.
	 */
	private ScriptInstance script;
	/**
	 * Environment of the first script loaded by loader; hasFunction and getBlock look functions up
	 * here, so it must be set before any event is handled.
	 */
	private ScriptEnvironment env;
	/**
	 * Becomes true only once loadScript has returned without throwing.
	 */
	private boolean loaded = false;
	/**
	 * Mirrors the value given to setVerboseP; log forwards lines to &logAppend only while this is
	 * true.
	 */
	private boolean verbose = false;
	/**
	 * Read once per instance; Boolean.getBoolean is true only when the system property
	 * scriptedbot.debug equals true ignoring case, and then every dispatched event is logged with
	 * its arguments before the script function runs.
	 */
	private final boolean debug = Boolean.getBoolean("scriptedbot.debug");
	/**
	 * Reflected closure field holding a function's compiled Block; getBlock reads it, and init
	 * stops with an exception when it could not be obtained.
	 */
	private Field code;
	/**
	 * Cache from function name, sigil included, to the Block read through code, so reflection runs
	 * at most once per successfully read name.
	 */
	private HashMap blocks = new HashMap();

	/**
	 * Identity defaults applied in init; the version string joins name and number with a space,
	 * giving SleepyBot 1.0.
	 */
	final private String _name_ = "SleepyBot";
	final private String _login_ = "SleepyBot";
	final private String _VERSION_ = "1.0";
	final private String _version_ = _name_+" "+_VERSION_;

	/**
	 * Package-visible accessor for the list built by toSleepArray; every call returns the same
	 * Scalar object.
	 */
	Scalar getArguments() {
		return arguments;
	}

	/**
	 * Steps run in a fixed order: reflect the code field, set identity defaults, register the
	 * bridges, load the script, then attach the watcher, run top-level code and call &init. Any
	 * exception, including an IOException from reading the file, leaves the constructor, so a bot
	 * that is returned has always run &init.
	 */
	private void init(String scriptName) throws IOException {
		code = getCodeField();
		// Without this field callFunction could evaluate no function body, so construction stops
		// here before any script is loaded.
		if (code == null) {
			throw new RuntimeException("Can't access function blocks");
		}
		
		// set defaults
		setName(_name_);
		// The defaults are set before the script runs, so anything the script sets later, for
		// example through setNameP, replaces them.
		setLogin(_login_);
		setVersion(_version_);

		loader = new ScriptLoader();

		// Four of the five bridges receive this bot so script functions can act on it;
		// UtilitiesBridge is the only one built without it.
		loader.addGlobalBridge(new ScriptedBotBridge(this));
		loader.addGlobalBridge(new UserBridge(this));
		loader.addGlobalBridge(new DccChatBridge(this));
		loader.addGlobalBridge(new DccFileTransferBridge(this));
		loader.addGlobalBridge(new UtilitiesBridge());

		try {
			// loadScript parses the file; a parse failure arrives as the YourCodeSucksException
			// handled below, and an unreadable file as an IOException that propagates.
			script = loader.loadScript(scriptName);
			loaded = true;
		} catch (YourCodeSucksException ex) {
			// On syntax errors, each one is printed with its line and snippet and the exception
			// is thrown on, so the start fails having run no script and called no &init.
			for (SyntaxError es : (LinkedList<SyntaxError>) ex.getErrors()) {
				String error = es.getDescription();
				// This local code hides the Field of the same name, but only inside the loop.
				String code = es.getCodeSnippet();
				int line = es.getLineNumber();
				// Errors go to standard output, one line per error, reading like description at
				// 12: snippet.
				System.out.println(error+" at "+line+": "+code);
			}
			throw ex;
		}

		// Reached only after a successful load, because the catch always rethrows.
		if (loaded) {
			// The watcher is attached and env is set before runScript, so warnings raised by the
			// script's top-level code are reported too.
			script.addWarningWatcher(this);
			env = loader.getFirstScriptEnvironment();

			// Top-level statements run before the &init check below, so they execute even when the
			// script is then rejected for lacking &init.
			script.runScript();

			Stack args = new Stack();
			HashMap hash = new HashMap();
			// A script without &init is refused with a RuntimeException that leaves the
			// constructor.
			if (!hasFunction("&init")) {
				throw new RuntimeException("missing init function");
			}
			// &init gets an empty stack and an empty hash, so only $0 is bound and %_ has no keys.
			callFunction("&init", args, hash);
		}
	}


	/**
	 * Answers whether env holds a function under the exact name, sigil included, such as
	 * &onMessage; each handler and log call this first, so an undefined sub makes the event a
	 * no-op rather than an error.
	 */
	private boolean hasFunction(String name) {
		if (env.getFunction(name) != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * call a listener. call the function "fname" with the provided arguments.
	 */
	private void callFunction(String fname, Stack args, HashMap monikers) {
		// Pushes a closure level and a local level, binds $0 to the name, pops the stack into $1,
		// $2 and so on, sets @_ and %_, evaluates the block, then clears the return value and pops
		// both levels in reverse order. The variable stacks end up as they were before the call.
		ScriptVariables vars = script.getScriptVariables();
		// This local env comes from the script and hides the field of the same name for the rest
		// of the method.
		ScriptEnvironment env = script.getScriptEnvironment();
		// Callers have checked the function exists with hasFunction; the block comes from the
		// cache when it was read before.
		Block code = getBlock(fname);

		// we're entering a complex environment
		vars.pushClosureLevel((SleepClosure)env.getFunction(fname));

		// mark our local variable level
		vars.pushLocalLevel();

		// set up the local variables...
		Variable local = vars.getLocalVariables();
		// $0 carries the name with its sigil, for example &onJoin.
		vars.setScalarLevel("$0", SleepUtils.getScalar(fname), local);

		// Popping reverses push order, so the value pushed last becomes $1, and callers push their
		// parameters back to front to make $1 the first Java parameter. For onJoin's four pushes,
		// channel, pushed last, is $1, hostname, pushed first, is $4, and x ends at 5. That value
		// is one past the last index and is what @_ is built from.
		int x = 1;
		while (!args.isEmpty()) {
			vars.setScalarLevel("$"+x, (Scalar)args.pop(), local);
			x++;
		}

		/* set @_ */
		vars.setScalarLevel("@_", SleepUtils.getArrayScalar(new ArgumentArray(x, local)), local);

		/* set %_ */
		vars.setScalarLevel("%_", SleepUtils.getHashScalar(new Parameters(monikers)), local);

		// call the function...
		code.evaluate(env);

		// clear the return value...
		env.clearReturn();


		// unmark our local variables.
		vars.popLocalLevel();

		// pop up out of the complex environment...
		vars.popClosureLevel();
	}
	
	/**
	 * Returns the cached block for fname, or on the first request reads it out of the Function in
	 * env through the reflected field and caches it. If the read throws, the stack trace is
	 * printed, nothing is cached and null is returned, so a later call tries the read again.
	 */
	private Block getBlock(String fname) {
		Block code = null;
		if (blocks.containsKey(fname)) {
			code = (Block) blocks.get(fname);
		}
		else {
			Function function = env.getFunction(fname);
			try {
				// this.code names the Field because the local code hides it; a function object
				// that is not an instance of the closure class makes get throw, which takes the
				// catch path.
				code = (Block) this.code.get(function);
				blocks.put(fname, code);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return code;
	}

	/**
	 * access to the code of a function.
	 */
	private Field getCodeField() {
		// Looks up the field named code declared on Sleep's closure class and opens it to
		// reflection; any failure, such as a missing field or a refused setAccessible, is printed
		// and yields null, which init turns into an exception.
		Field field = null;
		try {
			field = SleepClosure.CLOSURE_CLASS.getDeclaredField("code");
			field.setAccessible(true);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return field;
	}


	/**
	 * Like most handlers below, it returns at once when the script has no matching function;
	 * otherwise &onConnect runs with only $0 bound.
	 */
	protected void onConnect() {
		String fname = "&onConnect";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onConnect()");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		callFunction(fname, args, hash);
	}

	/**
	 * Also dispatched with nothing but $0; the event is dropped when &onDisconnect is absent.
	 */
	protected void onDisconnect() {
		String fname = "&onDisconnect";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onDisconnect()");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		callFunction(fname, args, hash);
	}

	/**
	 * The response is pushed first and the numeric code last, so $1 is the code and $2 the
	 * response, matching the Java parameter order.
	 */
	protected void onServerResponse(int code, String response) {
		String fname = "&onServerResponse";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onServerResponse( "+code+", "+response+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(response));
		// Each push is followed by storing the just-pushed Scalar under the parameter's name, so
		// %_ and the numbered variables hold the same objects; every handler below repeats this
		// pattern.
		hash.put("response", args.peek());
		args.push(SleepUtils.getScalar(code));
		hash.put("code", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Builds one Sleep array holding a scalar per User in array order, then binds $1 to the
	 * channel and $2 to that array; an empty users array gives an empty list.
	 */
	protected void onUserList(String channel, User[] users) {
		String fname = "&onUserList";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onUserList( "+channel+", "+users+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		Scalar arrayScalar = SleepUtils.getArrayScalar();
		for (int i=0; i<users.length; i++) {
			arrayScalar.getArray().push(SleepUtils.getScalar(users[i]));
		}
		args.push(arrayScalar);
		hash.put("users", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Five pushes from message back to channel give $1 channel, $2 sender, $3 login, $4 hostname
	 * and $5 message, with the same names as keys in %_.
	 */
	protected void onMessage(String channel, String sender, String login, String hostname, String message) {
		String fname = "&onMessage";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onMessage( "+channel+", "+sender+", "+login+", "+hostname+", "+message+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(message));
		hash.put("message", args.peek());
		args.push(SleepUtils.getScalar(hostname));
		hash.put("hostname", args.peek());
		args.push(SleepUtils.getScalar(login));
		hash.put("login", args.peek());
		args.push(SleepUtils.getScalar(sender));
		hash.put("sender", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same as onMessage without a channel: $1 sender, $2 login, $3 hostname, $4 message.
	 */
	protected void onPrivateMessage(String sender, String login, String hostname, String message) {
		String fname = "&onPrivateMessage";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onPrivateMessage( "+sender+", "+login+", "+hostname+", "+message+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(message));
		hash.put("message", args.peek());
		args.push(SleepUtils.getScalar(hostname));
		hash.put("hostname", args.peek());
		args.push(SleepUtils.getScalar(login));
		hash.put("login", args.peek());
		args.push(SleepUtils.getScalar(sender));
		hash.put("sender", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 sender, $2 login, $3 hostname, $4 target and $5 action.
	 */
	protected void onAction(String sender, String login, String hostname, String target, String action) {
		String fname = "&onAction";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onAction( "+sender+", "+login+", "+hostname+", "+target+", "+action+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(action));
		hash.put("action", args.peek());
		args.push(SleepUtils.getScalar(target));
		hash.put("target", args.peek());
		args.push(SleepUtils.getScalar(hostname));
		hash.put("hostname", args.peek());
		args.push(SleepUtils.getScalar(login));
		hash.put("login", args.peek());
		args.push(SleepUtils.getScalar(sender));
		hash.put("sender", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 sourceNick, $2 sourceLogin, $3 sourceHostname, $4 target and $5 notice; the %_ keys
	 * keep the source-prefixed names.
	 */
	protected void onNotice(String sourceNick, String sourceLogin, String sourceHostname, String target, String notice) {
		String fname = "&onNotice";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onNotice( "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+target+", "+notice+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(notice));
		hash.put("notice", args.peek());
		args.push(SleepUtils.getScalar(target));
		hash.put("target", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 channel, $2 sender, $3 login and $4 hostname, the case traced in callFunction.
	 */
	protected void onJoin(String channel, String sender, String login, String hostname) {
		String fname = "&onJoin";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onJoin( "+channel+", "+sender+", "+login+", "+hostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(hostname));
		hash.put("hostname", args.peek());
		args.push(SleepUtils.getScalar(login));
		hash.put("login", args.peek());
		args.push(SleepUtils.getScalar(sender));
		hash.put("sender", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same four values and order as onJoin: $1 channel through $4 hostname.
	 */
	protected void onPart(String channel, String sender, String login, String hostname) {
		String fname = "&onPart";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onPart( "+channel+", "+sender+", "+login+", "+hostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(hostname));
		hash.put("hostname", args.peek());
		args.push(SleepUtils.getScalar(login));
		hash.put("login", args.peek());
		args.push(SleepUtils.getScalar(sender));
		hash.put("sender", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 oldNick, $2 login, $3 hostname and $4 newNick, so both nicks are at the ends of the
	 * list.
	 */
	protected void onNickChange(String oldNick, String login, String hostname, String newNick) {
		String fname = "&onNickChange";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onNickChange( "+oldNick+", "+login+", "+hostname+", "+newNick+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(newNick));
		hash.put("newNick", args.peek());
		args.push(SleepUtils.getScalar(hostname));
		hash.put("hostname", args.peek());
		args.push(SleepUtils.getScalar(login));
		hash.put("login", args.peek());
		args.push(SleepUtils.getScalar(oldNick));
		hash.put("oldNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Six values, the most of any handler: $1 channel, $2 kickerNick, $3 kickerLogin, $4
	 * kickerHostname, $5 recipientNick, $6 reason, leaving x at 7 in callFunction.
	 */
	protected void onKick(String channel, String kickerNick, String kickerLogin, String kickerHostname, String recipientNick, String reason) {
		String fname = "&onKick";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onKick( "+channel+", "+kickerNick+", "+kickerLogin+", "+kickerHostname+", "+recipientNick+", "+reason+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(reason));
		hash.put("reason", args.peek());
		args.push(SleepUtils.getScalar(recipientNick));
		hash.put("recipientNick", args.peek());
		args.push(SleepUtils.getScalar(kickerHostname));
		hash.put("kickerHostname", args.peek());
		args.push(SleepUtils.getScalar(kickerLogin));
		hash.put("kickerLogin", args.peek());
		args.push(SleepUtils.getScalar(kickerNick));
		hash.put("kickerNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 sourceNick, $2 sourceLogin, $3 sourceHostname and $4 reason.
	 */
	protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason) {
		String fname = "&onQuit";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onQuit( "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+reason+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(reason));
		hash.put("reason", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 channel, $2 topic, $3 setBy, $4 date and $5 changed, the last two built from the
	 * long and boolean parameters instead of strings.
	 */
	protected void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
		String fname = "&onTopic";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onTopic( "+channel+", "+topic+", "+setBy+", "+date+", "+changed+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(changed));
		hash.put("changed", args.peek());
		args.push(SleepUtils.getScalar(date));
		hash.put("date", args.peek());
		args.push(SleepUtils.getScalar(setBy));
		hash.put("setBy", args.peek());
		args.push(SleepUtils.getScalar(topic));
		hash.put("topic", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 channel, $2 userCount built from the int, and $3 topic.
	 */
	protected void onChannelInfo(String channel, int userCount, String topic) {
		String fname = "&onChannelInfo";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onChannelInfo( "+channel+", "+userCount+", "+topic+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(topic));
		hash.put("topic", args.peek());
		args.push(SleepUtils.getScalar(userCount));
		hash.put("userCount", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 channel, $2 sourceNick, $3 sourceLogin, $4 sourceHostname and $5 mode.
	 */
	protected void onMode(String channel, String sourceNick, String sourceLogin, String sourceHostname, String mode) {
		String fname = "&onMode";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onMode( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+mode+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(mode));
		hash.put("mode", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Like onMode, but $1 is targetNick where onMode has the channel.
	 */
	protected void onUserMode(String targetNick, String sourceNick, String sourceLogin, String sourceHostname, String mode) {
		String fname = "&onUserMode";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onUserMode( "+targetNick+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+mode+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(mode));
		hash.put("mode", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(targetNick));
		hash.put("targetNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 channel, $2 sourceNick, $3 sourceLogin, $4 sourceHostname and $5 recipient.
	 */
	protected void onOp(String channel, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
		String fname = "&onOp";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onOp( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+recipient+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(recipient));
		hash.put("recipient", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same five names and order as onOp.
	 */
	protected void onDeop(String channel, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
		String fname = "&onDeop";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onDeop( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+recipient+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(recipient));
		hash.put("recipient", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same five names and order as onOp, with recipient as $5.
	 */
	protected void onVoice(String channel, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
		String fname = "&onVoice";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onVoice( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+recipient+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(recipient));
		hash.put("recipient", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same shape again; note the script sub must be named &onDeVoice with the capital V, exactly
	 * as fname spells it.
	 */
	protected void onDeVoice(String channel, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
		String fname = "&onDeVoice";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onDeVoice( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+recipient+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(recipient));
		hash.put("recipient", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds the usual channel and source fields as $1 to $4, and key as $5.
	 */
	protected void onSetChannelKey(String channel, String sourceNick, String sourceLogin, String sourceHostname, String key) {
		String fname = "&onSetChannelKey";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetChannelKey( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+key+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(key));
		hash.put("key", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same shape as onSetChannelKey, with the removed key as $5.
	 */
	protected void onRemoveChannelKey(String channel, String sourceNick, String sourceLogin, String sourceHostname, String key) {
		String fname = "&onRemoveChannelKey";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveChannelKey( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+key+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(key));
		hash.put("key", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds the channel and source fields as $1 to $4, and $5 limit built from the int.
	 */
	protected void onSetChannelLimit(String channel, String sourceNick, String sourceLogin, String sourceHostname, int limit) {
		String fname = "&onSetChannelLimit";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetChannelLimit( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+limit+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(limit));
		hash.put("limit", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Only four values; there is no limit to pass, so $5 stays unset.
	 */
	protected void onRemoveChannelLimit(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemoveChannelLimit";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveChannelLimit( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds the channel and source fields as $1 to $4, and hostmask as $5.
	 */
	protected void onSetChannelBan(String channel, String sourceNick, String sourceLogin, String sourceHostname, String hostmask) {
		String fname = "&onSetChannelBan";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetChannelBan( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+hostmask+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(hostmask));
		hash.put("hostmask", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same shape as onSetChannelBan, with the lifted hostmask as $5.
	 */
	protected void onRemoveChannelBan(String channel, String sourceNick, String sourceLogin, String sourceHostname, String hostmask) {
		String fname = "&onRemoveChannelBan";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveChannelBan( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+hostmask+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(hostmask));
		hash.put("hostmask", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * This and every toggle handler after it through onRemoveSecret share one shape: $1 channel,
	 * $2 sourceNick, $3 sourceLogin, $4 sourceHostname, with no fifth value.
	 */
	protected void onSetTopicProtection(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onSetTopicProtection";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetTopicProtection( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onRemoveTopicProtection.
	 */
	protected void onRemoveTopicProtection(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemoveTopicProtection";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveTopicProtection( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onSetNoExternalMessages.
	 */
	protected void onSetNoExternalMessages(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onSetNoExternalMessages";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetNoExternalMessages( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onRemoveNoExternalMessages.
	 */
	protected void onRemoveNoExternalMessages(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemoveNoExternalMessages";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveNoExternalMessages( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onSetInviteOnly.
	 */
	protected void onSetInviteOnly(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onSetInviteOnly";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetInviteOnly( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onRemoveInviteOnly.
	 */
	protected void onRemoveInviteOnly(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemoveInviteOnly";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveInviteOnly( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onSetModerated.
	 */
	protected void onSetModerated(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onSetModerated";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetModerated( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onRemoveModerated.
	 */
	protected void onRemoveModerated(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemoveModerated";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveModerated( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onSetPrivate.
	 */
	protected void onSetPrivate(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onSetPrivate";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetPrivate( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onRemovePrivate.
	 */
	protected void onRemovePrivate(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemovePrivate";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemovePrivate( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Four-value toggle shape, dispatched to &onSetSecret.
	 */
	protected void onSetSecret(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onSetSecret";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onSetSecret( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Last of the four-value toggle handlers, dispatched to &onRemoveSecret.
	 */
	protected void onRemoveSecret(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
		String fname = "&onRemoveSecret";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onRemoveSecret( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * The pushes run from channel back to targetNick, so $1 is targetNick and $5 channel, matching
	 * the Java order even though the debug line lists channel first and leaves targetNick out.
	 */
	protected void onInvite(String targetNick, String sourceNick, String sourceLogin, String sourceHostname, String channel) {
		String fname = "&onInvite";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onInvite( "+channel+", "+sourceNick+", "+sourceLogin+", "+sourceHostname+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(channel));
		hash.put("channel", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		args.push(SleepUtils.getScalar(targetNick));
		hash.put("targetNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Unlike most handlers, a missing &onVersion falls back to PircBot's own onVersion; once the
	 * script defines it, the inherited behaviour is not run at all.
	 */
	protected void onVersion(String sourceNick, String sourceLogin, String sourceHostname, String target) {
		String fname = "&onVersion";
		if (!hasFunction(fname)) {
			super.onVersion(sourceNick, sourceLogin, sourceHostname, target);
			return;
		}
		if (debug) log("ScriptedBot.onVersion( "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+target+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(target));
		hash.put("target", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Falls back to super.onPing when &onPing is absent; otherwise $1 to $4 are the source and
	 * target fields and $5 is pingValue.
	 */
	protected void onPing(String sourceNick, String sourceLogin, String sourceHostname, String target, String pingValue) {
		String fname = "&onPing";
		if (!hasFunction(fname)) {
			super.onPing(sourceNick, sourceLogin, sourceHostname, target, pingValue);
			return;
		}
		if (debug) log("ScriptedBot.onPing( "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+target+", "+pingValue+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(pingValue));
		hash.put("pingValue", args.peek());
		args.push(SleepUtils.getScalar(target));
		hash.put("target", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * When the script defines &onServerPing, PircBot's default handling of the server ping is
	 * skipped, so the script takes over that reply; $1 is the response.
	 */
	protected void onServerPing(String response) {
		String fname = "&onServerPing";
		if (!hasFunction(fname)) {
			super.onServerPing(response);
			return;
		}
		if (debug) log("ScriptedBot.onServerPing( "+response+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(response));
		hash.put("response", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same fallback rule as onVersion, binding $1 sourceNick, $2 sourceLogin, $3 sourceHostname
	 * and $4 target.
	 */
	protected void onTime(String sourceNick, String sourceLogin, String sourceHostname, String target) {
		String fname = "&onTime";
		if (!hasFunction(fname)) {
			super.onTime(sourceNick, sourceLogin, sourceHostname, target);
			return;
		}
		if (debug) log("ScriptedBot.onTime( "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+target+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(target));
		hash.put("target", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Same fallback rule and the same four bindings as onTime.
	 */
	protected void onFinger(String sourceNick, String sourceLogin, String sourceHostname, String target) {
		String fname = "&onFinger";
		if (!hasFunction(fname)) {
			super.onFinger(sourceNick, sourceLogin, sourceHostname, target);
			return;
		}
		if (debug) log("ScriptedBot.onFinger( "+sourceNick+", "+sourceLogin+", "+sourceHostname+", "+target+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(target));
		hash.put("target", args.peek());
		args.push(SleepUtils.getScalar(sourceHostname));
		hash.put("sourceHostname", args.peek());
		args.push(SleepUtils.getScalar(sourceLogin));
		hash.put("sourceLogin", args.peek());
		args.push(SleepUtils.getScalar(sourceNick));
		hash.put("sourceNick", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * $1 is the whole line exactly as received.
	 */
	protected void onUnknown(String line) {
		String fname = "&onUnknown";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onUnknown( "+line+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(line));
		hash.put("line", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * The DccFileTransfer object itself becomes $1, so the script receives the live transfer
	 * rather than a description of it.
	 */
	protected void onIncomingFileTransfer(DccFileTransfer transfer) {
		String fname = "&onIncomingFileTransfer";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onIncomingFileTransfer( "+transfer+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(transfer));
		hash.put("transfer", args.peek());
		callFunction(fname, args, hash);
	}
	protected void onFileTransferFinished(DccFileTransfer transfer, Exception e) {
		String fname = "&onFileTransferFinished";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onFileTransferFinished( "+transfer+", "+e+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		// A null exception becomes the empty scalar, so a transfer without an exception gives an
		// empty $2; otherwise $2 is the exception's toString text, not the object. $1 is the
		// transfer.
		if (e == null) {
			args.push(SleepUtils.getEmptyScalar());
		}
		else {
			args.push(SleepUtils.getScalar(e.toString()));
		}
		hash.put("exception", args.peek());
		args.push(SleepUtils.getScalar(transfer));
		hash.put("transfer", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * The DccChat object itself becomes $1.
	 */
	protected void onIncomingChatRequest(DccChat chat) {
		String fname = "&onIncomingChatRequest";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onIncomingChatRequest( "+chat+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(chat));
		hash.put("chat", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Synchronized on the bot like onChatReadLine, so those two cannot run their script calls at
	 * the same moment for one bot; a null chat becomes the empty scalar in $1.
	 */
	protected synchronized void onChatRequestAccepted(DccChat chat) {
		String fname = "&onChatRequestAccepted";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onChatRequestAccepted( "+chat+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		if (chat != null) {
			args.push(SleepUtils.getScalar(chat));
		}
		else {
			args.push(SleepUtils.getEmptyScalar());
		}
		hash.put("chat", args.peek());
		callFunction(fname, args, hash);
	}
	/**
	 * Binds $1 chat and $2 line; the debug line prints only the chat.
	 */
	protected synchronized void onChatReadLine(DccChat chat, String line) {
		String fname = "&onChatReadLine";
		if (!hasFunction(fname)) {
			return;
		}
		if (debug) log("ScriptedBot.onChatReadLine( "+chat+" )");
		Stack args = new Stack();
		HashMap hash = new HashMap();
		args.push(SleepUtils.getScalar(line));
		hash.put("line", args.peek());
		args.push(SleepUtils.getScalar(chat));
		hash.put("chat", args.peek());
		callFunction(fname, args, hash);
	}
	// setters
	void setNameP(String name) {
		// These package-visible wrappers let other classes in this package reach PircBot's
		// protected setters, which only the subclass itself could call otherwise.
		setName(name);
	}
	void setLoginP(String login) {
		setLogin(login);
	}
	void setVersionP(String version) {
		setVersion(version);
	}
	void setFingerP(String finger) {
		setFinger(finger);
	}
	/**
	 * Sets both PircBot's verbose flag, which governs whether super.log prints, and the local flag
	 * that gates &logAppend.
	 */
	public void setVerboseP(boolean b) { 
		setVerbose(b);
		verbose = b; 
	}
	/**
	 * With no &logAppend, PircBot's log handles the line; with one, the line goes to the script
	 * only in verbose mode and is otherwise dropped. With debug on, a handler's log call runs
	 * &logAppend to completion before the handler's own function, each call pushing and popping
	 * its own levels.
	 */
	public void log(String line) {
		if (!hasFunction("&logAppend")) {
			super.log(line);
		}
		else if (verbose) {
			String fname = "&logAppend";
			Stack args = new Stack();
			HashMap hash = new HashMap();
			// The script receives the current time in milliseconds, a space, then the line, so
			// hello logged at millis 1000 arrives as 1000 hello.
			args.push(SleepUtils.getScalar(System.currentTimeMillis()+" "+line));
			hash.put("line", args.peek());
			callFunction(fname, args, hash);
		}
	}
	/**
	 * Prints brace-delimited fields, for example Version{SleepyBot 1.0} Connected{false} and so
	 * on; the version comes from the constant, so it shows the default even after setVersionP
	 * changes what PircBot reports.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Version{"+_version_+"}");
		sb.append(" Connected{"+isConnected()+"}");
		sb.append(" Server{"+getServer()+"}");
		sb.append(" Port{"+getPort()+"}");
		sb.append(" Password{"+getPassword()+"}");
		return sb.toString();
	}

	/**
	 * Every argument is kept, in order and with repeats. For example, {"bot.sl", "a", "a"} becomes
	 * ("bot.sl", "a", "a").
	 */
	private Scalar toSleepArray(String[] strings) {
		// Each string is added as a plain Java object to a fresh list, and getArrayWrapper
		// presents that list to Sleep as an array scalar.
		List<Object> array = new ArrayList<Object>();
		for (int i=0; i<strings.length; i++) {
			array.add(strings[i]);
		}
		return SleepUtils.getArrayWrapper(array);
	}

	// main method
	public static void main(String[] args) {
		// One argument uses the single-name constructor and more use the array constructor; either
		// way the script name is the list's first element. Any exception from construction,
		// including syntax errors init has already printed, is printed to standard output and the
		// process exits with status 1.
		if (args.length > 0) {
			try {
				if (args.length > 1) {
					new ScriptedBot(args);
				}
				else {
					new ScriptedBot(args[0]);
				}
			} catch (Exception ex) {
				System.out.println(ex.toString());
				System.exit(1);
			}
		}
		else {
			// With no arguments, the three usage lines are printed and the process exits with
			// status 1.
			System.out.println("usage: java -jar sleepybot.jar <scriptfilename> or");
			System.out.println("usage: java -jar sleepybot-all.jar <scriptfilename> or");
			System.out.println("usage: java -cp sleepybot.jar;sleep.jar;pircbot.jar org.ralvivex.sleepybot.ScriptedBot <scriptfilename>");
			System.exit(1);
		}
	}

	/**
	 * Read-only %_ view of a handler's name-to-Scalar map. The HashMap is copied on construction,
	 * so changes the caller makes to its own map later are not seen, while the Scalar objects
	 * themselves are shared with the numbered variables.
	 */
	private static class Parameters implements ScalarHash {
		private HashMap values;

		Parameters(HashMap values) {
			this.values = new HashMap(values);
		}
		public Scalar getAt(Scalar key) {
			// Keys are matched by their string form; an unknown name gives the empty scalar
			// instead of null.
			String name = key.getValue().toString();
			Object value = values.get(name);
			if (value != null) {
				return (Scalar) value;
			}
			return SleepUtils.getEmptyScalar();
		}
		/**
		 * Wraps the copied map's key set, so key order follows HashMap and is not the push order.
		 */
		public ScalarArray keys() {
			return new CollectionWrapper(values.keySet());
		}
		/**
		 * A remove request changes nothing and raises no error, so every entry stays for the whole
		 * call.
		 */
		public void remove(Scalar key) {
			// read only.
		}
		/**
		 * Marks the text as read-only and then lists the wrapped map's entries.
		 */
		public String toString() {
			return "(read-only hash "+values.toString()+")";
		}
	}
}
