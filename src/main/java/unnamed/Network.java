package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the table server: a reader thread that hands packets on, and a send queue
 * that a writer thread empties.
 */
public final class Network implements Runnable {

    /** Packets queued, not yet written. */
    private static final Vector queue = new Vector();

    /** Whether the player may leave the table; false in a match. */
    public boolean quitAllowed = true;

    private final GameClient host;

    private final StreamConnection socket;

    private final DataInputStream in;

    private final DataOutputStream out;

    /** Where game packets go, from prepareGame on. */
    private NetListener listener;

    private long lastHeard = System.currentTimeMillis();

    /** Keep-alives sent since something was last heard. */
    private int unanswered;

    private boolean closed;

    public Network(GameClient host, String address) throws IOException {
        this.host = host;
        socket = (StreamConnection) Connector.open("socket://" + address);
        in = socket.openDataInputStream();
        out = socket.openDataOutputStream();
        queue.removeAllElements();
        new Thread(this).start();
        new Thread(new Runnable() {
            public void run() {
                write();
            }
        }).start();
    }

    public static final int pendingCount() {
        return queue.size();
    }

    /**
     * Queues a packet; false when the connection is closed.
     */
    public final boolean send(Packet packet, int flags) {
        synchronized (queue) {
            if (closed) {
                return false;
            }
            queue.addElement(packet);
            queue.notifyAll();
        }
        return true;
    }

    /**
     * Sends a keep-alive, and tells the game when two before it went unanswered.
     */
    public final void keepAlive() {
        if (++unanswered > 2 && listener != null) {
            listener.onNetworkTimeout(0, lastHeard);
        }
        send(GameClient.packet(GameClient.KEEP_ALIVE, 8), -1);
    }

    /**
     * Game packets go to the canvas from now on.
     */
    public final void prepareGame() {
        listener = host.canvas;
    }

    /**
     * Tells the server that the game screen is up.
     */
    public final void onGameEntered() {
        send(GameClient.packet(GameClient.ENTERED, 8), -1);
    }

    /**
     * Closes the connection once what is queued is written, or after a second.
     */
    public final void close() {
        synchronized (queue) {
            closed = true;
            queue.notifyAll();
            long end = System.currentTimeMillis() + 1000;
            while (!queue.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    queue.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        try {
            socket.close();
            in.close();
            out.close();
        } catch (IOException e) {
        }
    }

    public final void run() {
        try {
            while (true) {
                Packet packet = new Packet(in.readInt());
                in.readFully(packet.data);
                lastHeard = System.currentTimeMillis();
                unanswered = 0;
                int code = packet.getInt(0);
                if (!host.handlePacket(code, packet) && listener != null) {
                    listener.handlePacket(code, packet);
                }
            }
        } catch (IOException e) {
            lost();
        }
    }

    private final void write() {
        try {
            while (true) {
                Packet packet;
                synchronized (queue) {
                    while (queue.isEmpty() && !closed) {
                        queue.wait();
                    }
                    if (queue.isEmpty()) {
                        return;
                    }
                    packet = (Packet) queue.elementAt(0);
                }
                out.writeInt(packet.data.length);
                out.write(packet.data);
                out.flush();
                synchronized (queue) {
                    queue.removeElement(packet);
                    queue.notifyAll();
                }
            }
        } catch (Exception e) {
            lost();
        }
    }

    /**
     * The connection broke, unless we closed it ourselves.
     */
    private final void lost() {
        synchronized (queue) {
            if (closed) {
                return;
            }
            closed = true;
            queue.notifyAll();
        }
        host.onDisconnect();
    }
}
