package game;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the online game service. The statics describe the game joined: up to four players, their
 * states, names ("NAME_id"), ids, round trips (each player's round trip to the service in milliseconds) and
 * tracks. Player states: 0 no player, 2 in the lobby, 3 choosing a track, 5 racing, 6 about to join,
 * 7 track chosen. Phase 4 means a game is joined; every frame then exchanges this player's state for a
 * snapshot of the game, and in a race the cars' states too.
 */
public class Session {
    public static int currentPlayer;
    public static byte[] playerStates = new byte[4];
    public static boolean host;
    public static int hostIndex;
    public static String hostName;
    public static String[] names = new String[4];
    public static short[] playerIds = new short[4];
    public static short[] roundTrips = new short[4];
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

    static final String SERVICE = "http://203.0.113.10/mvc/FA?o=";

    private HttpConnection channel;
    private long sentAt;
    private int tries;
    private String outgoing;
    private String snapshot;
    private String reply;
    private int cursor;

    /** A new client: an online game is a single race between the players, as the menu sets it. */
    public void init() {
        GameView.gameMode = 1;
        GameView.timeTrial = 0;
        host = false;
        phase = 0;
        playerCount = 0;
        lastResult = 0;
        closeDelay = 0;
        tries = 0;
        for (int i = 0; i < 4; i++) {
            playerStates[i] = 0;
            roundTrips[i] = 0;
        }
    }

    /** Sends one request; the reply, or null when the service can't be reached or refuses. */
    String request(String query) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(SERVICE + query);
            connection.setRequestMethod(HttpConnection.POST);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            return read(connection.openInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            close(connection);
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        in.close();
        return text.toString();
    }

    static void close(HttpConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {}
    }

    /** Spaces in a name travel as %20. */
    static String encode(String name) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            text.append(c == ' ' ? "%20" : String.valueOf(c));
        }
        return text.toString();
    }

    String game() {
        return "&h=" + encode(hostName) + "&id=" + playerIds[currentPlayer];
    }

    public boolean createGame() {
        phase = 1;
        String answer = request("crear&h=" + encode(hostName) + "&n=" + encode(MainClass.nickname));
        if (answer == null || answer.equals("X")) {
            return refuse();
        }
        currentPlayer = 0;
        host = true;
        hostIndex = 0;
        playerIds[0] = Short.parseShort(answer.trim());
        return true;
    }

    /** Looks for the game named hostName (mode 4) or any open game (mode 8). */
    public boolean findGame(byte mode) {
        phase = 1;
        String answer = request("buscar" + (mode == 4 ? "&h=" + encode(hostName) : ""));
        if (answer == null || answer.equals("-")) {
            // searching goes on for a while every frame, then gives up
            if (answer == null || ++tries > 50) {
                return refuse();
            }
            return false;
        }
        hostName = answer;
        phase = 2;
        playerStates[currentPlayer] = 6;
        return false;
    }

    public boolean confirmJoin() {
        String answer = request("unir&h=" + encode(hostName) + "&n=" + encode(MainClass.nickname));
        if (answer == null || answer.equals("X")) {
            return refuse();
        }
        reply = answer;
        cursor = 0;
        playerStates[currentPlayer] = 0;
        currentPlayer = number();
        playerIds[currentPlayer] = (short) number();
        host = false;
        hostIndex = 0;
        return true;
    }

    boolean refuse() {
        disconnect();
        return false;
    }

    /** Channel 0 brings the roster (request 2); channel 1 measures the round trip (request 3). */
    public boolean openChannel(byte number) {
        try {
            channel = (HttpConnection) Connector.open(SERVICE + "canal&c=" + number + game());
            channel.setRequestMethod(HttpConnection.POST);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean writeChannel(byte number, byte request) {
        try {
            OutputStream out = channel.openOutputStream();
            sentAt = System.currentTimeMillis();
            out.write(request);
            out.close();
            return true;
        } catch (Exception e) {
            close(channel);
            return false;
        }
    }

    public boolean readChannel(byte number, byte request) {
        try {
            if (channel.getResponseCode() != HttpConnection.HTTP_OK) {
                return false;
            }
            String answer = read(channel.openInputStream());
            if (request == 2) {
                apply(answer);
            } else {
                long trip = System.currentTimeMillis() - sentAt;
                roundTrips[currentPlayer] = (short) (trip < 1 ? 1 : trip);
                lastPoll = System.currentTimeMillis();
                phase = 4;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(channel);
        }
    }

    /** Tells the service this player's state; 10 only announces a new player to the others. */
    public void sendState(byte state) {
        String answer = request(status(state));
        if (answer != null) {
            apply(answer);
        }
    }

    String status(byte state) {
        int me = currentPlayer;
        return "estado" + game() + "&s=" + state + "&p=" + roundTrips[me] + "&t=" + playerTracks[me * 2]
                + "&l=" + playerTracks[me * 2 + 1];
    }

    /** Players in the lobby. */
    public int readyCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (playerStates[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /** A new round of track choices: the last result and choices are forgotten. */
    public void resetRound() {
        lastResult = 0;
        playerCount = 0;
        GameView.allReady = false;
        GameView.actionDone = false;
        for (int i = 0; i < 8; i++) {
            playerTracks[i] = 0;
        }
        snapshot = null;
    }

    /** The host opens the round on the service; the others follow it to track select. */
    public void startRound() {
        request("ronda" + game());
    }

    public void selectTrack(byte track) {
        playerTracks[currentPlayer * 2] = track;
        playerTracks[currentPlayer * 2 + 1] = MainClass.level;
        sendState((byte) 7);
    }

    /** No one joins a game while its race is set up. */
    public void lock() {
        request("bloquear" + game());
    }

    public void sendReady() {
        sendState((byte) 7);
    }

    /** The race's track: one of the tracks the ready players chose, at random. */
    public byte nextTrack() {
        byte[] chosen = new byte[4];
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (playerStates[i] == 7) {
                chosen[count++] = playerTracks[i * 2];
            }
        }
        return count == 0 ? GameView.trackIndex : chosen[GameView.randomInt(count - 1)];
    }

    /** The host hands on the start: its delay, the track and the grid in rankIds order. */
    public void sendResult(short delay, byte track) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < playerCount; i++) {
            ids.append(i == 0 ? "" : ",").append(rankIds[i]);
        }
        request("resultado" + game() + "&d=" + delay + "&t=" + track + "&r=" + ids.toString());
    }

    /** Makes the next exchange: this player's state, and in a race its car's. */
    public void startExchange() {
        String query = status(playerStates[currentPlayer]);
        if (playerStates[currentPlayer] == 5) {
            Racer car = GameView.racers[0];
            query = query + "&x=" + (car.posX >> 16) + "&y=" + (car.posY >> 16) + "&a=" + car.heading + "&v="
                    + car.speed + "&g=" + car.lap + "&f=" + car.finishState + "&T=" + car.totalTime;
            sendIndex++;
        }
        outgoing = query;
    }

    /** One exchange with the service; 0 when it did not answer. */
    public int poll(int index) {
        String answer = request(outgoing);
        if (answer == null) {
            if (System.currentTimeMillis() - lastPoll > 10000) {
                // the service is gone: the frame goes on, and the game ends through closeDelay
                if (closeDelay == 0) {
                    closeDelay = 30;
                    GameView.rankState = 2;
                }
                GameView.exchanging = false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            return 0;
        }
        reply = answer;
        return 1;
    }

    /** Keeps the answer of the exchange for the next frame. */
    public void update() {
        snapshot = reply;
        GameView.exchanging = false;
    }

    /** Every online frame: the last snapshot is applied, and the others' moves are followed. */
    public void receive() {
        if (closeDelay > 0) {
            closeDelay--;
            if (closeDelay == 0) {
                if (GameView.rankState == 3) {
                    leave();
                } else {
                    disconnect();
                }
            }
            return;
        }
        String answer = snapshot;
        snapshot = null;
        if (answer == null || phase != 4) {
            return;
        }
        apply(answer);
        receiveIndex++;
        int me = currentPlayer;
        if (!host && playerStates[hostIndex] == 0) {
            disconnect();
        } else if (!host && playerStates[me] == 2 && playerStates[hostIndex] == 3) {
            playerStates[me] = 3;
            sendState((byte) 3);
            resetRound();
            GameView.instance.setScreen((byte) 3);
        } else if (!host && GameView.screenState == 9 && playerStates[hostIndex] == 3) {
            GameView.instance.setScreen((byte) 127);
        } else if (GameView.screenState == 4 && Racer.countdown != 0 && everyoneFinished()) {
            Racer.sortRacers((byte) 0);
            GameView.instance.setScreen((byte) 9);
        }
    }

    /** Every car still in the game has finished; the seats of players who have left don't count. */
    boolean everyoneFinished() {
        for (int seat = 0; seat < Racer.racerCount; seat++) {
            if (GameView.racers[seat].finishState == 0 && inGame(rankIds[GameData.seatOrder[myIndex][seat]])) {
                return false;
            }
        }
        return true;
    }

    static boolean inGame(short id) {
        for (int i = 0; i < 4; i++) {
            if (playerIds[i] == id && playerStates[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /** Reads a snapshot: players (P), the host's start (R), the other cars (C), a new player (I). */
    void apply(String answer) {
        reply = answer;
        cursor = 0;
        byte[] seen = new byte[4];
        String start = null;
        while (cursor < reply.length()) {
            String tag = word();
            if (tag.equals("P")) {
                int slot = number();
                seen[slot] = 1;
                playerIds[slot] = (short) number();
                names[slot] = word().replace('+', ' ');
                byte state = (byte) number();
                short trip = (short) number();
                byte track = (byte) number();
                byte level = (byte) number();
                if (slot != currentPlayer) {
                    playerStates[slot] = state;
                    roundTrips[slot] = trip;
                    playerTracks[slot * 2] = track;
                    playerTracks[slot * 2 + 1] = level;
                }
            } else if (tag.equals("R")) {
                int begin = cursor;
                skipLine();
                start = reply.substring(begin, cursor);
            } else if (tag.equals("C")) {
                takeCar();
            } else if (tag.equals("I")) {
                inviteFlag = 1;
            } else if (tag.length() > 0) {
                skipLine();
            }
        }
        for (int i = 0; i < 4; i++) {
            if (seen[i] == 0 && i != currentPlayer) {
                playerStates[i] = 0;
            }
        }
        if (start != null && !host && lastResult == 0 && playerStates[currentPlayer] == 7) {
            startRace(start);
        }
    }

    /** A car of another player: its racer is the seat that player has on this screen. */
    void takeCar() {
        short id = (short) number();
        int x = number();
        int y = number();
        short heading = (short) number();
        int speed = number();
        byte lap = (byte) number();
        byte finish = (byte) number();
        int total = number();
        if (GameView.screenState != 4) {
            return;
        }
        for (int seat = 1; seat < Racer.racerCount; seat++) {
            if (rankIds[GameData.seatOrder[myIndex][seat]] == id) {
                Racer car = GameView.racers[seat];
                car.posX = x << 16;
                car.posY = y << 16;
                car.heading = heading;
                car.speed = speed;
                car.lap = lap;
                car.finishState = finish;
                car.totalTime = total;
            }
        }
    }

    /** A player who is not the host starts the race the host has set, as late as the host does. */
    void startRace(String start) {
        reply = start;
        cursor = 0;
        short delay = (short) number();
        byte track = (byte) number();
        playerCount = 0;
        while (cursor < reply.length() && reply.charAt(cursor) != '\n') {
            rankIds[playerCount] = (short) number();
            if (rankIds[playerCount] == playerIds[currentPlayer]) {
                myIndex = playerCount;
            }
            playerCount++;
        }
        GameView.trackIndex = track;
        GameView.selectedIndex = track;
        lastResult = 1;
        GameView.repaintNeeded = 1;
        GameView.instance.repaintFrames(1);
        long wait = delay + 1000 - roundTrips[currentPlayer];
        GameView.busyWait(wait < 0 ? 0 : wait);
        playerStates[currentPlayer] = 5;
        long begin = System.currentTimeMillis();
        GameView.instance.beginRace();
        long now = System.currentTimeMillis();
        if (begin + 5000L > now) {
            GameView.busyWait(begin + 5000L - now);
        }
        GameView.instance.setScreen((byte) 4);
    }

    /** The next word of the reply; words end at a space, a comma or a line's end. */
    String word() {
        int begin = cursor;
        while (cursor < reply.length() && " ,\n".indexOf(reply.charAt(cursor)) < 0) {
            cursor++;
        }
        String text = reply.substring(begin, cursor);
        if (cursor < reply.length()) {
            cursor++;
        }
        return text;
    }

    int number() {
        return Integer.parseInt(word());
    }

    void skipLine() {
        while (cursor < reply.length() && reply.charAt(cursor++) != '\n') {}
    }

    /** Leaves the game on the service, then goes back to the menu. */
    public void leave() {
        request("salir" + game());
        disconnect();
    }

    /** Back to the main menu, offline. */
    public void disconnect() {
        GameView.online = false;
        GameView.exchanging = false;
        GameView.rankState = 0;
        phase = 0;
        closeDelay = 0;
        for (int i = 0; i < 4; i++) {
            playerStates[i] = 0;
        }
        GameView.instance.openMenu((byte) 0, GameData.defaultItems[0]);
        GameView.instance.setScreen((byte) 1);
    }
}
