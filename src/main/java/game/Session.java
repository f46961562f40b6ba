package game;

/**
 * Client of the online game service. The statics describe the game joined: up to four players, their
 * states, names, ids, scores and tracks.
 */
public class Session {
    public static int currentPlayer;
    public static byte[] playerStates = new byte[4];
    public static boolean host;
    public static int hostIndex;
    public static String hostName;
    public static String[] names = new String[4];
    public static short[] playerIds = new short[4];
    public static short[] playerScores = new short[4];
    public static byte[] playerTracks = new byte[8];
    public static byte playerCount;
    public static short[] rankIds = new short[4];
    public static short myIndex;
    public static byte connectMode;
    public static byte phase;
    public static int pollIndex;
    public static long lastPoll;
    public static int closeDelay;
    public static int sendIndex;
    public static int receiveIndex;
    public static byte inviteFlag;
    public static byte lastResult;
    public static String statusLine;
    public static String message;
    public static String hint;
    public static String hintDetail;

    public void init() {}
    public boolean createGame() { return false; }
    public boolean findGame(byte mode) { return false; }
    public boolean confirmJoin() { return false; }
    public boolean openChannel(byte channel) { return false; }
    public boolean writeChannel(byte channel, byte request) { return false; }
    public boolean readChannel(byte channel, byte request) { return false; }
    public void sendState(byte state) {}
    public int readyCount() { return 0; }
    public void resetRound() {}
    public void startRound() {}
    public void selectTrack(byte track) {}
    public void lock() {}
    public void sendReady() {}
    public byte nextTrack() { return 0; }
    public void sendResult(short delay, byte track) {}
    public void startExchange() {}
    public int poll(int index) { return 0; }
    public void update() {}
    public void receive() {}
    public void leave() {}
    public void disconnect() {}
}
