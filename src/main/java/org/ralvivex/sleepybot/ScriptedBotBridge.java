/*
 * Exposes a ScriptedBot to Sleep scripts. When a script loads, its global variables are seeded
 * with the bot's arguments and the IRC formatting codes, and named functions are registered in its
 * environment. The seven text helpers are dispatched by name through this object's own evaluate.
 * Every other function is a private inner class that pops its arguments off the Sleep argument
 * stack, usually calls one method on the shared scriptbot, and wraps the result in a Scalar.
 * Optional trailing arguments are detected by testing whether the stack is empty, and an empty
 * string selects the shorter overload of the bot method.
 */
package org.ralvivex.sleepybot;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import org.jibble.pircbot.Colors;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.interfaces.Variable;
import sleep.runtime.Scalar;
import sleep.runtime.ScalarArray;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * Serves as both the Loadable that installs variables and functions into a script and the Function
 * behind the text helpers; it keeps no per-script state beyond scriptbot.
 */
public class ScriptedBotBridge implements Loadable, Function
{
	/**
	 * The single bot every registered function acts on; the inner classes are non-static so they
	 * reach this field through the enclosing instance.
	 */
	private ScriptedBot scriptbot;

	/**
	 * The bot must be supplied before any script is loaded, because scriptLoaded immediately reads
	 * its arguments.
	 */
	public ScriptedBotBridge(ScriptedBot scriptbot)
	{
		this.scriptbot = scriptbot;
	}

