/*
 * Plays through games in name order, with bob, the board and alice shared by every step, so each
 * test starts where the previous one stopped. The checks cover reveals, takes by kind, clocks,
 * repetition warnings ending in a draw, a win, a resignation and a timeout. The colours swap with
 * each new game, so alice is red, then black, then red again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played to its end and two more, in order. Alice's pieces (the client's, red)
 * stand in columns 4 to 7 and bob's in 0 to 3, each side's kinds column by column
 * 4 4 3 3 / 1 1 7 6 / 6 5 5 2 / 2 2 2 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Shared by every ordered test and set once in seat().
     */
    static Peer bob;
    static Board board;
    static Player alice;

    @BeforeClass
    public static void seat() throws Exception {
        bob = aliceAndBob();
        board = canvas.board;
        alice = canvas.players[0];
    }

    @Test
    public void a_revealsPassTheTurnBothWays() throws Exception {
        assertTrue("red moves first", alice.selectable);
        keys(48);
        Packet start = bob.await(40961);
        // Key 48 sends a second start before any move, with 1 at offset 8. The six ints from
        // offset 32 read as hours, minutes and seconds for one step and then for the whole game.
        assertEquals("a second start before the first move", 1, start.getInt(8));
        assertArrayEquals("0:01:00 a step, 0:20:00 in all", new int[] { 0, 1, 0, 0, 20, 0 }, ints(start, 32, 6));
        // Tapping a face-down piece reveals it, and the reveal is sent as a move from that square
        // to itself. By the layout, column 4, row 0 holds kind 4.
        tap(4, 0);
        assertFalse(board.pieces[4][0].faceDown);
        awaitMove(bob, 4, 0, 4, 0);
        assertFalse(alice.selectable);
        peerReveals(bob, 3, 0);
        // Alice's reveal and bob's reveal make two moves in the board's list.
        assertEquals(2, board.moves.size());
        assertEquals("the second start kept the board", 4, board.pieces[4][0].kind);
    }

    @Test
    public void b_aFaceUpPieceTakesByRankAndTheTakenLineUp() throws Exception {
        // The first fire selects the piece and the second moves it. Kind 4 at 4,0 takes bob's kind
        // 2 at 3,0, which is column 3 of the layout.
        fireAt(4, 0);
        assertTrue(alice.hasSelection);
        Piece soldier = board.pieces[3][0];
        fireAt(3, 0);
        awaitMove(bob, 4, 0, 3, 0);
        assertEquals(4, board.pieces[3][0].kind);
        assertNull(board.pieces[4][0]);
        // Pieces alice takes are added to capturedPiecesRight, and pieces bob takes go to
        // capturedPiecesLeft.
        assertSame(soldier, board.capturedPiecesRight.lastElement());
        // Moving resets the mover's step clock to 60 seconds, the 0:01:00 of the start packet.
        assertEquals(60, alice.stepTime);
        peerReveals(bob, 2, 0);
    }

    @Test
    public void c_aRefusedTakeChangesNothingAndTheMoverClockRuns() throws Exception {
        fireAt(3, 0);
        // Kind 4 cannot take bob's kind 6 at 2,0, so the board stays as it was and alice keeps the
        // turn.
        fireAt(2, 0);
        assertEquals(6, board.pieces[2][0].kind);
        assertEquals(4, board.pieces[3][0].kind);
        assertTrue(alice.selectable);
        waitUntil("the clock of the player to move runs", () -> alice.stepTime < 60);
        tap(4, 1);
        awaitMove(bob, 4, 1, 4, 1);
        assertEquals(60, alice.stepTime);
        Piece chariot = board.pieces[3][0];
        // Bob's kind 6 then takes alice's kind 4 the other way, and his own step clock resets to
        // 60.
        bob.move(2, 0, 3, 0);
        waitUntil("bob's take", () -> board.pieces[3][0].kind == 6 && alice.selectable);
        assertSame(chariot, board.capturedPiecesLeft.lastElement());
        assertEquals(60, canvas.players[1].stepTime);
    }

    @Test
    public void d_repeatingMovesWarnsTwiceAndYesMakesTheMove() throws Exception {
        // Alice shuffles her chariot between 4,1 and 4,0 while bob shuffles between 2,0 and 3,0.
        // The third repeat brings the first warning, and the one after it brings the second.
        fireAt(4, 1);
        fireAt(4, 0);
        awaitMove(bob, 4, 1, 4, 0);
        bob.move(3, 0, 2, 0);
        waitUntil("bob's move", () -> alice.selectable);
        fireAt(4, 0);
        fireAt(4, 1);
        awaitMove(bob, 4, 0, 4, 1);
        bob.move(2, 0, 3, 0);
        waitUntil("bob's move back", () -> alice.selectable);
        fireAt(4, 1);
        fireAt(4, 0);
        awaitDialog("如果您走这步棋,而对方也重复不变招,将被判和!!!您是否要这样???");
        // The warning appears before the move is made, so the piece is still at 4,1.
        assertEquals(4, board.pieces[4][1].kind);
        keys(Widget.KEY_LEFT, -5);
        awaitMove(bob, 4, 1, 4, 0);
        bob.move(3, 0, 2, 0);
        waitUntil("bob repeats", () -> alice.selectable);
        fireAt(4, 0);
        fireAt(4, 1);
        awaitDialog("如果您走这步棋,将被判和!!!您是否要这样???");
        keys(Widget.KEY_LEFT, -5);
        awaitMove(bob, 4, 0, 4, 1);
        // After the second warning is accepted, bob's packet carries 1 at offset 8 and the draw is
        // confirmed, so the result goes out and the next game starts.
        assertEquals(1, bob.await(-2147442684).getInt(8));
        awaitDialog("对方同意和棋！确认后游戏进入下一局。");
        keys(-5);
        waitUntil("the result of the draw", () -> logged("in alice 40972"));
        startGame(bob);
        assertEquals("colours swap", 1, alice.color);
    }

    /** Bob, red now, has all his pieces but one soldier next to alice's chariot taken off before she takes it. */
    @Test
    public void e_takingTheLastPieceWinsAndTheNextGameIsLaidOut() throws Exception {
        peerReveals(bob, 3, 1);
        tap(4, 1);
        awaitMove(bob, 4, 1, 4, 1);
        peerReveals(bob, 2, 0);
        keys(-7); // closes the options list that the draw opened
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 4; row++) {
                // Every red piece (colour 0), which is bob's now, is cleared except the soldier at
                // 3,1. Alice's kind 4 at 4,1 can take that soldier.
                if (board.pieces[col][row] != null && board.pieces[col][row].color == 0 && (col != 3 || row != 1)) {
                    board.pieces[col][row] = null;
                }
            }
        }
        fireAt(4, 1);
        fireAt(3, 1);
        awaitMove(bob, 4, 1, 3, 1);
        // A win sends 2 at offset 8, while losing in f and g sends 1.
        assertEquals(2, bob.await(40965).getInt(8));
        awaitAlert("红方［bob］输了！\n红方［bob］： 0\n黑方［alice］： 1");
        startGame(bob);
        // The colours swap back: alice is red, has the turn, and the new board starts face down.
        assertEquals("colours swap", 0, alice.color);
        assertTrue(alice.selectable);
        assertTrue(board.pieces[0][0].faceDown);
    }

    @Test
    public void f_resigningAfterAMoveLoses() throws Exception {
        revealBoth(bob, 7, 3, 0, 0);
        // The options list is already open from the game before, so one press down and a fire
        // choose resign.
        assertTrue("the options list opens after a game", (Boolean) field(canvas, "optionsOpen"));
        keys(Widget.KEY_DOWN, -5);
        awaitDialog("您真的认输了？");
        keys(Widget.KEY_LEFT, -5);
        assertEquals(1, bob.await(40965).getInt(8));
        awaitAlert("您输了！");
        startGame(bob);
        assertEquals(1, alice.color);
    }

    @Test
    public void g_runningOutOfTimeLoses() throws Exception {
        peerReveals(bob, 0, 0);
        // Ticking at a time 61 s ahead runs past the 60-second step allowance, so alice loses on
        // time.
        canvas.tick(System.currentTimeMillis() + 61000);
        assertEquals(1, bob.await(40965).getInt(8));
        awaitAlert("由于超时，您输了！");
    }
}
