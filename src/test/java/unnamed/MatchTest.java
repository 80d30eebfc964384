/*
 * Runs one server-arranged team match. Alice's client plays TeamA and a peer sits as TeamB, and
 * the test checks the team names, that the board waits for the status, that one move goes through,
 * and that leaving mid-match is refused while the connection stays open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import org.junit.Test;

/** A match of two teams that the server arranged. */
public class MatchTest {
    @Test
    public void theBoardAppearsAfterTheStatusAndTheTeamsPlayButMayNotQuit() throws Exception {
        startServer("match", "group");
        bootClient("alice");
        Peer bob = new Peer("bob");
        bob.tableName = "TeamB";
        bob.await(GameClient.ROOM);
        waitUntil("the game screen", () -> client.canvas != null && current() == client.canvas);
        canvas = client.canvas;
        assertEquals("TeamA", canvas.players[0].name);
        assertEquals("TeamB", canvas.players[1].name);
        // The board stays in connecting mode until the peer's ENTERED packet arrives.
        assertTrue("the board waits for the status", canvas.connecting);
        bob.send(GameClient.packet(GameClient.ENTERED, 8));
        waitUntil("the status update", () -> !canvas.connecting);
        waitUntil("the first tick", () -> (Byte) field(canvas, "pressTimer") == -1);
        startGame(bob);
        tap(4, 0);
        awaitMove(bob, 4, 0, 4, 0);
        keys(-6, Widget.KEY_LEFT, -5);
        awaitDialog("你真的要离开吗？");
        keys(Widget.KEY_LEFT, -5);
        awaitAlert("您还没有玩够比赛的盘数，现在不能退出。");
        // The refused exit leaves the connection open, so a keep-alive packet can still be sent.
        assertTrue(client.connection.send(GameClient.packet(GameClient.KEEP_ALIVE, 8), -1));
    }
}