	@Override
	public boolean scriptLoaded(ScriptInstance aScript)
	{
		// Values are written into the global scope, so every function and closure in the loading
		// script can read them without declaring them.
		Variable vars = aScript.getScriptEnvironment().getScriptVariables().getGlobalVariables();

		/* Global variables */
		vars.putScalar("@arguments", scriptbot.getArguments());
		// Gives scripts a ready-made empty scalar, the same value the functions below return for
		// "no result" or false.
		vars.putScalar("$empty", SleepUtils.getEmptyScalar());
		// Each colour and style variable holds the control-code string from the pircbot Colors
		// class, so a script can concatenate, for example, $BOLD . "text" . $NORMAL into an
		// outgoing message.
		vars.putScalar("$NORMAL", SleepUtils.getScalar(Colors.NORMAL));
		vars.putScalar("$BOLD", SleepUtils.getScalar(Colors.BOLD));
		vars.putScalar("$UNDERLINE", SleepUtils.getScalar(Colors.UNDERLINE));
		vars.putScalar("$REVERSE", SleepUtils.getScalar(Colors.REVERSE));
		vars.putScalar("$WHITE", SleepUtils.getScalar(Colors.WHITE));
		vars.putScalar("$BLACK", SleepUtils.getScalar(Colors.BLACK));
		vars.putScalar("$DARK_BLUE", SleepUtils.getScalar(Colors.DARK_BLUE));
		vars.putScalar("$DARK_GREEN", SleepUtils.getScalar(Colors.DARK_GREEN));
		vars.putScalar("$RED", SleepUtils.getScalar(Colors.RED));
		vars.putScalar("$BROWN", SleepUtils.getScalar(Colors.BROWN));
		vars.putScalar("$PURPLE", SleepUtils.getScalar(Colors.PURPLE));
		vars.putScalar("$OLIVE", SleepUtils.getScalar(Colors.OLIVE));
		vars.putScalar("$YELLOW", SleepUtils.getScalar(Colors.YELLOW));
		vars.putScalar("$GREEN", SleepUtils.getScalar(Colors.GREEN));
		vars.putScalar("$TEAL", SleepUtils.getScalar(Colors.TEAL));
		vars.putScalar("$CYAN", SleepUtils.getScalar(Colors.CYAN));
		vars.putScalar("$BLUE", SleepUtils.getScalar(Colors.BLUE));
		vars.putScalar("$MAGENTA", SleepUtils.getScalar(Colors.MAGENTA));
		vars.putScalar("$DARK_GRAY", SleepUtils.getScalar(Colors.DARK_GRAY));
		vars.putScalar("$LIGHT_GRAY", SleepUtils.getScalar(Colors.LIGHT_GRAY));

		/* Functions */
		Hashtable functions = aScript.getScriptEnvironment().getEnvironment();
		// Keys carry Sleep's ampersand prefix because that is how the environment table names
		// functions; these seven all map to this same object, which tells them apart by the name
		// passed to evaluate.
		functions.put("&removeColors", this);
		functions.put("&removeFormatting", this);
		functions.put("&removeFormattingAndColors", this);
		functions.put("&startsWith", this);
		functions.put("&startsWithIgnoreCase", this);
		functions.put("&endsWith", this);
		functions.put("&endsWithIgnoreCase", this);
		// Each bot operation gets its own small Function object, so adding a script function means
		// writing an inner class here and adding one put with its ampersand name.
		functions.put("&connectServer", new Connect());
		functions.put("&reconnectServer", new Reconnect());
		functions.put("&disconnectServer", new Disconnect());
		functions.put("&quitServer", new QuitServer());
		functions.put("&startIdentServer", new StartIdentServer());
		functions.put("&joinChannel", new JoinChannel());
		functions.put("&partChannel", new PartChannel());
		functions.put("&sendRawLine", new SendRawLine());
		functions.put("&sendRawLineViaQueue", new SendRawLineViaQueue());
		functions.put("&sendMessage", new SendMessage());
		functions.put("&sendAction", new SendAction());
		functions.put("&sendNotice", new SendNotice());
		functions.put("&sendCTCPCommand", new SendCTCPCommand());
		functions.put("&changeNick", new ChangeNick());
		functions.put("&setMode", new SetMode());
		functions.put("&sendInvite", new SendInvite());
		functions.put("&ban", new Ban());
		functions.put("&unBan", new UnBan());
		functions.put("&op", new Op());
		functions.put("&deOp", new DeOp());
		functions.put("&voice", new Voice());
		functions.put("&deVoice", new DeVoice());
		functions.put("&setTopic", new SetTopic());
		functions.put("&kick", new Kick());
		functions.put("&setVerbose", new SetVerbose());
		functions.put("&setName", new SetName());
		functions.put("&setLogin", new SetLogin());
		functions.put("&setVersion", new SetVersion());
		functions.put("&setFinger", new SetFinger());
		functions.put("&getName", new GetName());
		functions.put("&getLogin", new GetLogin());
		functions.put("&getVersion", new GetVersion());
		functions.put("&getFinger", new GetFinger());
		functions.put("&isConnected", new IsConnected());
		functions.put("&setMessageDelay", new SetMessageDelay());
		functions.put("&getMessageDelay", new GetMessageDelay());
		functions.put("&getMaxLineLength", new GetMaxLineLength());
		functions.put("&getOutgoingQueueSize", new GetOutgoingQueueSize());
		functions.put("&getServer", new GetServer());
		functions.put("&getPort", new GetPort());
		functions.put("&getPassword", new GetPassword());
		functions.put("&getNick", new GetNick());
		functions.put("&listChannels", new ListChannels());
		functions.put("&getEncoding", new GetEncoding());
		functions.put("&setEncoding", new SetEncoding());
		functions.put("&getChannels", new GetChannels());
		functions.put("&getInetAddress", new GetInetAddress());
		functions.put("&getDccInetAddress", new GetDccInetAddress());
		functions.put("&setDccInetAddress", new SetDccInetAddress());
		functions.put("&getDccPorts", new GetDccPorts());
		functions.put("&setDccPorts", new SetDccPorts());
		functions.put("&longToIp", new LongToIp());
		functions.put("&ipToLong", new IpToLong());
		functions.put("&dispose", new Dispose());
		functions.put("&setAutoNickChange", new SetAutoNickChange());

		// Returning true reports a successful load.
		return true;
	}

	/**
	 * Nothing is undone when a script unloads; the method only reports success.
	 */
	@Override
	public boolean scriptUnloaded(ScriptInstance aScript)
	{
		return true;
	}

