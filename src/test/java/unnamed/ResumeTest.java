/*
 * Drops a game mid-play and has the real client resume it: peers alice and bob play four moves,
 * alice's socket closes, bob's draw request is held, and the client logging in as alice gets the
 * saved starts, moves and request replayed. Tests run in name order on that one session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Alice's first connection (a socket) plays four moves with bob and breaks; bob asks for a
 * draw meanwhile; the client started as alice gets the game back, plays on, and is kicked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResumeTest {
    static Peer bob;

    @BeforeClass
    public static void breakAGame() throws Exception {
        startServer();
        Peer first = new Peer("alice");
        // Peers default to seat 1; with seat 0 this peer's moves carry side 1, as the first-seated
        // player.
        first.seat = 0;
        bob = new Peer("bob");
        // Both seats being connected makes the server send the room and mark it sent, which later
        // turns alice's login into a resume.
        first.await(GameClient.ROOM);
        bob.await(GameClient.ROOM);
        first.send(GameClient.packet(GameClient.ENTERED, 8));
        bob.send(GameClient.packet(GameClient.ENTERED, 8));
        first.sendStart(1);
        bob.await(40961);
        bob.sendStart(2);
        first.await(40961);
        first.await(40961);
        first.move(4, 0, 4, 0);
        bob.await(40962);
        bob.move(3, 0, 3, 0);
        first.await(40962);
        // Alice's revealed piece moves onto the piece bob revealed at 3,0, the take the first test
        // counts.
        first.move(4, 0, 3, 0);
        bob.await(40962);
        bob.move(2, 0, 2, 0);
        first.await(40962);
        first.socket.close();
        // Until the close is logged the server still counts alice as present and would write the
        // draw request to the dead socket instead of holding it for her.
        waitUntil("the broken connection", () -> logged("closed alice"));
        bob.send(40964, 2);
        bootClient("alice");
        waitUntil("the game screen", () -> client.canvas != null);
        canvas = client.canvas;
    }

    @Test
    public void a_theResumedGameHasItsPiecesMovesTurnAndTheRequestRaisedAfterTheStatus() throws Exception {
        awaitDialog("对方请求和棋！您同意吗？");
        assertFalse(canvas.connecting);
        Board board = canvas.board;
        assertEquals(4, board.pieces[3][0].kind);
        assertEquals(0, board.pieces[3][0].color);
        assertNull(board.pieces[4][0]);
        assertFalse(board.pieces[2][0].faceDown);
        assertTrue(board.pieces[2][1].faceDown);
        assertEquals(1, board.capturedPiecesRight.size());
        assertTrue("alice is to move", canvas.players[0].selectable);
        waitUntil("the first tick", () -> (Byte) field(canvas, "pressTimer") == -1);
        keys(-5);
        // The server relays a draw answer other than 1 to bob alone; the fire key here answers
        // with 2.
        assertEquals(2, bob.await(-2147442684).getInt(8));
    }

    @Test
    public void b_playGoesOnWithTheOtherPlayer() throws Exception {
        revealBoth(bob, 4, 1, 2, 1);
    }

    @Test
    public void c_aKickedClientIsToldAndLeavesOnConfirm() throws Exception {
        command("kick alice");
        awaitDialog("网络连接已经断开，请点击确定进入大厅。");
        Thread leaving = new Thread(() -> keys(-5)); // its repaint waits on a screen no longer shown
        leaving.setDaemon(true);
        leaving.start();
        waitUntil("the client ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != client);
    }
}
