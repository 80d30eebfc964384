/*
 * Connects to the table server when the MIDlet starts and sends a login, then handles the platform
 * packets that Network's reader thread passes to handlePacket. Packets it does not claim go on to
 * Network's game listener. The first ROOM packet reads the user list, builds the canvas and starts
 * the session. After that the timer ticks the canvas every 250 ms, and chat, user list and exit
 * requests go through the shared connection and users.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * 暗棋客户端: logs in to the table server, waits until both seats are taken, then runs the game
 * screen. It is also the table platform the screen talks to: users, chat room and connection.
 * The user name and the server come from the settings darkchess.user (none logs in as a guest)
 * and darkchess.server (host:port).
 */
public final class GameClient extends MIDlet implements CommandListener {

    /**
     * Each server answer is its request code with the top bit set, e.g. LOGIN 513 (0x201) is
     * answered by LOGIN_ANSWER 0x80000201.
     */
    static final int LOGIN = 513;
    static final int LOGIN_ANSWER = -2147483135;
    static final int ROOM = -2147483133;
    static final int KEEP_ALIVE = 517;
    static final int KEEP_ALIVE_ANSWER = -2147483131;
    static final int ENTERED = 518;
    static final int CHAT_JOIN = 519;
    static final int CHAT_JOIN_ANSWER = -2147483129;
    static final int CHAT_LINE = 520;
    static final int CHAT_LINE_IN = -2147483128;
    static final int EXIT = -2147483127;

    /**
     * Null until the first ROOM packet, which is why the timer and the handlers test it.
     */
    public ChessCanvas canvas;

    /**
     * Stays null when connecting in startApp fails.
     */
    public Network connection;

    /** The room as the server sent it. */
    public Packet roomPacket;

    /** The table's entries; in group mode each is a team whose next starts its member chain. */
    public UserNode[] users;

    public boolean groupMode;

    /** Our login name, as the server gave it. */
    public String userName;

    /** A frame image of the platform's; none here. */
    public Image customFrame;

    public boolean inChatRoom;

    public Display owner;

    /**
     * Collects login progress and errors while no game screen exists.
     */
    private Form waitForm;

    private List userList;

