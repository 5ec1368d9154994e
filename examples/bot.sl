# The README's example bot: connects, joins #sleepybot and answers "!hello".
# Start: java -jar target/sleepybot-all.jar examples/bot.sl [server] [port]

sub init {
    $server = @arguments[1];
    $port = @arguments[2];
    if ($server eq "") {
        $server = "127.0.0.1";
    }
    if ($port eq "") {
        $port = 6667;
    }
    connectServer($server, $port);
}

sub onConnect {
    joinChannel("#sleepybot");
}

sub onMessage {
    if ($5 eq "!hello") {
        sendMessage($1, "Hello, $2!");
    }
}
