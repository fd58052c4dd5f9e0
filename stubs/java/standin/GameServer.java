/*
 * A plain STAND-IN for the game's server, not the real one. The real server is not part of this
 * project; this one is written from the client's own reads and writes so that the MIDlet can be
 * run and tested on this machine's loopback.
 * It keeps accounts, rooms, matches and turns in memory and relays what the clients send.
 * Every 10 s it pings each player of a running match with a 9, which the client answers with 8;
 * a client that hears nothing for 25 s reconnects.
 *
 * Framing, as the client does it: every message is an int code (DataOutputStream.writeInt)
 * followed by its fields (ints and floats big-endian, booleans as one byte, strings writeUTF).
 *
 * Start (the map files /data/maps/*.map must be on the classpath; port default 10002):
 *   mvn -B -q test-compile && java -cp target/classes:target/test-classes standin.GameServer 10002
 * Tests start it in-process: GameServer.start(0), getPort(), stop().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class GameServer {
    static final int VERSION = 24;
    /** Map file names and player limits, in the order of the client's DuneRebirth.maps / players. */
    static final String[] MAPS = {"1na3", "Arrakis_hills", "SandBox", "Sector_D8", "enemyNear", "PlanetDune",
            "foundAndDestroy", "europe", "gothic", "10steps", "fightorrun", "xarena"};
    static final int[] PLAYERS = {3, 3, 3, 3, 5, 5, 5, 4, 5, 2, 5, 4};

    // Tables sent in message 7, copied from the client's own tables (first 14 unit kinds of
    // unnamed.Unit, the 13 kinds of unnamed.Building, the first 8 of Projectile.speedTable).
    // Unit.buildTimes is full health and build time, Unit.costs the price, Unit.damage the damage.
    static final int[] UNIT_BUILD_TIME = {300, 150, 300, 100, 130, 100, 110, 450, 110, 45, 220, 120, 300, 200};
    static final int[] UNIT_PRICE = {600, 900, 300, 450, 200, 150, 600, 800, 200, 100, 0, 750, 700, 300};
    static final float[] UNIT_SPEED = {.06f, .03f, .025f, .07f, .09f, .13f, .05f, .03f, .06f, .07f, .08f, .08f, .06f, .06f};
    static final int[] UNIT_RANGE = {3, 2, 2, 7, 2, 2, 6, 4, 3, 3, 3, 5, 7, 3};
    static final int[] UNIT_DAMAGE = {45, 0, 0, 90, 10, 8, 60, 50, 8, 8, 15, 2, 23, 38};
    static final float[] UNIT_RECHARGE = {.009f, 0f, 0f, .005f, .05f, .07f, .008f, .009f, .03f, .04f, .03f, .005f, .009f, .01f};
    static final int[] BUILDING_TIME = {600, 10, 400, 900, 800, 300, 1000, 500, 140, 2000, 900, 500, 600};
    static final int[] BUILDING_COST = {0, 0, 300, 400, 400, 150, 400, 550, 50, 1000, 600, 300, 500};
    static final int[] BUILDING_POWER = {0, 0, 120, -35, -50, -10, -30, -20, 0, -80, -40, -15, -20};
    static final float[] SHELL_SPEED = {0.2f, 0.25f, 0.2f, 0.3f, 0.2f, 0.3f, 0.4f, 0.3f};

    static final class User {
        final String name, password;
        int wins, score;
        User(String name, String password) { this.name = name; this.password = password; }
    }

    /** One client connection. */
    final class Conn implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        User user;
        Room room;      // a waiting room or a running match
        int house;
        boolean ready;
        boolean closed;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void send(byte[] message) {
            synchronized (out) {
                try {
                    out.write(message);
                    out.flush();
                } catch (IOException e) {
                    // the reader thread sees the broken connection
                }
            }
        }

        public void run() {
            try {
                while (true) {
                    handle(this, in.readInt());
                }
            } catch (IOException e) {
                // end of stream or a closed socket
            } finally {
                disconnected(this);
            }
        }
    }

    /** A room waiting for players; once started (seats set) the same object is the match. */
    static final class Room {
        final int map, size;
        final List<Conn> members = new ArrayList<Conn>();
        Conn[] seats;                 // connection of each player, by player index
        User[] seatUsers;             // account of each player, for reconnects
        boolean[] alive;              // still in the match
        byte[][] commands;            // this turn's commands of each player, null until sent
        int[] commandCount;
        int turn;
        final List<byte[]> turns = new ArrayList<byte[]>();  // every message 6 sent, for reconnects
        int[][] tiles;                // tile ids of the map
        Room(int map, int size) { this.map = map; this.size = size; }
    }

    /** Builds one message. */
    static final class Msg extends DataOutputStream {
        Msg(int code) throws IOException {
            super(new ByteArrayOutputStream());
            writeInt(code);
        }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    private final ServerSocket server;
    private final Thread acceptor;
    private final Timer pinger = new Timer("standin-ping", true);
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final List<Conn> conns = new ArrayList<Conn>();
    private final List<Room> rooms = new ArrayList<Room>();    // waiting rooms, in list order
    private final List<Room> matches = new ArrayList<Room>();

    private GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Conn conn = new Conn(socket);
                        synchronized (GameServer.this) {
                            conns.add(conn);
                        }
                        Thread t = new Thread(conn, "standin-conn");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        pinger.schedule(new TimerTask() {
            public void run() {
                ping();
            }
        }, 10000, 10000);
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        pinger.cancel();
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<Conn>(conns);
        }
        for (Conn c : all) {
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 10002);
        System.out.println("stand-in game server on 127.0.0.1:" + s.getPort());
        s.acceptor.join();
    }

    /** Keepalive: a 9 to every player still in a running match. */
    private synchronized void ping() {
        for (Room m : matches) {
            for (int i = 0; i < m.seats.length; i++) {
                if (m.alive[i]) {
                    m.seats[i].send(new byte[] {0, 0, 0, 9});
                }
            }
        }
    }

    // ---- messages from a client ----

    synchronized void handle(Conn c, int code) throws IOException {
        DataInputStream in = c.in;
        switch (code) {
            case 0:
            case 1: {
                int version = in.readInt();
                String name = in.readUTF();
                String password = in.readUTF();
                User u = users.get(name);
                if (version != VERSION) {
                    c.send(new Msg(15).bytes());
                } else if (code == 1 && u != null) {
                    c.send(new Msg(3).bytes());
                } else if (code == 0 && (u == null || !u.password.equals(password))) {
                    c.send(new Msg(1).bytes());
                } else {
                    if (u == null) {
                        u = new User(name, password);
                        users.put(name, u);
                    }
                    c.user = u;
                    c.send(new Msg(1000).bytes());
                }
                break;
            }
            case 16:
                if (c.user != null) {
                    sendLobby(c);
                }
                break;
            case 2: {
                int map = in.readInt();
                int size = in.readInt();
                if (c.user == null || c.room != null || map < 0 || map >= MAPS.length || size < 2 || size > PLAYERS[map]) {
                    c.send(new Msg(3).bytes());
                    break;
                }
                Room r = new Room(map, size);
                rooms.add(r);
                enter(c, r);
                break;
            }
            case 3: {
                int index = in.readInt();
                if (c.user == null || c.room != null || index < 0 || index >= rooms.size()
                        || rooms.get(index).members.size() >= rooms.get(index).size) {
                    c.send(new Msg(3).bytes());
                    break;
                }
                enter(c, rooms.get(index));
                break;
            }
            case 5: {
                int house = in.readInt();
                if (c.room != null && c.room.seats == null && house >= 0 && house <= 4) {
                    c.house = house;
                    roomChanged(c.room);
                }
                break;
            }
            case 6:
                if (c.room != null && c.room.seats == null) {
                    c.ready = true;
                    roomChanged(c.room);
                }
                break;
            case 14:
                if (c.room != null && c.room.seats == null) {
                    leaveRoom(c);   // the list then goes to this player too
                }
                break;
            case 7: {
                in.readUTF();  // the sender's login; the account of the connection is used
                String text = in.readUTF();
                chat(c, text);
                break;
            }
            case 4: {
                int turn = in.readInt();
                int count = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Room m = c.room;
                if (m != null && m.seats != null && turn == m.turn) {
                    int seat = seatOf(m, c);
                    m.commands[seat] = data;
                    m.commandCount[seat] = count;
                    c.send(new Msg(10).bytes());
                    checkTurn(m);
                }
                // a turn already played (resent after a reconnect) is covered by the resent 6
                break;
            }
            case 13:
                if (c.room != null && c.room.seats != null) {
                    dropFromMatch(c);   // the list then goes to this player too
                }
                break;
            case 9:
                if (c.room != null && c.room.seats != null) {
                    dropFromMatch(c);
                }
                c.socket.close();
                break;
            case 17: {
                String name = in.readUTF();
                User u = users.get(name);
                if (u == null) {
                    c.send(new Msg(1).bytes());
                } else {
                    Msg m = new Msg(18);
                    m.writeUTF(u.name);
                    m.writeInt(u.wins);
                    m.writeInt(u.score);
                    c.send(m.bytes());
                }
                break;
            }
            case 10:
            case 12: {
                int turn = in.readInt();
                String name = in.readUTF();
                String password = in.readUTF();
                reconnect(c, turn, name, password);
                break;
            }
            case 8:   // answer to 9
            case 11:  // a turn was applied
                break;
            default:
                // the stream cannot be followed past an unknown code
                c.socket.close();
        }
    }

    synchronized void disconnected(Conn c) {
        if (c.closed) {
            return;
        }
        c.closed = true;
        conns.remove(c);
        if (c.room != null && c.room.seats == null) {
            leaveRoom(c);
        }
        // in a match the seat stays for a reconnect
        lobbyChanged();
    }

    // ---- list and rooms ----

    private void sendLobby(Conn c) throws IOException {
        int playing = 0;
        for (Room m : matches) {
            for (int i = 0; i < m.alive.length; i++) {
                if (m.alive[i]) {
                    playing++;
                }
            }
        }
        int online = 0;
        for (Conn o : conns) {
            if (o.user != null) {
                online++;
            }
        }
        Msg counters = new Msg(16);
        counters.writeInt(online);
        counters.writeInt(rooms.size() + matches.size());
        counters.writeInt(playing);
        c.send(counters.bytes());

        Msg list = new Msg(4);
        list.writeInt(rooms.size());
        for (Room r : rooms) {
            list.writeUTF(r.members.get(0).user.name + " map " + (r.map + 1) + " " + r.members.size() + "/" + r.size);
        }
        c.send(list.bytes());

        List<User> best = new ArrayList<User>(users.values());
        Collections.sort(best, new Comparator<User>() {
            public int compare(User a, User b) {
                return a.score != b.score ? b.score - a.score : b.wins - a.wins;
            }
        });
        Msg top = new Msg(17);
        for (int i = 0; i < 3; i++) {
            User u = i < best.size() ? best.get(i) : null;
            top.writeUTF(u == null ? "-" : u.name);
            top.writeInt(u == null ? 0 : u.wins);
            top.writeInt(u == null ? 0 : u.score);
        }
        c.send(top.bytes());
    }

    /** Sends counters and list to every logged-in player outside rooms. */
    private void lobbyChanged() {
        for (Conn o : new ArrayList<Conn>(conns)) {
            if (o.user != null && o.room == null) {
                try {
                    sendLobby(o);
                } catch (IOException e) {
                    // cannot happen writing to memory
                }
            }
        }
    }

    private void enter(Conn c, Room r) throws IOException {
        c.room = r;
        c.house = 0;   // the client's lobby starts at house 0 too
        c.ready = false;
        r.members.add(c);
        roomChanged(r);
    }

    private void leaveRoom(Conn c) {
        Room r = c.room;
        r.members.remove(c);
        c.room = null;
        if (r.members.isEmpty()) {
            rooms.remove(r);
        }
        try {
            roomChanged(r);
        } catch (IOException e) {
            // cannot happen writing to memory
        }
    }

    /** Sends the room to its members, the list to the others, and starts the match when it can. */
    private void roomChanged(Room r) throws IOException {
        Msg m = new Msg(5);
        m.writeInt(r.members.size());
        m.writeInt(r.map);
        for (Conn o : r.members) {
            m.writeUTF(o.user.name);
            m.writeInt(o.house);
            m.writeBoolean(o.ready);
        }
        byte[] bytes = m.bytes();
        for (Conn o : r.members) {
            o.send(bytes);
        }
        boolean allReady = r.members.size() == r.size;
        for (Conn o : r.members) {
            allReady &= o.ready;
        }
        if (allReady) {
            startMatch(r);
        }
        lobbyChanged();
    }

    private void startMatch(Room r) throws IOException {
        int n = r.size;
        int[][] cells;
        try {
            r.tiles = readMap(MAPS[r.map]);
            cells = startCells(r.tiles, n);
        } catch (IOException e) {
            for (Conn o : r.members) {
                o.send(new Msg(3).bytes());
            }
            return;
        }
        rooms.remove(r);
        matches.add(r);
        r.seats = r.members.toArray(new Conn[n]);
        r.seatUsers = new User[n];
        r.alive = new boolean[n];
        r.commands = new byte[n][];
        r.commandCount = new int[n];
        for (int i = 0; i < n; i++) {
            r.seatUsers[i] = r.seats[i].user;
            r.alive[i] = true;
        }
        for (int p = 0; p < n; p++) {
            Msg m = new Msg(7);
            m.writeInt(n);
            for (int i = 0; i < n; i++) {
                m.writeInt(r.seats[i].house);
                m.writeUTF(r.seatUsers[i].name);
            }
            m.writeInt(p);
            m.writeInt(r.map);
            for (int i = 0; i < 14; i++) {
                m.writeInt(UNIT_BUILD_TIME[i]);           // health
                m.writeInt(UNIT_PRICE[i]);                // cost
                m.writeInt(UNIT_BUILD_TIME[i]);           // build time
                m.writeFloat(UNIT_SPEED[i]);
                m.writeFloat(UNIT_RANGE[i]);
                m.writeInt(0);                            // armor: the client keeps no armor table
                m.writeInt(UNIT_RANGE[i]);                // sight: the client sees as far as it shoots
                m.writeInt(UNIT_DAMAGE[i]);
                m.writeBoolean(false);                    // flying: no unit kind flies in the client
                m.writeInt(UNIT_RECHARGE[i] > 0 ? Math.round(1 / UNIT_RECHARGE[i]) : 0);  // reload ticks
            }
            for (int i = 0; i < 13; i++) {
                m.writeInt(BUILDING_TIME[i]);             // health: build time is full health
                m.writeInt(BUILDING_COST[i]);
                m.writeInt(BUILDING_POWER[i]);
                m.writeInt(BUILDING_TIME[i]);
                m.writeInt(10);                           // sight: the client's buildings see 10 cells
            }
            for (int i = 0; i < 8; i++) {
                m.writeFloat(SHELL_SPEED[i]);
            }
            for (int i = 0; i < n; i++) {
                m.writeInt(cells[i][0]);
                m.writeInt(cells[i][1]);
            }
            r.seats[p].send(m.bytes());
        }
        r.members.clear();
    }

    // ---- maps ----

    static int[][] readMap(String name) throws IOException {
        InputStream s = GameServer.class.getResourceAsStream("/data/maps/" + name + ".map");
        if (s == null) {
            throw new IOException("no map " + name);
        }
        DataInputStream in = new DataInputStream(s);
        try {
            int w = in.readInt();
            int h = in.readInt();
            int[][] tiles = new int[w][h];
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    tiles[x][y] = in.readInt();
                }
            }
            return tiles;
        } finally {
            in.close();
        }
    }

    static boolean buildable(int[][] t, int x, int y) {
        return x < t.length && y < t[0].length && t[x][y] >= 59 && t[x][y] <= 71;
    }

    /**
     * Start cells: the top-left cells of the concrete patches (tile 71) of the map, or, on a map
     * without concrete, the cells whose 2x2 deploy footprint is all rock. Of these, the one
     * nearest the top-left corner comes first, then each next one is the farthest from those
     * already chosen (of equals, the last in column order).
     */
    static int[][] startCells(int[][] t, int n) throws IOException {
        List<int[]> candidates = new ArrayList<int[]>();
        for (int pass = 0; pass < 2 && candidates.isEmpty(); pass++) {
            for (int x = 0; x < t.length; x++) {
                for (int y = 0; y < t[0].length; y++) {
                    boolean ok = pass == 0
                            ? t[x][y] == 71 && (x == 0 || t[x - 1][y] != 71) && (y == 0 || t[x][y - 1] != 71)
                            : buildable(t, x, y) && buildable(t, x + 1, y) && buildable(t, x, y + 1) && buildable(t, x + 1, y + 1);
                    if (ok) {
                        candidates.add(new int[] {x, y});
                    }
                }
            }
        }
        if (candidates.size() < n) {
            throw new IOException("too few start cells");
        }
        int[][] chosen = new int[n][];
        for (int i = 0; i < n; i++) {
            int best = -1;
            long bestScore = 0;
            for (int k = 0; k < candidates.size(); k++) {
                int[] c = candidates.get(k);
                long score = Long.MAX_VALUE;
                if (i == 0) {
                    score = -((long) c[0] * c[0] + (long) c[1] * c[1]);
                }
                for (int j = 0; j < i; j++) {
                    long dx = c[0] - chosen[j][0], dy = c[1] - chosen[j][1];
                    score = Math.min(score, dx * dx + dy * dy);
                }
                if (best < 0 || score >= bestScore) {
                    best = k;
                    bestScore = score;
                }
            }
            chosen[i] = candidates.remove(best);
        }
        return chosen;
    }

    // ---- matches ----

    private static int seatOf(Room m, Conn c) {
        for (int i = 0; i < m.seats.length; i++) {
            if (m.seats[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** When every player still in the match has sent this turn, sends the turn to all. */
    private void checkTurn(Room m) throws IOException {
        for (int i = 0; i < m.seats.length; i++) {
            if (m.alive[i] && m.commands[i] == null) {
                return;
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream all = new DataOutputStream(buffer);
        for (int i = 0; i < m.seats.length; i++) {
            all.writeInt(m.alive[i] ? m.commandCount[i] : 0);
            if (m.alive[i]) {
                all.write(m.commands[i]);
            }
            m.commands[i] = null;
        }
        byte[] commands = buffer.toByteArray();
        Msg msg = new Msg(6);
        msg.writeInt(random.nextInt(3) - 1);   // offsetX
        msg.writeInt(random.nextInt(3) - 1);   // offsetY
        msg.writeInt(3);                       // diagonalReach
        msg.writeInt(random.nextInt(5));       // waveIndex, a row of the client's 5-row wave table
        msg.writeInt(commands.length);
        msg.writeInt(m.seats.length);
        msg.write(commands);
        msg.writeInt(random.nextInt(41));      // windX
        msg.writeInt(random.nextInt(41));      // windY
        msg.writeBoolean(true);                // conversion on
        msg.writeInt(100);                     // ticks a conversion takes
        msg.writeBoolean(false);               // board not changed
        List<int[]> sand = new ArrayList<int[]>();
        if (m.turn > 0 && random.nextInt(20) == 0) {
            for (int x = 0; x < m.tiles.length; x++) {
                for (int y = 0; y < m.tiles[0].length; y++) {
                    int id = m.tiles[x][y];
                    if (id >= 22 && id <= 39 || id >= 55 && id <= 58) {
                        sand.add(new int[] {x, y});
                    }
                }
            }
        }
        msg.writeBoolean(!sand.isEmpty());     // worms, now and then, on sand
        for (int i = 0; i < 3 && !sand.isEmpty(); i++) {
            int[] cell = sand.get(random.nextInt(sand.size()));
            msg.writeInt(cell[0]);
            msg.writeInt(cell[1]);
        }
        byte[] bytes = msg.bytes();
        m.turns.add(bytes);
        m.turn++;
        for (int i = 0; i < m.seats.length; i++) {
            if (m.alive[i]) {
                m.seats[i].send(bytes);
            }
        }
    }

    /** Takes a player out of a running match; the last one left wins. */
    private void dropFromMatch(Conn c) throws IOException {
        Room m = c.room;
        int seat = seatOf(m, c);
        m.alive[seat] = false;
        m.commands[seat] = null;
        c.room = null;
        m.seatUsers[seat].score = Math.max(0, m.seatUsers[seat].score - 5);
        int left = 0, last = -1;
        for (int i = 0; i < m.alive.length; i++) {
            if (m.alive[i]) {
                left++;
                last = i;
            }
        }
        if (left == 1) {
            User winner = m.seatUsers[last];
            winner.wins++;
            winner.score += 10 * (m.seats.length - 1);
            m.alive[last] = false;
            matches.remove(m);
            Conn w = m.seats[last];
            if (w.room == m) {
                w.room = null;
                w.send(new Msg(12).bytes());
            }
        } else if (left == 0) {
            matches.remove(m);
        } else {
            checkTurn(m);
        }
        lobbyChanged();
    }

    /** Puts a new connection in the place of the player's old one and resends the missed turns. */
    private void reconnect(Conn c, int turn, String name, String password) {
        User u = users.get(name);
        if (u == null || !u.password.equals(password)) {
            return;
        }
        c.user = u;
        for (Room m : matches) {
            for (int i = 0; i < m.seats.length; i++) {
                if (m.alive[i] && m.seatUsers[i] == u && m.seats[i] != c) {
                    Conn old = m.seats[i];
                    old.room = null;
                    old.closed = true;
                    conns.remove(old);
                    try {
                        old.socket.close();
                    } catch (IOException e) {
                        // already closed
                    }
                    m.seats[i] = c;
                    c.room = m;
                    c.house = old.house;
                    for (int t = Math.max(0, turn); t < m.turns.size(); t++) {
                        c.send(m.turns.get(t));
                    }
                    return;
                }
            }
        }
    }

    private void chat(Conn c, String text) throws IOException {
        if (c.user == null) {
            return;
        }
        Room r = c.room;
        Msg m = new Msg(8);
        m.writeUTF((r == null ? "-1" : String.valueOf(c.house)) + c.user.name);
        m.writeUTF(text);
        byte[] bytes = m.bytes();
        List<Conn> to = new ArrayList<Conn>();
        if (r == null) {
            for (Conn o : conns) {
                if (o.user != null && o.room == null) {
                    to.add(o);
                }
            }
        } else if (r.seats == null) {
            to.addAll(r.members);
        } else {
            for (int i = 0; i < r.seats.length; i++) {
                if (r.alive[i]) {
                    to.add(r.seats[i]);
                }
            }
        }
        for (Conn o : to) {
            if (o != c) {
                o.send(bytes);
            }
        }
    }
}
