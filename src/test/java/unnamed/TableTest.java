/*
 * Seats the real client as alice against peer bob once for the whole class, then checks the
 * laid-out board and the canvas menus and lists. The order of tests is not fixed, so each one that
 * opens a screen returns to the canvas before it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client seated at the stand-in's table with a second player. */
public class TableTest {
    static Peer bob;

    @BeforeClass
    public static void seat() throws Exception {
        bob = aliceAndBob();
    }

    @Test
    public void theRoomNamesBothPlayersAndTheSecondStartLaysOut32FaceDownPieces() {
        assertEquals("alice", canvas.players[0].name);
        assertEquals("bob", canvas.players[1].name);
        assertEquals(ChessGameConfig.selfPanelPos, canvas.players[0].panelPos);
        assertEquals(ChessGameConfig.opponentPanelPos, canvas.players[1].panelPos);
        int own = 0;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 4; row++) {
                assertTrue(canvas.board.pieces[col][row].faceDown);
                own += (canvas.board.pieces[col][row].color == 0) ? 1 : 0;
            }
        }
        // The client owns half of the 32 cells, all with color 0.
        assertEquals(16, own);
        // Kind 7 is index 6 in sendStart's kind run, so it lies at column 1 row 2 in bob's half,
        // and at index 22, column 5 row 2, in alice's.
        assertEquals(7, canvas.board.pieces[5][2].kind);
        assertEquals(0, canvas.board.pieces[5][2].color);
        assertEquals(7, canvas.board.pieces[1][2].kind);
        assertEquals(1, canvas.board.pieces[1][2].color);
    }

    /**
     * Casts without checking, so callers first test that the current screen is a Form.
     */
    static String shownText() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    @Test
    public void theToolbarMenuOpensHelpAndSettingsAndCloses() throws Exception {
        keys(-6);
        assertTrue((Boolean) field(canvas, "menuVisible"));
        // In the opened menu, four rights then fire reach help; two lefts back from there reach
        // settings.
        keys(Widget.KEY_RIGHT, Widget.KEY_RIGHT, Widget.KEY_RIGHT, Widget.KEY_RIGHT, -5);
        waitUntil("the help", () -> current() instanceof Form && "帮助".equals(current().getTitle()));
        assertTrue(shownText().startsWith("游戏规则"));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        keys(Widget.KEY_LEFT, Widget.KEY_LEFT, -5);
        waitUntil("the settings", () -> current() instanceof Form && "设置".equals(current().getTitle()));
        press("取消");
        waitUntil("the canvas", () -> current() == canvas);
        keys(Widget.KEY_LEFT, Widget.KEY_LEFT, -5);
        assertEquals(false, field(canvas, "menuVisible"));
        // Key code 57 opens help directly, with no menu open.
        keys(57);
        waitUntil("the help on 9", () -> current() instanceof Form && "帮助".equals(current().getTitle()));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
    }

    @Test
    public void theOptionsListWrapsAndShowsBothUsersInfo() throws Exception {
        keys(-7, Widget.KEY_UP);
        // Up from the first entry wraps to the last, index 7, and down wraps back to 0.
        assertEquals(7, field(canvas, "cursorIndex"));
        keys(Widget.KEY_DOWN);
        assertEquals(0, field(canvas, "cursorIndex"));
        // Two ups from 0 land on index 6, bob's info; his points read 1000, the server's starting
        // value.
        keys(Widget.KEY_UP, Widget.KEY_UP, -5);
        waitUntil("the opponent's info", () -> current() instanceof Form && shownText().startsWith("对方：bob"));
        assertTrue(shownText().contains("积分：1000"));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        // One down from 6 reaches 7, the client's own info.
        keys(Widget.KEY_DOWN, -5);
        waitUntil("own info", () -> current() instanceof Form && shownText().startsWith("自己：alice"));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        keys(-7);
    }
}
