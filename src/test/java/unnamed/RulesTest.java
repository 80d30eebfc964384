/*
 * Unit checks of the move rules on a bare 8 by 4 grid of pieces, with no client or server: which
 * cells a piece of each kind may move to or take, when two moves match, and how a repeated move is
 * scored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game rests on: Piece.canMoveTo, Move.matches and Board.evaluateMove. */
public class RulesTest {
    private final Piece[][] cells = new Piece[8][4];

    /**
     * Every piece here is built with the same constructor arguments, so cases differ only by kind;
     * a later put on the same cell replaces the piece canMoveTo sees there.
     */
    private Piece put(int kind, int col, int row) {
        Piece p = new Piece(0, 0);
        p.kind = kind;
        p.setPosition(col, row);
        cells[col][row] = p;
        return p;
    }

    @Test
    public void adjacentMovesAndTakesFollowTheRanks() {
        Piece chariot = put(4, 2, 1);
        assertTrue(chariot.canMoveTo(cells, 3, 1));
        assertFalse("only orthogonal neighbours", chariot.canMoveTo(cells, 3, 2));
        put(4, 1, 1);
        assertTrue("a rank takes its equal", chariot.canMoveTo(cells, 1, 1));
        // Kinds act as ranks: kind 4 takes 4 and 2 but not the higher 5.
        put(5, 2, 0);
        assertFalse("nor a higher rank", chariot.canMoveTo(cells, 2, 0));
        put(2, 2, 2);
        assertTrue("and lower ones", chariot.canMoveTo(cells, 2, 2));
    }

    @Test
    public void theGeneralAndTheSoldierTakeEachOtherOneWay() {
        // Kind 7 outranks kind 2 yet cannot take it, while 2 takes 7; 7 still takes the lower 6.
        Piece general = put(7, 2, 1);
        Piece soldier = put(2, 3, 1);
        assertFalse(general.canMoveTo(cells, 3, 1));
        assertTrue(soldier.canMoveTo(cells, 2, 1));
        put(6, 1, 1);
        assertTrue(general.canMoveTo(cells, 1, 1));
        put(6, 3, 2);
        assertFalse("a soldier takes only a general or a soldier", soldier.canMoveTo(cells, 3, 2));
        put(2, 3, 0);
        assertTrue(soldier.canMoveTo(cells, 3, 0));
    }

    @Test
    public void theCannonTakesOnlyByJumpingExactlyOnePieceAndNeverAHorse() {
        Piece cannon = put(1, 0, 0);
        put(2, 1, 0);
        assertFalse("no adjacent take", cannon.canMoveTo(cells, 1, 0));
        put(2, 2, 0);
        put(7, 3, 0);
        assertFalse("two pieces between", cannon.canMoveTo(cells, 3, 0));
        // Clearing 2,0 leaves exactly one piece, at 1,0, between 0,0 and 3,0.
        cells[2][0] = null;
        assertTrue("one piece between", cannon.canMoveTo(cells, 3, 0));
        assertFalse("a jump lands only on a piece", cannon.canMoveTo(cells, 5, 0));
        put(3, 0, 2);
        // The kind 2 at 0,1 is one piece between 0,0 and the kind 3 at 0,2, so only the target's
        // kind refuses this take.
        put(2, 0, 1);
        assertFalse("not a horse", cannon.canMoveTo(cells, 0, 2));
        put(5, 2, 2);
        assertFalse("not along a diagonal", cannon.canMoveTo(cells, 2, 2));
    }

    @Test
    public void movesMatchOnlyWhenSetAndEqual() {
        Piece a = new Piece(0, 0);
        Move m = new Move(a, 1, 2, 1, 3);
        assertTrue(m.matches(new Move(a, 1, 2, 1, 3)));
        assertFalse(m.matches(new Move(new Piece(0, 0), 1, 2, 1, 3)));
        assertFalse(m.matches(new Move(a, 1, 2, 2, 2)));
        // A -1 coordinate never matches, even against an identical move.
        assertFalse(new Move(a, 1, 2, -1, 3).matches(new Move(a, 1, 2, -1, 3)));
    }

    @Test
    public void repeatingMovesIsADrawThenALoss() {
        Board board = new Board(null, 0, 0, null);
        Piece mine = new Piece(0, 0);
        Piece theirs = new Piece(0, 0);
        board.addMove(mine, 0, 0, 0, 1);
        board.addMove(theirs, 5, 0, 5, 1);
        board.addMove(mine, 0, 1, 0, 0);
        board.addMove(theirs, 5, 1, 5, 0);
        // Five moves in, mine has gone 0,0 to 0,1, back, and out again; theirs 5,0 to 5,1 and
        // back.
        board.addMove(mine, 0, 0, 0, 1);
        // A new move for theirs scores 0, repeating 5,0 to 5,1 scores 1, and scoring leaves the
        // move list at five.
        assertEquals(0, board.evaluateMove(new Move(theirs, 5, 0, 4, 0)));
        assertEquals(1, board.evaluateMove(new Move(theirs, 5, 0, 5, 1)));
        assertEquals(5, board.moves.size());
        // Once theirs has repeated, mine going back to 0,0 a second time scores 2.
        board.addMove(theirs, 5, 0, 5, 1);
        assertEquals(2, board.evaluateMove(new Move(mine, 0, 1, 0, 0)));
    }
}
