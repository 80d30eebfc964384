/*
 * TableServer: a plain stand-in for the dark-chess game server, for trying the client locally.
 * It is not a rebuild of the real server: it keeps one table with two seats, all in memory.
 *
 * Run from /work/main:  java stubs/TableServer.java PORT [match] [group]
 * Listens on 127.0.0.1 only. Wire: 4-byte big-endian length N, then N bytes of packet data.
 * In the data: int code at 0, an unreliable length at 4, ints/shorts big-endian, names are
 * 20 bytes UTF-8 zero padded, texts are UTF-8 up to the first 0 or the end.
 *
 * Platform packets (offsets in the data):
 *   513 LOGIN (c->s)            [8..28) name, empty = guest
 *   -2147483135 LOGIN_ANSWER    36 bytes: [8] 1 ok / 0 refused, [12..32) name, [32] 1 if guest
 *   -2147483133 ROOM            [8] mode (seat, +2 with match), [12] startForBreak, [16] group,
 *                               [20] time text length, [24..64) time text, [64] entry count,
 *                               from 68 entries: name 20, nickname 20, ints state, seat,
 *                               clientType, level, points, games, wins, disconnectRate,
 *                               memberCount, then memberCount names of 20 bytes
 *   517 KEEPALIVE (c->s)        answered with -2147483131 (8 bytes)
 *   518 ENTERED (c->s)          the game screen is up (starts the resume replay)
 *   519 CHAT_JOIN (c->s)        [8] 1 join / 0 leave; answer -2147483129 [8] 1 in / 0 out
 *   520 CHAT_LINE (c->s)        text from 8; relayed as -2147483128: [8..28) sender, text from 28
 *   -2147483127 EXIT            [8] code, text from 12
 *   -2147483132 TURN_COUNT      [8] games played at this table
 *   -2147483093 STATUS          [8] count, then per seated user 20-byte name + 2 zero bytes
 *   549 NOTICE                  [8] 0, [28] 0 tip / 1 blocking, text from 36
 *   -2147483111 MATCH_OVER      [4] 4 (no text) or 8 + text length, text from 16
 *   40967 CHECK                 six ints at 8..28, request id at 32
 *   553 ACCEPT / 554 REFUSE     [8..28) name
 *   -2147442680 (c->s)         the answer to 40968 (the other player left): answered with EXIT
 *
 * Console (stdin; each line goes to every connected seated user):
 *   notice TEXT | notice! TEXT | over [TEXT] | check A B C D E F | accept NAME | refuse NAME
 *   exit TEXT | kick NAME
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class TableServer {
    static final int LOGIN = 513, QUIT = 514, ESCAPE = 515, KEEPALIVE = 517, ENTERED = 518,
            CHAT_JOIN = 519, CHAT_LINE = 520, NOTICE = 549, ACCEPT = 553, REFUSE = 554;
    static final int LOGIN_ANSWER = -2147483135, ROOM = -2147483133, KEEPALIVE_ANSWER = -2147483131,
            CHAT_JOIN_ANSWER = -2147483129, CHAT_RELAY = -2147483128, EXIT = -2147483127,
            TURN_COUNT = -2147483132, MATCH_OVER = -2147483111, STATUS = -2147483093;
    static final int SWAP_REQ = 40960, START = 40961, MOVE = 40962, DRAW_REQ = 40964,
            GAME_OVER = 40965, RESTART_REQ = 40966, CHECK = 40967, LEFT = 40968, RESULT = 40972;
    static final int SWAP_ANS = -2147442688, DRAW_ANS = -2147442684, SYNC = -2147442683,
            RESTART_ANS = -2147442682;
    static final String TIME_TEXT = "0 1200 60 0 0 0 0";
    static final int MAX_PACKET = 1 << 16;

    static class User {
        final String name, nickname; // the stand-in uses the name as nickname
        int games, wins, points = 1000, disconnects, seat = -1;
        Conn conn;
        boolean inChat;

        User(String name) {
            this.name = name;
            this.nickname = name;
        }

        void addGame(int result) { // -1 lost, 0 draw, 1 won
            games++;
            wins += result > 0 ? 1 : 0;
            points += 10 * result;
        }
    }

    static class Conn {
        final Socket socket;
        final DataOutputStream out;
        User user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void write(byte[] data) {
            try {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (IOException e) { /* already closed */ }
        }
    }

    final boolean match, group;
    final Map<String, User> users = new HashMap<>();
    final User[] seats = new User[2];
    final List<List<byte[]>> history = List.of(new ArrayList<>(), new ArrayList<>());
    final List<List<byte[]>> pending = List.of(new ArrayList<>(), new ArrayList<>());
    final boolean[] entered = new boolean[2];
    final boolean[] resuming = new boolean[2];
    final boolean[] started = new boolean[2]; // this seat's start is saved for the current deal
    boolean roomSent, playing;
    int gamesPlayed, guestCount, checkId = 1;

    TableServer(boolean match, boolean group) {
        this.match = match;
        this.group = group;
    }

    static byte[] packet(int size, int code) {
        byte[] d = new byte[size];
        putInt(d, 0, code);
        putInt(d, 4, size - 8);
        return d;
    }

    /** A packet with one int field set, e.g. an answer or a seat number. */
    static byte[] packet(int size, int code, int off, int value) {
        byte[] d = packet(size, code);
        putInt(d, off, value);
        return d;
    }

    /** A packet of base bytes plus the UTF-8 text, which is copied to off. */
    static byte[] textPacket(int base, int code, int off, String text) {
        byte[] t = utf8(text);
        byte[] d = packet(base + t.length, code);
        System.arraycopy(t, 0, d, off, t.length);
        return d;
    }

    static void putInt(byte[] d, int off, int v) {
        for (int i = 0; i < 4; i++) d[off + i] = (byte) (v >>> (24 - 8 * i));
    }

    static int getInt(byte[] d, int off) {
        if (off + 4 > d.length) return 0;
        return ((d[off] & 255) << 24) | ((d[off + 1] & 255) << 16) | ((d[off + 2] & 255) << 8) | (d[off + 3] & 255);
    }

    static void putName(byte[] d, int off, String name) {
        byte[] b = utf8(name);
        System.arraycopy(b, 0, d, off, Math.min(20, b.length));
    }

    static String text(byte[] d, int off, int max) {
        int end = off;
        while (end < d.length && end < off + max && d[end] != 0) end++;
        return off >= end ? "" : new String(d, off, end - off, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void log(String line) {
        System.out.println(line);
    }

    /** The copy for the other player: the two 64-byte layout halves from off are swapped. */
    static byte[] swapHalves(byte[] d, int off) {
        if (d.length < off + 128) return d;
        byte[] c = d.clone();
        System.arraycopy(d, off, c, off + 64, 64);
        System.arraycopy(d, off + 64, c, off, 64);
        return c;
    }

    void send(User u, byte[] d) {
        if (u != null && u.conn != null) {
            log("-> " + u.name + " " + getInt(d, 0));
            u.conn.write(d);
        }
    }

    boolean away(int seat) {
        return seats[seat] == null || seats[seat].conn == null || resuming[seat];
    }

    String tableName(int seat) {
        return group ? (seat == 0 ? "TeamA" : "TeamB") : seats[seat].name;
    }

    int seatedCount() {
        return (seats[0] != null ? 1 : 0) + (seats[1] != null ? 1 : 0);
    }

    byte[] room(int seat, int startForBreak) {
        int entrySize = 76 + (group ? 20 : 0);
        byte[] p = packet(68 + seatedCount() * entrySize, ROOM);
        putInt(p, 8, seat + (match ? 2 : 0));
        putInt(p, 12, startForBreak);
        putInt(p, 16, group ? 1 : 0);
        byte[] time = TIME_TEXT.getBytes(StandardCharsets.US_ASCII);
        putInt(p, 20, time.length);
        System.arraycopy(time, 0, p, 24, time.length);
        putInt(p, 64, seatedCount());
        int off = 68;
        for (int s = 0; s < 2; s++) {
            User u = seats[s];
            if (u == null) continue;
            putName(p, off, tableName(s));
            putName(p, off + 20, group ? tableName(s) : u.nickname);
            off += 40;
            int rate = u.games > 0 ? u.disconnects * 10000 / u.games : 0;
            int[] values = {0, s, 11, u.points / 100, u.points, u.games, u.wins, rate, group ? 1 : 0};
            for (int v : values) {
                putInt(p, off, v);
                off += 4;
            }
            if (group) {
                putName(p, off, u.name);
                off += 20;
            }
        }
        return p;
    }

    byte[] status() {
        byte[] p = packet(12 + 22 * seatedCount(), STATUS);
        putInt(p, 8, seatedCount());
        int off = 12;
        for (int s = 0; s < 2; s++) {
            if (seats[s] != null) {
                putName(p, off, tableName(s));
                off += 22;
            }
        }
        return p;
    }

    synchronized void handle(Conn c, byte[] d) {
        int code = getInt(d, 0);
        User u = c.user;
        log("in " + (u == null ? "?" : u.name) + " " + code + " len " + d.length);
        if (code == LOGIN) {
            login(c, d);
            return;
        }
        if (code == KEEPALIVE) {
            log("-> " + (u == null ? "?" : u.name) + " " + KEEPALIVE_ANSWER);
            c.write(packet(8, KEEPALIVE_ANSWER));
            return;
        }
        if (u == null) return;
        int seat = u.seat;
        switch (code) {
            case ENTERED -> entered(u);
            case CHAT_JOIN -> {
                u.inChat = getInt(d, 8) == 1;
                send(u, packet(12, CHAT_JOIN_ANSWER, 8, u.inChat ? 1 : 0));
            }
            case CHAT_LINE -> {
                byte[] p = textPacket(28, CHAT_RELAY, 28, text(d, 8, d.length));
                putName(p, 8, u.name);
                for (User x : users.values()) if (x.inChat) send(x, p);
            }
            case QUIT, ESCAPE -> leave(u, code == ESCAPE);
            case START, GAME_OVER -> toTable(seat, d);
            case DRAW_ANS, RESTART_ANS -> { // accepted: both seats; refused: the other one only
                if (getInt(d, 8) == 1) toTable(seat, d);
                else toOther(seat, d);
            }
            case MOVE, SWAP_REQ, SWAP_ANS, DRAW_REQ, RESTART_REQ, SYNC -> toOther(seat, d);
            case RESULT -> { } // logged only: an accepted draw is counted when its answer is relayed
            case -2147442681 -> log("check " + getInt(d, 12) + " answered " + getInt(d, 8));
            case -2147442680 -> send(u, textPacket(12, EXIT, 12, "对方已经离开了。"));
            default -> { } // logged only
        }
    }

    void login(Conn c, byte[] d) {
        String name = text(d, 8, 20);
        boolean guest = name.isEmpty();
        if (guest) name = "guest" + (++guestCount);
        User u = users.get(name);
        boolean ok, resume = false;
        if (u != null && u.conn != null && u.conn != c) {
            ok = false; // already connected
        } else if (u != null && u.seat >= 0) {
            ok = true;
            resume = roomSent; // a game screen existed for this table: resume it
        } else {
            ok = freeSeat() >= 0;
        }
        byte[] a = packet(36, LOGIN_ANSWER);
        putInt(a, 8, ok ? 1 : 0);
        putName(a, 12, name);
        putInt(a, 32, guest ? 1 : 0);
        if (!ok) {
            log("-> " + name + " " + LOGIN_ANSWER + " (refused)");
            c.write(a);
            c.close();
            return;
        }
        if (c.user != null && c.user != u) closed(c); // this connection switches to another name
        if (u == null) {
            u = new User(name);
            users.put(name, u);
        }
        u.conn = c;
        c.user = u;
        if (u.seat < 0) {
            u.seat = freeSeat();
            seats[u.seat] = u;
        }
        send(u, a);
        if (resume) {
            resuming[u.seat] = true;
            send(u, room(u.seat, 1));
        } else if (!roomSent && !away(0) && !away(1)) {
            roomSent = true;
            for (int s = 0; s < 2; s++) send(seats[s], room(s, 0));
        }
    }

    int freeSeat() {
        return seats[0] == null ? 0 : seats[1] == null ? 1 : -1;
    }

    void entered(User u) {
        int s = u.seat;
        if (s < 0) return;
        boolean first = !entered[s];
        entered[s] = true;
        if (resuming[s]) {
            resuming[s] = false;
            for (byte[] p : history.get(s)) send(u, p);
            for (byte[] p : pending.get(s)) send(u, p);
            pending.get(s).clear();
            send(u, packet(12, SYNC, 8, (1 - s) + 1));
            send(u, packet(12, TURN_COUNT, 8, gamesPlayed));
            send(u, status());
        } else if (match && first && entered[0] && entered[1] && seatedCount() == 2) {
            for (User x : seats) send(x, status());
        }
    }

    /**
     * START, GAME_OVER and accepted answers: to both seats; the other one gets the layout halves swapped.
     * The first start after a game ends begins the next round; a repeated start is relayed, not saved.
     */
    void toTable(int seat, byte[] d) {
        if (seat < 0) return;
        int code = getInt(d, 0);
        boolean accepted = code == RESTART_ANS && getInt(d, 8) == 1;
        if (code == START && started[0] && started[1] && !playing) clearRound();
        boolean layout = code == START || accepted, repeat = code == START && started[seat];
        if (code == START) started[seat] = true;
        if (accepted) for (List<byte[]> h : history) h.removeIf(p -> getInt(p, 0) == MOVE);
        for (int s = 0; s < 2; s++) {
            if (seats[s] == null) continue;
            byte[] copy = s == seat || !layout ? d : swapHalves(d, code == START ? 60 : 64);
            if (layout && !repeat) history.get(s).add(copy);
            if (away(s)) log(".. " + seats[s].name + " " + code + " (away, not sent)");
            else send(seats[s], copy);
        }
        if ((code == START && started[0] && started[1]) || accepted) playing = true;
        if (code == DRAW_ANS && playing) { // an accepted draw: one drawn game for each player
            for (User x : seats) if (x != null) x.addGame(0);
            gameFinished();
        }
        if (code == GAME_OVER) {
            int loser = getInt(d, 8) - 1;
            if (loser == 0 || loser == 1) {
                for (int s = 0; s < 2; s++) if (seats[s] != null) seats[s].addGame(s == loser ? -1 : 1);
                gameFinished();
            }
        }
    }

    /** MOVE, the requests and refused answers: to the other seat only; kept while it is away. */
    void toOther(int seat, byte[] d) {
        if (seat < 0) return;
        int code = getInt(d, 0);
        int other = 1 - seat;
        if (code == MOVE) {
            history.get(0).add(d);
            history.get(1).add(d);
        }
        User t = seats[other];
        if (t == null) return;
        if (!away(other)) {
            send(t, d);
        } else if (code != MOVE && code != SYNC) {
            pending.get(other).add(d);
            log(".. " + t.name + " " + code + " (pending)");
        }
    }

    void clearRound() {
        history.forEach(List::clear);
        Arrays.fill(started, false);
    }

    void gameFinished() {
        gamesPlayed++;
        playing = false;
        for (int s = 0; s < 2; s++) if (!away(s)) send(seats[s], room(s, 0));
    }

    void leave(User u, boolean escape) {
        int seat = u.seat;
        if (seat < 0) return;
        if (escape && playing) u.addGame(-1); // an escape during a game counts as a lost game
        seats[seat] = null;
        u.seat = -1;
        User other = seats[1 - seat];
        send(other, packet(16, LEFT, 12, seat + 1));
        // a new pairing starts from scratch
        clearRound();
        pending.forEach(List::clear);
        Arrays.fill(entered, false);
        Arrays.fill(resuming, false);
        roomSent = false;
        playing = false;
        gamesPlayed = 0;
    }

    synchronized void closed(Conn c) {
        User u = c.user;
        if (u == null || u.conn != c) return;
        u.conn = null;
        u.inChat = false;
        if (u.seat >= 0) {
            u.disconnects++;
            resuming[u.seat] = false;
            entered[u.seat] = false;
        }
        log("closed " + u.name + (u.seat >= 0 ? " (keeps seat " + u.seat + ")" : ""));
    }

    void serve(Socket socket) {
        Conn c = null;
        try (socket) {
            c = new Conn(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int n = in.readInt();
                if (n < 4 || n > MAX_PACKET) {
                    log("bad packet length " + n + ", closing");
                    break;
                }
                byte[] d = new byte[n];
                in.readFully(d);
                handle(c, d);
            }
        } catch (IOException e) {
            // EOF or error: handled as a disconnect below
        } finally {
            if (c != null) closed(c);
        }
    }

    void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) command(line.trim());
        } catch (IOException e) {
            // no console: keep serving
        }
    }

    synchronized void command(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+", 2);
        String cmd = w[0];
        String arg = w.length > 1 ? w[1] : "";
        byte[] p;
        switch (cmd) {
            case "notice", "notice!" -> {
                p = textPacket(64, NOTICE, 36, arg);
                putInt(p, 28, cmd.equals("notice!") ? 1 : 0);
            }
            case "over" -> {
                p = textPacket(16, MATCH_OVER, 16, arg);
                if (arg.isEmpty()) putInt(p, 4, 4); // else the default size - 8 = 8 + text length
            }
            case "check" -> {
                String[] n = arg.split("\\s+");
                p = packet(36, CHECK);
                try {
                    for (int i = 0; i < 6; i++) putInt(p, 8 + 4 * i, Integer.parseInt(n[i]));
                } catch (RuntimeException e) { // too few or not numbers
                    usage();
                    return;
                }
                putInt(p, 32, checkId++);
            }
            case "accept", "refuse" -> {
                p = packet(28, cmd.equals("accept") ? ACCEPT : REFUSE);
                putName(p, 8, arg);
            }
            case "exit" -> p = textPacket(12, EXIT, 12, arg);
            case "kick" -> {
                User u = users.get(arg);
                if (u == null || u.conn == null) log("not connected: " + arg);
                else u.conn.close(); // the reader thread then sees the disconnect
                return;
            }
            default -> {
                usage();
                return;
            }
        }
        for (User u : seats) send(u, p);
    }

    static void usage() {
        log("commands: notice TEXT | notice! TEXT | over [TEXT]"
                + " | check A B C D E F | accept NAME | refuse NAME | exit TEXT | kick NAME");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            log("usage: java stubs/TableServer.java PORT [match] [group]");
            return;
        }
        int port = Integer.parseInt(args[0]);
        List<String> flags = Arrays.asList(args).subList(1, args.length);
        TableServer server = new TableServer(flags.contains("match"), flags.contains("group"));
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log(("listening on 127.0.0.1:" + port + " " + String.join(" ", flags)).trim());
        Thread console = new Thread(server::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }
}
