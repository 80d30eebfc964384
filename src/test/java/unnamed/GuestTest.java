package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Table.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** No name logs in as a guest, who may read the chat but not talk. */
public class GuestTest {
    @Test
    public void aGuestIsToldWhyItCannotTalk() throws Exception {
        boot("");
        assertTrue(client.userName, client.userName.startsWith("guest"));
        seatPeer("bob");
        waitUntil("the chat room", () -> client.inChatRoom);
        keys(51);
        waitUntil("the chat room", () -> current() == canvas.chatPanel);
        press("说话");
        waitUntil("the input box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("你好");
        press("发送");
        awaitAlert("您是用来宾身份登录的，只能看别人说话，如果您要说话必须注册一个用户名。");
    }
}
