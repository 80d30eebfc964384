/*
 * Sends swap, draw and restart requests both ways between alice and bob, then visits the users and
 * info views and ends with alice leaving mid-game. The tests run in name order and share bob and
 * alice, so each depends on the colour, board and dialog state the one before left. Bob's answers
 * carry 1 to accept and 2 to refuse as their first int.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Draw, swap and restart requests both ways, the user views, and leaving, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RequestsTest {
    /**
     * Shared by every ordered test and set once in seat().
     */
    static Peer bob;
    static Player alice;

    @BeforeClass
    public static void seat() throws Exception {
        bob = aliceAndBob();
        alice = canvas.players[0];
    }

    /** Opens the options list and fires the item. */
    static void option(int index) {
        // The list is opened only when it is closed, because the same key closes an open list.
        // Then index presses down reach the item: option(3) goes down three times to the fourth
        // item.
        if (!(Boolean) field(canvas, "optionsOpen")) {
            keys(-7);
        }
        for (int i = 0; i < index; i++) {
            keys(Widget.KEY_DOWN);
        }
        keys(-5);
    }

    /** Answers the open dialog: yes or no. */
    static void answer(boolean yes) {
        // dialogYes holds the current choice, and one left press switches it when it is not the
        // wanted one.
        if ((Boolean) field(canvas, "dialogYes") != yes) {
            keys(Widget.KEY_LEFT);
        }
        keys(-5);
    }

    @Test
    public void a_aRefusedSwapIsToldAndAnAcceptedOneSwapsAndFlips() throws Exception {
        option(3);
        awaitDialog("您要交换颜色吗？");
        answer(true);
        assertEquals(1, bob.await(40960).getInt(8));
        bob.send(-2147442688, 2, 2);
        awaitDialog("对方不同意交换颜色！");
        answer(true);
        // A refused swap leaves alice's colour at 0. An accepted one switches the piece images, so
        // 4,0 now shows pieceImages[1][0], and her colour becomes 1.
        assertEquals(0, alice.color);
        option(3);
        answer(true);
        bob.await(40960);
        bob.send(-2147442688, 1, 2);
        awaitDialog("对方同意交换颜色！");
        waitUntil("the board flipped", () -> canvas.board.pieces[4][0].image == canvas.pieceImages[1][0]);
        answer(true);
        assertEquals(1, alice.color);
    }

    @Test
    public void b_theRequestsAllowedNowhereShowTheirTips() throws Exception {
        // After the swap, a swap request is refused with the general tip, and item 1 gets the
        // game-not-started tip.
        option(3);
        awaitAlert("当前该项不能使用！");
        option(1);
        awaitAlert("游戏没有开始，当前该项不能使用！");
    }

    @Test
    public void c_aSwapAskedByTheOtherSideIsAnsweredOverAnOpenDialogAndKeepsThePieces() throws Exception {
        keys(-6, Widget.KEY_LEFT, -5);
        awaitDialog("你真的要离开吗？");
        bob.send(40960, 1);
        // Bob's request replaces the text of the open leave dialog. Accepting it swaps alice from
        // 1 back to 0 but keeps the piece kinds, and answer(false) then closes the leave dialog.
        waitUntil("the prompt over it", () -> "对方请求交换颜色！您同意吗？".equals(field(canvas, "confirmText")));
        keys(Widget.KEY_LEFT, -5);
        Packet reply = bob.await(-2147442688);
        assertEquals(1, reply.getInt(8));
        assertEquals(0, alice.color);
        assertEquals(4, canvas.board.pieces[4][0].kind);
        answer(false);
        keys(Widget.KEY_UP);
    }

    @Test
    public void d_aRefusedDrawIsToldAndPlayGoesOn() throws Exception {
        revealBoth(bob, 4, 0, 3, 0);
        option(3);
        // Once moves have been made, a swap is refused with its own tip, while a draw can still be
        // asked.
        awaitAlert("现在已经下过棋，不能交换颜色！");
        option(2);
        awaitDialog("您要和棋吗？");
        answer(true);
        assertEquals(1, bob.await(40964).getInt(8));
        bob.send(-2147442684, 2, 1);
        awaitDialog("对方不同意和棋！");
        answer(true);
        assertTrue(alice.selectable);
        // Bob's refusal leaves play going on with both reveals still on the board.
        assertEquals(2, canvas.board.moves.size());
    }

    @Test
    public void e_aRefusedRestartIsToldAndLeavesTheGameAsItWas() throws Exception {
        bob.send(40966, 2);
        awaitDialog("对方请求开始新棋局！您同意吗？");
        answer(false);
        // Refusing bob's restart sends back alice's name at offset 16.
        assertEquals("alice", bob.await(-2147442682).getString(16));
        keys(48);
        awaitDialog("您要重新开始一盘棋？");
        answer(true);
        assertEquals(1, bob.await(40966).getInt(8));
        // Bob's refusal is built by hand with 2 at offsets 8 and 12 and his name from 16, and the
        // board keeps its two moves. A second key 48 then gets the not-allowed tip.
        Packet refusal = GameClient.packet(-2147442682, 192);
        refusal.putInt(8, 2);
        refusal.putInt(12, 2);
        refusal.putBytes(16, "bob".getBytes(), 3);
        bob.send(refusal);
        awaitAlert("对方不同意重新开始本盘游戏！");
        assertEquals(2, canvas.board.moves.size());
        keys(48);
        awaitAlert("当前该项不能使用！");
    }

    @Test
    public void f_anAcceptedRestartResetsTheBoardToTheRoundsLayout() throws Exception {
        bob.send(40966, 2);
        awaitDialog("对方请求开始新棋局！您同意吗？");
        answer(true);
        Packet reply = bob.await(-2147442682);
        assertEquals(1, reply.getInt(8));
        // The accepted reply carries 1 at offset 8 and the round's times from offset 36. The board
        // returns to its face-down starting layout with no moves.
        assertArrayEquals("0:01:00 a step, 0:20:00 in all", new int[] { 0, 1, 0, 0, 20, 0 }, ints(reply, 36, 6));
        awaitAlert("双方重新开始本盘游戏！");
        assertEquals(0, canvas.board.moves.size());
        assertTrue(canvas.board.pieces[4][0].faceDown);
        assertEquals(4, canvas.board.pieces[4][0].kind);
    }

    @Test
    public void g_anAcceptedDrawSendsTheResultSwapsAndStartsTheNextGame() throws Exception {
        revealBoth(bob, 4, 0, 3, 0);
        option(2);
        answer(true);
        bob.await(40964);
        bob.send(-2147442684, 1, 1);
        awaitDialog("对方同意和棋！确认后游戏进入下一局。");
        // The result is sent before alice confirms, and the next game swaps her colour to 1.
        waitUntil("the result at the stand-in", () -> logged("in alice 40972"));
        answer(true);
        startGame(bob);
        assertEquals(1, alice.color);
    }

    @Test
    public void h_anAcceptedRestartKeepsTheColours() throws Exception {
        peerReveals(bob, 3, 0);
        tap(4, 0);
        awaitMove(bob, 4, 0, 4, 0);
        bob.send(40966, 2);
        awaitDialog("对方请求开始新棋局！您同意吗？");
        answer(true);
        // Here the reply carries 2 at offset 12, and an accepted restart leaves the colours as
        // they were.
        assertEquals(2, bob.await(-2147442682).getInt(12));
        awaitAlert("双方重新开始本盘游戏！");
        assertEquals(1, alice.color);
    }

    @Test
    public void i_aDrawAskedByTheOtherSideEndsTheGame() throws Exception {
        peerReveals(bob, 3, 0);
        revealBoth(bob, 4, 0, 3, 1);
        bob.send(40964, 1);
        awaitDialog("对方请求和棋！您同意吗？ 同意后游戏进入下一局。");
        answer(true);
        // Accepting bob's draw ends the game, so the next one swaps alice back to 0.
        assertEquals(1, bob.await(-2147442684).getInt(8));
        startGame(bob);
        assertEquals(0, alice.color);
    }

    static String info() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    @Test
    public void j_theUsersViewAndTheInfoKeptByTheStandIn() throws Exception {
        // This key sequence opens the users list through the toolbar, where bob is the second
        // entry. Option 6 then shows the opponent's info form, which counts 2 games.
        keys(-6, Widget.KEY_RIGHT, Widget.KEY_RIGHT, Widget.KEY_RIGHT, -5);
        waitUntil("the users", () -> current() instanceof List);
        assertEquals("bob", ((List) current()).getString(1));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        keys(Widget.KEY_UP);
        option(6);
        waitUntil("the opponent's info", () -> current() instanceof Form);
        assertTrue(info(), info().contains("局数：2\n"));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        keys(-7);
    }

    @Test
    public void k_leavingAsksThenQuitsAndTheOtherSideIsTold() throws Exception {
        revealBoth(bob, 4, 0, 3, 0);
        keys(-6, Widget.KEY_LEFT, -5);
        // Leaving during a game asks whether to escape with a penalty. After refusing, bob's 514
        // gets an answer from alice, and the next key brings the same dialog back.
        awaitDialog("你愿意逃跑并被扣分吗？如果你愿意请现在退出！");
        answer(false);
        bob.send(514);
        waitUntil("the quit notice answered", () -> logged("in alice -2147442680"));
        keys(-5);
        awaitDialog("你愿意逃跑并被扣分吗？如果你愿意请现在退出！");
        Thread leaving = new Thread(() -> answer(true)); // its repaint waits on a screen no longer shown
        leaving.setDaemon(true);
        leaving.start();
        // Accepting the escape sends 515, and then the client closes.
        waitUntil("the escape at the stand-in", () -> logged("in alice 515"));
        waitUntil("the client gone", () -> logged("closed alice"));
    }
}