	@Override
	public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
	{
		// Every helper pops its subject string first, before the name is even checked, so all
		// seven take the text as their first argument; a missing argument becomes "".
		String text = BridgeUtilities.getString(args, "");

		if (aName.equals("&removeColors"))
		{
			return SleepUtils.getScalar(Colors.removeColors(text));
		}
		else if (aName.equals("&removeFormatting"))
		{
			return SleepUtils.getScalar(Colors.removeFormatting(text));
		}
		else if (aName.equals("&removeFormattingAndColors"))
		{
			return SleepUtils.getScalar(Colors.removeFormattingAndColors(text));
		}
		else if (aName.equals("&startsWith"))
		{
			// The prefix is the second argument, popped after text, so &startsWith("hello", "he")
			// yields 1. A missing prefix defaults to "", and every string starts with "", so the
			// result is then also 1.
			String match = BridgeUtilities.getString(args, "");

			if (text.startsWith(match))
				return SleepUtils.getScalar(1);
			else
				return SleepUtils.getEmptyScalar();
		}
		else if (aName.equals("&startsWithIgnoreCase"))
		{
			String match = BridgeUtilities.getString(args, "");

			// Case is ignored by lowercasing both sides before comparing, so ("HeLLo", "he")
			// becomes "hello" against "he" and yields 1; a mismatch returns the empty scalar,
			// which Sleep treats as false.
			if (text.toLowerCase().startsWith(match.toLowerCase()))
				return SleepUtils.getScalar(1);
			else
				return SleepUtils.getEmptyScalar();
		}
		else if (aName.equals("&endsWith"))
		{
			String match = BridgeUtilities.getString(args, "");

			// Same convention as startsWith: 1 for a match, the empty scalar otherwise, and an
			// empty suffix always matches.
			if (text.endsWith(match))
				return SleepUtils.getScalar(1);
			else
				return SleepUtils.getEmptyScalar();
		}
		else if (aName.equals("&endsWithIgnoreCase"))
		{
			String match = BridgeUtilities.getString(args, "");

			if (text.toLowerCase().endsWith(match.toLowerCase()))
				return SleepUtils.getScalar(1);
			else
				return SleepUtils.getEmptyScalar();
		}

		// Any other name mapped to this object returns its first argument unchanged.
		return SleepUtils.getScalar(text);
	}

	/**
	 * Takes a server, then an optional port, then an optional password, and calls whichever
	 * connect overload the supplied values allow.
	 */
	private class Connect implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			// Arguments are popped in script order, so the server must come first; with no
			// arguments at all the server is "" and nothing is attempted.
			String server = BridgeUtilities.getString(args, "");
			int port = -1;
			String password = "";
			// The port is read only while another argument remains, so getInt without a default is
			// never called on an empty stack; -1 marks "no port given".
			if (!args.isEmpty())
				port = BridgeUtilities.getInt(args);
			if (!args.isEmpty())
				password = BridgeUtilities.getString(args, "");
			try
			{
				// Example: ("host", 6667, "pw") calls connect(server, port, password); ("host",
				// 6667) calls connect(server, port); ("host") calls connect(server). A port of 0
				// or below drops to the one-argument form even if a password was given.
				if (!server.equals("") && port > 0 && !password.equals(""))
					scriptbot.connect(server, port, password);
				else if (!server.equals("") && port > 0)
					scriptbot.connect(server, port);
				else if (!server.equals(""))
					scriptbot.connect(server);
			}
			catch (Exception e)
			{
				// Connection failures are not thrown into the script; the exception text goes to
				// flagError and the function still returns the empty scalar.
				aScript.getScriptEnvironment().flagError(e.toString());
			}

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Takes no arguments; any failure from reconnect is flagged to the script as in Connect rather
	 * than propagated.
	 */
	private class Reconnect implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			try
			{
				scriptbot.reconnect();
			}
			catch (Exception e)
			{
				aScript.getScriptEnvironment().flagError(e.toString());
			}

