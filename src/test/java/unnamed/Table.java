package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test table: the stand-in server in its own process, the real client booted headless in this JVM
 * (one per JVM, so Surefire forks one per test class), and socket peers as other players.
 */
final class Table {
    static Process server;
    static Writer console;
    static final List<String> serverLog = new ArrayList<>();
    static int port;
    static GameClient client;
    static ChessCanvas canvas;

    /** Starts the stand-in with the given options and boots the client as user (""= guest). */
    static void boot(String user, String... options) throws Exception {
        startServer(options);
        bootClient(user);
    }

    static void startServer(String... options) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("stubs/TableServer.java");
        cmd.add(String.valueOf(port));
        for (String o : options) {
            cmd.add(o);
        }
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (serverLog) {
                        serverLog.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        waitUntil("the stand-in listens", () -> logged("listening"));
    }

    static void bootClient(String user) throws Exception {
        SoundConfig.enabled = false;
        System.setProperty("darkchess.user", user);
        System.setProperty("darkchess.server", "localhost:" + port);
        Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameClient" });
        client = (GameClient) MIDletBridge.getCurrentMIDlet();
        waitUntil("logged in", () -> client.userName != null);
    }

    /** The client as alice and a peer as bob at the table, the first game laid out. */
    static Peer aliceAndBob() throws Exception {
        boot("alice");
        Peer bob = seatPeer("bob");
        startGame(bob);
        return bob;
    }

    /** A second player at the table; the client is seated first, so it is red. */
    static Peer seatPeer(String name) throws Exception {
        Peer peer = new Peer(name);
        peer.await(GameClient.ROOM);
        waitUntil("the game screen", () -> client.canvas != null && client.owner.getCurrent() == client.canvas);
        canvas = client.canvas;
        waitUntil("the first tick", () -> (Byte) field(canvas, "pressTimer") == -1);
        peer.send(GameClient.packet(GameClient.ENTERED, 8));
        return peer;
    }