    private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);

    private Timer timer;

    protected void startApp() {
        // startApp can run again after pauseApp; returning once owner is set keeps the connection
        // and timer from being created twice.
        if (owner != null) {
            return;
        }
        owner = Display.getDisplay(this);
        // Alerts and tips find the Display through GameUtil.context, so it must be set before
        // anything can show one.
        GameUtil.context = this;
        waitForm = new Form("\u6697\u68cb");
        owner.setCurrent(waitForm);
        String server = System.getProperty("darkchess.server", "localhost:7070");
        try {
            // The Network constructor starts its reader and writer threads, so handlePacket may
            // run from here on; on failure nothing else starts.
            connection = new Network(this, server);
        } catch (IOException e) {
            waitForm.append("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668 " + server);
            return;
        }
        waitForm.append("\u6b63\u5728\u767b\u5f55...");
        byte[] name = System.getProperty("darkchess.user", "").getBytes();
        // The login body is a 20-byte name field at 8; a longer name is cut to 20 bytes and a
        // shorter one leaves zeros behind it, as new arrays start zeroed.
        Packet login = packet(LOGIN, 28);
        login.putBytes(8, name, Math.min(name.length, 20));
        connection.send(login, -1);
        // The timer thread calls canvas.tick; before the first ROOM packet its runs do nothing.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (canvas != null) {
                    canvas.tick(System.currentTimeMillis());
                }
            }
        }, 250, 250);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // timer is null when the connection failed in startApp.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Writes the code at 0 and the body length at 4, e.g. packet(CHAT_JOIN, 12) puts 519 and 4.
     */
    static final Packet packet(int code, int size) {
        Packet packet = new Packet(size);
        packet.putInt(0, code);
        packet.putInt(4, size - 8);
        return packet;
    }

    /**
     * Takes the platform's packets; false for a game packet.
     */
    final boolean handlePacket(int code, Packet p) {
        switch (code) {
        case LOGIN_ANSWER:
            // Any value but 1 at offset 8 ends the attempt: the connection closes and the wait
            // form keeps the message.
            if (p.getInt(8) != 1) {
                waitForm.append("\u767b\u5f55\u88ab\u62d2\u7edd\u3002");
                connection.close();
                return true;
            }
            userName = GameUtil.readString(p.data, 12, 20);
            GameUtil.isGuest = (p.getInt(32) == 1);
            waitForm.append(userName + "\uff0c\u7b49\u5f85\u5bf9\u624b...");
            // Only the join is requested here; inChatRoom changes when CHAT_JOIN_ANSWER arrives.
            if (GameUtil.options.chatEnabled) {
                setChatEnabled(true);
            }
            return true;
        case ROOM:
            // Every ROOM packet refreshes users, but only the first one builds the canvas and
            // stores roomPacket.
            readRoom(p);
            if (canvas == null) {
                roomPacket = p;
                SessionArgs args = new SessionArgs();
                args.mode = p.getInt(8);
                args.startForBreak = p.getInt(12);
                // Any mode below 2 lets the player quit; 2 and above turn quitAllowed off.
                connection.quitAllowed = (args.mode < 2);
                canvas = new ChessCanvas(this, this);
                canvas.startSession(args);
            }
            return true;
        case KEEP_ALIVE_ANSWER:
            return true;
        case CHAT_JOIN_ANSWER:
            // A refused join reports phase 2 to the canvas; an incoming chat line reports phase 1.
            inChatRoom = (p.getInt(8) == 1);
            if (!inChatRoom && canvas != null) {
                canvas.onPhaseChanged(2);
            }
            return true;
        case CHAT_LINE_IN:
            if (canvas != null && canvas.chatPanel != null) {
                // The sender is the 20-byte name at 8, the text runs from 28 to the first zero
                // byte.
                canvas.chatPanel.appendMessage(GameUtil.readString(p.data, 8, 20) + "\uff1a" + p.getString(28));
                canvas.onPhaseChanged(1);
            }
            return true;
        case EXIT:
            if (canvas != null) {
                // EXIT before any canvas exists only shows its text on the wait form.
                canvas.onExit(p.getInt(8), p.getString(12));
            } else {
                waitForm.append(p.getString(12));
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * Reads the group flag at 16, the entry count at 64, then entries from 68. Each entry takes 76
     * bytes plus a 20-byte name per member; with two members, an entry at 68 has names at 144 and
     * 164, and the next entry starts at 184.
     */
    private final void readRoom(Packet p) {
        groupMode = (p.getInt(16) == 1);
        UserNode[] entries = new UserNode[p.getInt(64)];
        int off = 68;
        for (int i = 0; i < entries.length; i++) {
            UserNode user = new UserNode();
            user.name = GameUtil.readString(p.data, off, 20);
            user.nickname = GameUtil.readString(p.data, off + 20, 20);
            user.state = p.getInt(off + 40);
            user.seat = p.getInt(off + 44);
            user.clientType = p.getInt(off + 48);
            user.level = p.getInt(off + 52);
            user.points = p.getInt(off + 56);
            user.games = p.getInt(off + 60);
            user.wins = p.getInt(off + 64);
            user.disconnectRate = p.getInt(off + 68);
            int members = p.getInt(off + 72);
            off += 76;
            entries[i] = user;
            for (int m = 0; m < members; m++, off += 20) {
                // Members chain off their entry through next and copy its seat; only their names
                // are read here.
                user.next = new UserNode();
                user = user.next;
                user.name = GameUtil.readString(p.data, off, 20);
                user.seat = entries[i].seat;
            }
        }
        // The previous array stays in users until the new list is complete.
        users = entries;
    }

    /**
     * Network calls this from lost when the connection breaks without close having been called.
     */
    final void onDisconnect() {
        if (canvas != null) {
            canvas.onDisconnect();
        } else {
            waitForm.append("\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00\u3002");
        }
    }

    /**
     * The entry or team member with this name (bytes padded with zeros); playerName becomes the
     * name it plays under.
     */
    public final UserNode findUser(byte[] name) {
        // Walks each entry and its member chain in order, so the first match wins. A member gets
        // its team entry's name as playerName, and an entry gets its own. The result is null when
        // nothing matches.
        String wanted = GameUtil.readString(name, 0, name.length);
        for (int i = 0; i < users.length; i++) {
            for (UserNode user = users[i]; user != null; user = user.next) {
                if (user.name.equals(wanted)) {
                    user.playerName = users[i].name;
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Leaves the table. There is no lobby here, so the client ends.
     */
    public final void returnToLobby() {
        // close waits up to a second for queued packets before closing the socket, then the timer
        // stops and the MIDlet ends.
        connection.close();
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Joins or leaves the table's chat room; inChatRoom follows the server's answer.
     */
    public final void setChatEnabled(boolean enabled) {
        Packet request = packet(CHAT_JOIN, 12);
        // The body is one int: 1 joins, 0 leaves.
        request.putInt(8, enabled ? 1 : 0);
        connection.send(request, -1);
    }

    /**
     * false shows the table's users, true the game again.
     */
    public final void switchView(boolean game) {
        if (game) {
            owner.setCurrent(canvas);
            return;
        }
        // Rebuilt from the current users on each call; members are indented two spaces under their
        // entry.
        userList = new List("\u7528\u6237", List.IMPLICIT);
        for (int i = 0; i < users.length; i++) {
            for (UserNode user = users[i]; user != null; user = user.next) {
                userList.append((user == users[i] ? "" : "  ") + user.name, null);
            }
        }
        userList.addCommand(backCommand);
        userList.setCommandListener(this);
        owner.setCurrent(userList);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            switchView(true);
        }
    }

    /**
     * Sends a chat line.
     */
    public final boolean send(String text) {
        // Sent as UTF-8, falling back to the platform encoding; there is no terminator, so the
        // header's length at 4 gives the text size. The result is false once the connection is
        // closed.
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = text.getBytes();
        }
        Packet line = packet(CHAT_LINE, 8 + bytes.length);
        line.putBytes(8, bytes, bytes.length);
        return connection.send(line, -1);
    }
}