			return SleepUtils.getEmptyScalar();
		}
	}

	private class Disconnect implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			scriptbot.disconnect();

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Sends a quit to the server with an optional reason, which defaults to "" when the script
	 * passes nothing.
	 */
	private class QuitServer implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String reason = "";
			if (!args.isEmpty())
				reason = BridgeUtilities.getString(args, "");
			scriptbot.quitServer(reason);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class StartIdentServer implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			scriptbot.startIdentServer();

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Joins a channel, with an optional key as the second argument.
	 */
	private class JoinChannel implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String key = "";
			if (!args.isEmpty())
				key = BridgeUtilities.getString(args, "");

			// An empty channel name skips both calls silently, and an empty key is treated as no
			// key, so ("#chan", "") joins without one.
			if (!channel.equals("") && !key.equals(""))
				scriptbot.joinChannel(channel, key);
			else if (!channel.equals(""))
				scriptbot.joinChannel(channel);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Leaves a channel, with an optional parting reason.
	 */
	private class PartChannel implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String reason = "";

			if (!args.isEmpty())
				reason = BridgeUtilities.getString(args, "");

			// Mirrors JoinChannel: the reason is only passed when non-empty, and an empty channel
			// does nothing.
			if (!channel.equals("") && !reason.equals(""))
				scriptbot.partChannel(channel, reason);
			else if (!channel.equals(""))
				scriptbot.partChannel(channel);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Writes the line straight to the bot; SendRawLineViaQueue below hands it to the bot's queued
	 * variant instead.
	 */
	private class SendRawLine implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String line = BridgeUtilities.getString(args, "");
			scriptbot.sendRawLine(line);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SendRawLineViaQueue implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String line = BridgeUtilities.getString(args, "");
			scriptbot.sendRawLineViaQueue(line);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Target first, then text; the same two-argument order is used by SendAction, SendNotice and
	 * SendCTCPCommand.
	 */
	private class SendMessage implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String target = BridgeUtilities.getString(args, "");
			String message = BridgeUtilities.getString(args, "");
			scriptbot.sendMessage(target, message);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SendAction implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String target = BridgeUtilities.getString(args, "");
			String action = BridgeUtilities.getString(args, "");
			scriptbot.sendAction(target, action);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SendNotice implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String target = BridgeUtilities.getString(args, "");
			String notice = BridgeUtilities.getString(args, "");
			scriptbot.sendNotice(target, notice);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SendCTCPCommand implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String target = BridgeUtilities.getString(args, "");
			String command = BridgeUtilities.getString(args, "");
			scriptbot.sendCTCPCommand(target, command);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class ChangeNick implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String nick = BridgeUtilities.getString(args, "");
			scriptbot.changeNick(nick);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Channel comes first and the mode string second, passed through without checking.
	 */
	private class SetMode implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String mode = BridgeUtilities.getString(args, "");
			scriptbot.setMode(channel, mode);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Unlike the channel operations around it, the nick comes first and the channel second.
	 */
	private class SendInvite implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String nick = BridgeUtilities.getString(args, "");
			String channel = BridgeUtilities.getString(args, "");
			scriptbot.sendInvite(nick, channel);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Ban, UnBan, Op, DeOp, Voice, DeVoice and SetTopic all take the channel first, then a second
	 * string, and forward both unchanged.
	 */
	private class Ban implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String hostmask = BridgeUtilities.getString(args, "");
			scriptbot.ban(channel, hostmask);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class UnBan implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String hostmask = BridgeUtilities.getString(args, "");
			scriptbot.unBan(channel, hostmask);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class Op implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String nick = BridgeUtilities.getString(args, "");
			scriptbot.op(channel, nick);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class DeOp implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String nick = BridgeUtilities.getString(args, "");
			scriptbot.deOp(channel, nick);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class Voice implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String nick = BridgeUtilities.getString(args, "");
			scriptbot.voice(channel, nick);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class DeVoice implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String nick = BridgeUtilities.getString(args, "");
			scriptbot.deVoice(channel, nick);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SetTopic implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String topic = BridgeUtilities.getString(args, "");
			scriptbot.setTopic(channel, topic);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Kicks a user from a channel, with an optional reason as the third argument.
	 */
	private class Kick implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String channel = BridgeUtilities.getString(args, "");
			String user = BridgeUtilities.getString(args, "");
			String reason = "";
			if (!args.isEmpty())
				reason = BridgeUtilities.getString(args, "");

			// Both channel and user must be non-empty or nothing is sent; the reason is added only
			// when non-empty, so ("#c", "nick") uses the two-argument kick.
			if (!channel.equals("") && !user.equals("") && !reason.equals(""))
				scriptbot.kick(channel, user, reason);
			else if (!channel.equals("") && !user.equals(""))
				scriptbot.kick(channel, user);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * With no argument, or an empty one, the parameterless listChannels is used; otherwise the
	 * string is forwarded as the list parameters.
	 */
	private class ListChannels implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String parameters = "";
			if (!args.isEmpty())
				parameters = BridgeUtilities.getString(args, "");

			if (!parameters.equals(""))
				scriptbot.listChannels(parameters);
			else
				scriptbot.listChannels();

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Any non-zero integer turns the setting on and 0 turns it off; a missing argument defaults to
	 * 0, so &setVerbose() switches it off.
	 */
	private class SetVerbose implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			int mode = BridgeUtilities.getInt(args, 0);
			scriptbot.setVerboseP(mode != 0);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * SetName, SetLogin, SetVersion and SetFinger each forward one string, "" when missing, to the
	 * bot's P-suffixed setter of the same kind.
	 */
	private class SetName implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String name = BridgeUtilities.getString(args, "");
			scriptbot.setNameP(name);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SetLogin implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String login = BridgeUtilities.getString(args, "");
			scriptbot.setLoginP(login);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SetVersion implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String version = BridgeUtilities.getString(args, "");
			scriptbot.setVersionP(version);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class SetFinger implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String finger = BridgeUtilities.getString(args, "");
			scriptbot.setFingerP(finger);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * The getters from here on take no arguments and wrap the bot's value directly in a Scalar.
	 */
	private class GetName implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getName());
		}
	}

	private class GetLogin implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getLogin());
		}
	}

	private class GetVersion implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getVersion());
		}
	}

	private class GetFinger implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getFinger());
		}
	}

	/**
	 * Returns 1 when connected and the empty scalar otherwise, so the result works directly in a
	 * Sleep if condition.
	 */
	private class IsConnected implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			if(scriptbot.isConnected())
				return SleepUtils.getScalar(1);
			else
				return SleepUtils.getEmptyScalar();
		}
	}

	private class SetMessageDelay implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			// A call with no argument sets a delay of 1000.
			long delay = BridgeUtilities.getLong(args, 1000);
			scriptbot.setMessageDelay(delay);

			return SleepUtils.getEmptyScalar();
		}
	}

	private class GetMessageDelay implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getMessageDelay());
		}
	}

	private class GetMaxLineLength implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getMaxLineLength());
		}
	}

	private class GetOutgoingQueueSize implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getOutgoingQueueSize());
		}
	}

	private class GetServer implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getServer());
		}
	}

	private class GetPort implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getPort());
		}
	}

	private class GetPassword implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getPassword());
		}
	}

	private class GetNick implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			return SleepUtils.getScalar(scriptbot.getNick());
		}
	}

	/**
	 * Reports the bot's character encoding.
	 */
	private class GetEncoding implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String encoding = scriptbot.getEncoding();

			// A null encoding is mapped to the empty scalar rather than passed to getScalar.
			if (encoding == null)
				return SleepUtils.getEmptyScalar();
			return SleepUtils.getScalar(encoding);
		}
	}

	/**
	 * Sets the encoding by name; an empty or missing argument is forwarded as "".
	 */
	private class SetEncoding implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String encoding = BridgeUtilities.getString(args, "");

			try
			{
				scriptbot.setEncoding(encoding);
			}
			catch (UnsupportedEncodingException e)
			{
				// A name the bot rejects is reported to the script through flagError, and the call
				// still returns the empty scalar.
				aScript.getScriptEnvironment().flagError(e.toString());
			}

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Returns the bot's channel names as a Sleep array of strings.
	 */
	private class GetChannels implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			String[] channels = scriptbot.getChannels();
			Scalar array = SleepUtils.getArrayScalar();
			// The loop walks the channel array from its last index down to 0, pushing each name
			// onto the result array.
			for(int a=channels.length-1;a>=0;a--)
				array.getArray().push(SleepUtils.getScalar(channels[a]));

			return array;
		}
	}

	/**
	 * GetInetAddress and GetDccInetAddress return the InetAddress as an object scalar, or the
	 * empty scalar when the bot has none.
	 */
	private class GetInetAddress implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			InetAddress address = scriptbot.getInetAddress();

			if (address != null)
				return SleepUtils.getScalar(address);
			else
				return SleepUtils.getEmptyScalar();
		}
	}

	private class GetDccInetAddress implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			InetAddress address = scriptbot.getDccInetAddress();

			if (address != null)
				return SleepUtils.getScalar(address);
			else
				return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Takes an object scalar expected to hold an InetAddress.
	 */
	private class SetDccInetAddress implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			Object address = BridgeUtilities.getObject(args);
			if(address != null && address instanceof InetAddress)
				scriptbot.setDccInetAddress((InetAddress)address);
			else
				scriptbot.setDccInetAddress(null);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Converts a long address into the int parts returned by the bot's longToIp.
	 */
	private class LongToIp implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			long ip = BridgeUtilities.getLong(args);
			int[] parts = scriptbot.longToIp(ip);
			Scalar array = SleepUtils.getArrayScalar();

			// Parts are pushed in the order the bot returns them, so index 0 of the Sleep array is
			// parts[0].
			for(int a=0;a<parts.length;a++)
				array.getArray().push(SleepUtils.getScalar(parts[a]));

			return array;
		}
	}

	/**
	 * Accepts only a byte[] wrapped in an object scalar and returns the bot's long form of it.
	 */
	private class IpToLong implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			Object part = BridgeUtilities.getObject(args);

			// Any other argument type returns the empty scalar without flagging an error.
			if(part != null && part instanceof byte[])
			{
				byte[] parts = (byte[])part;
				// Only a four-byte array is converted; any other length flags an error and falls
				// through to the empty scalar.
				if(parts.length == 4)
					return SleepUtils.getScalar(scriptbot.ipToLong(parts));
				else
					aScript.getScriptEnvironment().flagError("ipToLong: array must be of length 4");
			}

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Returns the configured DCC ports as a Sleep array.
	 */
	private class GetDccPorts implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			int[] ports = scriptbot.getDccPorts();
			Scalar result = SleepUtils.getArrayScalar();

			// A null port list yields the empty scalar rather than an empty array, so scripts can
			// tell "not set" from a set list.
			if(ports != null)
			{
				for(int a=0;a<ports.length;a++)
					result.getArray().push(SleepUtils.getScalar(ports[a]));

				return result;
			}
			else
				return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Takes a Sleep array of ports; a missing or empty array sets the ports to null.
	 */
	private class SetDccPorts implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			ScalarArray port_array = BridgeUtilities.getArray(args);

			// The int array is sized from the Sleep array first, so the iterator below fills
			// exactly that many slots.
			if (port_array != null && port_array.size() > 0)
			{
				int[] ports = new int[port_array.size()];
				int a = 0;

				// Each element is converted with intValue, so @(6000, "6001") becomes {6000,
				// 6001}.
				Iterator i = port_array.scalarIterator();
				while (i.hasNext())
					ports[a++] = ((Scalar) i.next()).intValue();

				scriptbot.setDccPorts(ports);
			}
			else
				scriptbot.setDccPorts(null);

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Forwards straight to the bot's dispose with no arguments.
	 */
	private class Dispose implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			scriptbot.dispose();

			return SleepUtils.getEmptyScalar();
		}
	}

	/**
	 * Same integer-to-boolean rule as SetVerbose: non-zero enables automatic nick change, and 0 or
	 * a missing argument disables it.
	 */
	private class SetAutoNickChange implements Function
	{
		@Override
		public Scalar evaluate(String aName, ScriptInstance aScript, Stack args)
		{
			int mode = BridgeUtilities.getInt(args, 0);
			scriptbot.setAutoNickChange(mode != 0);

			return SleepUtils.getEmptyScalar();
		}
	}
}
