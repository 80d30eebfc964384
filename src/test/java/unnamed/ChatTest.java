/*
 * Drives the table's chat room through the client's screens while the peer bob sends and receives
 * chat packets. The tests run in name order and share one seating, so each starts on the screen
 * and chat state the one before it left. The steps cover sending and showing lines, the unread
 * mark, the phrase list, history and help, the trimming of old lines, and switching chat and sound
 * on and off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The table's chat room, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Shared by every test in the class and seated once in seat().
     */
    static Peer bob;

    @BeforeClass
    public static void seat() throws Exception {
        bob = aliceAndBob();
        bob.send(GameClient.CHAT_JOIN, 1);
        bob.await(GameClient.CHAT_JOIN_ANSWER);
        // The tests that follow start from alice already in the chat room, which she enters once
        // bob has joined and been answered.
        waitUntil("alice in the chat room", () -> client.inChatRoom);
    }

    static String lastLine() {
        // New lines are appended to the chat form as StringItems, so the newest line is the form's
        // last item.
        Form form = canvas.chatPanel;
        return ((StringItem) form.get(form.size() - 1)).getText();
    }

    /**
     * Opens the input box, fills it and sends it, then returns without waiting, so each caller
     * checks the outcome it expects.
     */
    static void say(String text) throws Exception {
        press("说话");
        waitUntil("the input box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
        press("发送");
    }

    static void bobSays(String text) throws Exception {
        // The text bytes start at offset 8, so the packet size is 8 plus their length: "大家好" is 9
        // UTF-8 bytes, which makes a 17-byte packet.
        byte[] bytes = text.getBytes("UTF-8");
        Packet line = GameClient.packet(GameClient.CHAT_LINE, 8 + bytes.length);
        line.putBytes(8, bytes, bytes.length);
        bob.send(line);
    }

    @Test
    public void a_aLineSentIsShownOnBothAndAnUnreadLineIsMarked() throws Exception {
        keys(51);
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
        say("你好");
        Packet heard = bob.await(GameClient.CHAT_LINE_IN);
        // The relayed line carries the sender's name in a 20-byte field at offset 8 and the text
        // from offset 28.
        assertEquals("alice", GameUtil.readString(heard.data, 8, 20));
        assertEquals("你好", heard.getString(28));
        waitUntil("own line shown", () -> current() == canvas.chatPanel && lastLine().equals("alice：你好"));
        bobSays("大家好");
        waitUntil("bob's line", () -> lastLine().equals("bob：大家好"));
        // No line is marked unread while the chat panel is showing. Once the canvas is back, bob's
        // next line sets the mark, and opening the panel through the toolbar clears it.
        assertFalse((Boolean) field(canvas, "unreadChat"));
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        bobSays("快点");
        waitUntil("the unread mark", () -> (Boolean) field(canvas, "unreadChat"));
        keys(-6, Widget.KEY_RIGHT, -5);
        waitUntil("the chat room from the toolbar", () -> current() == canvas.chatPanel);
        assertFalse((Boolean) field(canvas, "unreadChat"));
    }

    @Test
    public void b_phrasesHistoryHelpAndTheEmptyLine() throws Exception {
        press("常用语");
        waitUntil("the phrases", () -> current() instanceof List);
        // Six phrases are offered, and index 2 puts "你玩得真好！" into the input box.
        assertEquals(6, ((List) current()).size());
        ((List) current()).setSelectedIndex(2, true);
        press("选择");
        waitUntil("the phrase in the input box", () -> current() instanceof TextBox && "你玩得真好！".equals(((TextBox) current()).getString()));
        press("发送");
        bob.await(GameClient.CHAT_LINE_IN);
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
        say("你好");
        bob.await(GameClient.CHAT_LINE_IN);
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
        press("说过的话");
        waitUntil("the history", () -> current() instanceof List);
        List history = (List) current();
        // History lists the lines in the order they were sent, oldest first.
        assertEquals(2, history.size());
        assertEquals("你玩得真好！", history.getString(0));
        assertEquals("你好", history.getString(1));
        press("返回");
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
        say("");
        // An empty line is not sent and the input box stays current, so this is checked at once
        // without waiting.
        assertTrue("an empty line stays in the input box", current() instanceof TextBox);
        press("返回");
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
        press("帮助");
        awaitAlert("在聊天室可与同一游戏桌上的用户互相交流。");
        press("确定");
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
    }

    @Test
    public void c_theFormKeepsItsLastLines() throws Exception {
        for (int i = 1; i <= 9; i++) {
            bobSays("第" + i + "句");
        }
        waitUntil("the last line", () -> lastLine().equals("bob：第9句"));
        Form form = canvas.chatPanel;
        assertTrue(form.size() <= 7);
        assertEquals("the placeholder", "", ((StringItem) form.get(0)).getText());
        for (int item = form.size() - 1, line = 9; item > 0; item--, line--) {
            assertEquals("bob：第" + line + "句", ((StringItem) form.get(item)).getText());
        }
        press("返回");
        waitUntil("the canvas", () -> current() == canvas);
        keys(-6);
    }

    @Test
    public void d_hashAndTheSettingsSwitchChatAndSound() throws Exception {
        // Key 35 takes alice out of the chat room. While she is out, key 51 shows the blocked-chat
        // alert instead of the panel, and a second 35 rejoins.
        keys(35);
        waitUntil("out of the chat room", () -> !client.inChatRoom);
        keys(51);
        awaitAlert("聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
        keys(35);
        waitUntil("back in the chat room", () -> client.inChatRoom);
        keys(-6, Widget.KEY_RIGHT, Widget.KEY_RIGHT, -5);
        waitUntil("the settings", () -> current() instanceof Form && "设置".equals(current().getTitle()));
        // After these two selections and 确定, the client has left the chat room and sound is still
        // on. Key 42 then turns the sound off.
        ChoiceGroup choices = (ChoiceGroup) ((Form) current()).get(0);
        choices.setSelectedIndex(1, true);
        choices.setSelectedIndex(0, true);
        press("确定");
        waitUntil("out of the chat room", () -> !client.inChatRoom);
        assertTrue(SoundConfig.enabled);
        keys(42);
        assertFalse(SoundConfig.enabled);
    }
}
