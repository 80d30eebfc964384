/*
 * Drives the table server's console with the client seated as alice against peer bob, in name
 * order, and checks how the client shows each message; the server writes every console packet to
 * both seated users, and bob's copies are left unread. Also checks keep-alive answers and their
 * timeout.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.Table.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What only the server sends (typed on the stand-in's console, or an exit when the opponent leaves), and its keep-alives. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    static Peer bob;

    @BeforeClass
    public static void seat() throws Exception {
        bob = aliceAndBob();
    }

    @Test
    public void a_aNoticeIsATip() throws Exception {
        // A plain notice puts 0 at offset 28, which the client shows as an alert.
        command("notice 服务器将在十分钟后维护");
        awaitAlert("服务器将在十分钟后维护");
    }

    @Test
    public void b_aCheckIsAnsweredOneOnlyForItsPattern() throws Exception {
        // Check requests get ids 1 and 2 in order; the server logs each client answer with the id
        // it carried.
        command("check 0 0 0 0 1 0");
        command("check 0 0 0 1 1 0");
        waitUntil("the first answer", () -> logged("check 1 answered 1"));
        waitUntil("the second answer", () -> logged("check 2 answered 2"));
    }

    @Test
    public void c_acceptAndRefuseMarkThatPlayersPanel() throws Exception {
        command("accept bob");
        waitUntil("bob accepted", () -> canvas.players[1].accepted);
        assertFalse(canvas.players[0].accepted);
        command("refuse bob");
        waitUntil("bob refused", () -> !canvas.players[1].accepted);
    }

    @Test
    public void d_keepAlivesGoOutEvery30SecondsAndUnansweredOnesTimeOut() throws Exception {
        long now = System.currentTimeMillis();
        // A clock 31 seconds on makes the client send a keep-alive.
        canvas.tick(now + 31000);
        waitUntil("a keep-alive answered", () -> logged("-> alice -2147483131"));
        // Stopping the server process, found by its command line with this port, leaves the next
        // keep-alives unanswered; the finally block resumes it for the tests after.
        new ProcessBuilder("pkill", "-STOP", "-f", "TableServer.java " + port).start().waitFor();
        try {
            for (int i = 2; i <= 4; i++) {
                canvas.tick(now + i * 31000);
                waitUntil("the keep-alive written", () -> Network.pendingCount() == 0);
            }
            awaitAlert("您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。");
        } finally {
            new ProcessBuilder("pkill", "-CONT", "-f", "TableServer.java " + port).start().waitFor();
        }
    }

    @Test
    public void e_aMatchOverAndABlockingNoticeLeaveOnConfirm() throws Exception {
        command("over 比赛已经结束");
        awaitDialog("比赛已经结束");
        // Action 100 is the same one the blocking notice's confirm box is checked for next.
        waitUntil("a box that leaves", () -> (Short) field(canvas, "dialogAction") == 100);
        command("notice! 请离开");
        waitUntil("the notice over it, leaving too",
                () -> "请离开".equals(field(canvas, "confirmText")) && (Short) field(canvas, "confirmAction") == 100);
        // Without text the length field is 4, and the client shows its own fixed text.
        command("over");
        waitUntil("the fixed text", () -> "本局比赛结束，请退出游戏。".equals(field(canvas, "confirmText")));
    }

    @Test
    public void f_theExitAlertThatTheOpponentLeftLeaves() throws Exception {
        // 514 is QUIT: the server frees bob's seat and tells alice the other player left; the
        // client's answer to that brings back the exit text.
        bob.send(514);
        awaitAlert("对方已经离开了。");
        Thread leaving = new Thread(() -> {
            try {
                press("确定");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        leaving.setDaemon(true);
        leaving.start();
        waitUntil("the client gone", () -> logged("closed alice"));
    }
}