    /** Both starts seen: the peer's start, sent second, lays out the pieces. */
    static void startGame(Peer peer) throws Exception {
        Packet first = peer.await(40961);
        peer.sendStart(3 - first.getInt(8));
        peer.await(40961);
        waitUntil("the pieces laid out", () -> {
            if ((Integer) field(canvas, "startCount") != 2) {
                return false;
            }
            for (Piece[] column : canvas.board.pieces) {
                for (Piece p : column) {
                    if (p == null || !p.faceDown || p.kind == 0) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    static boolean logged(String text) {
        synchronized (serverLog) {
            for (String line : serverLog) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void command(String line) throws Exception {
        console.write(line + "\n");
        console.flush();
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
        }
    }

    /** Moves the board cursor to the cell and fires on it, as a player with keys does; a hidden cursor is shown by the first key. */
    static void fireAt(int col, int row) {
        keys(Widget.KEY_UP);
        for (int i = 0; i < 8 && canvas.board.hoverCol != col; i++) {
            keys(Widget.KEY_RIGHT);
        }
        for (int i = 0; i < 4 && canvas.board.hoverRow != row; i++) {
            keys(Widget.KEY_DOWN);
        }
        keys(-5);
    }

    /** A tap on the cell. */
    static void tap(int col, int row) {
        canvas.pointerReleased(canvas.board.columnToX(col) + 3, canvas.board.rowToY(row) + 3);
    }

    /** The peer reveals the cell and the turn comes back to the client. */
    static void peerReveals(Peer peer, int col, int row) throws Exception {
        peer.move(col, row, col, row);
        waitUntil("the peer's reveal", () -> !canvas.board.pieces[col][row].faceDown && canvas.players[0].selectable);
    }

    /** The client reveals its cell with a tap, then the peer its own. */
    static void revealBoth(Peer peer, int col, int row, int peerCol, int peerRow) throws Exception {
        tap(col, row);
        awaitMove(peer, col, row, col, row);
        peerReveals(peer, peerCol, peerRow);
    }

    /** Waits for the peer to get our move, and checks it. */
    static void awaitMove(Peer peer, int fromCol, int fromRow, int toCol, int toRow) throws InterruptedException {
        Packet p = peer.await(40962);
        org.junit.Assert.assertArrayEquals(new int[] { fromCol, fromRow, toCol, toRow, 1 },
                new int[] { p.getShort(8), p.getShort(10), p.getShort(12), p.getShort(14), p.getInt(16) });
    }

    /** The n ints of the packet from offset off on. */
    static int[] ints(Packet p, int off, int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = p.getInt(off + 4 * i);
        }
        return values;
    }

    static Displayable current() {
        return client.owner.getCurrent();
    }

    /** Waits for an alert whose text contains text. */
    static void awaitAlert(String text) throws InterruptedException {
        waitUntil("an alert with " + text, () -> current() instanceof Alert && ((Alert) current()).getString().contains(text));
    }

    /** Waits for the canvas's own dialog with this text. */
    static void awaitDialog(String text) throws Exception {
        waitUntil("the dialog " + text, () -> text.equals(canvas.dialogText) && (Boolean) field(canvas, "dialogVisible"));
    }

    /** Runs the command with this label on the current screen. */
    static void press(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A player at the table through a plain socket. */
    static final class Peer {
        int seat = 1;
        final String name;
        String tableName;
        final Socket socket;
        final DataOutputStream out;
        final List<Packet> received = new ArrayList<>();

        Peer(String name) throws Exception {
            this.name = name;
            tableName = name;
            socket = new Socket("localhost", port);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        Packet p = new Packet(in.readInt());
                        in.readFully(p.data);
                        synchronized (received) {
                            received.add(p);
                        }
                    }
                } catch (Exception e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            Packet login = GameClient.packet(GameClient.LOGIN, 28);
            login.putBytes(8, name.getBytes(), name.length());
            send(login);
        }

        synchronized void send(Packet p) throws Exception {
            out.writeInt(p.data.length);
            out.write(p.data);
            out.flush();
        }

        /** The next packet with this code, taken out of what came. */
        Packet await(int code) throws InterruptedException {
            Packet[] found = new Packet[1];
            waitUntil("packet " + code, () -> {
                synchronized (received) {
                    for (Packet p : received) {
                        if (p.getInt(0) == code) {
                            received.remove(p);
                            found[0] = p;
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        }

        /**
         * A start with a fixed layout: from its 1-based side's point of view the first half, its
         * own pieces, takes columns 0 to 3 and the second half, the client's, columns 4 to 7; in
         * each the kinds run 4 4 3 3 1 1 7 6 6 5 5 2 2 2 2 2, four cells a column.
         */
        void sendStart(int side) throws Exception {
            Packet p = GameClient.packet(40961, 188);
            p.putInt(8, side);
            p.putBytes(12, tableName.getBytes(), tableName.length());
            for (int j = 0; j < 32; j++) {
                p.putShort(60 + j * 4, (short) (j / 4));
                p.putShort(62 + j * 4, (short) (j % 4));
            }
            send(p);
        }

        /** A packet of this peer's with ints from offset 8 on. */
        void send(int code, int... ints) throws Exception {
            Packet p = GameClient.packet(code, 8 + 4 * ints.length);
            for (int i = 0; i < ints.length; i++) {
                p.putInt(8 + 4 * i, ints[i]);
            }
            send(p);
        }

        /** A move of this peer's. */
        void move(int fromCol, int fromRow, int toCol, int toRow) throws Exception {
            Packet p = GameClient.packet(40962, 40);
            p.putShort(8, (short) fromCol);
            p.putShort(10, (short) fromRow);
            p.putShort(12, (short) toCol);
            p.putShort(14, (short) toRow);
            p.putInt(16, seat + 1);
            send(p);
        }
    }
}
