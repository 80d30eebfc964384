package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * Shared state and helpers of the client.
 */
public final class GameUtil {

    /** The running client; its owner is the Display. */
    public static GameClient context;

    public static Options options = new Options();

    /** Top left of the button that dismisses a pressed state. */
    public static int[] buttonPos = new int[2];

    /** Logged in without a user name. */
    public static boolean isGuest;

    /**
     * Plays a short tone while sounds are on. A device without sound is no error.
     */
    public static final void playSound(int sound) {
        if (!SoundConfig.enabled) {
            return;
        }
        try {
            Manager.playTone(72 + sound, 60, 60);
        } catch (Throwable e) {
        }
    }

    /**
     * The device's key codes already are those the canvas tests.
     */
    public static final int mapKey(int keyCode) {
        return keyCode;
    }

    /**
     * Draws the w x h region of image at srcX, srcY to x, y.
     */
    public static final void drawRegion(int x, int y, int w, int h, Image image, int srcX, int srcY,
            Graphics g, boolean restoreClip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        if (restoreClip) {
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Reads the image pack: a count, then for each image its length and its PNG bytes.
     */
    public static final Image[] loadImagePack(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        Image[] images = new Image[din.readInt()];
        for (int i = 0; i < images.length; i++) {
            byte[] png = new byte[din.readInt()];
            din.readFully(png);
            images[i] = Image.createImage(png, 0, png.length);
        }
        din.close();
        return images;
    }

    /**
     * Cuts image into cols x rows parts of w x h, as parts[col][row].
     */
    public static final Image[][] splitImage(Image image, int w, int h, int cols, int rows) {
        Image[][] parts = new Image[cols][rows];
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                parts[col][row] = Image.createImage(image, col * w, row * h, w, h, Sprite.TRANS_NONE);
            }
        }
        return parts;
    }

    /**
     * Shows an alert until it is dismissed, then returns to the screen under it and reports the
     * dismissal to listener as onAlert(type, id).
     */
    public static final void showAlert(String title, String text, final DialogListener listener, final int id) {
        final Display display = context.owner;
        Displayable under = display.getCurrent();
        if (under == null || under instanceof Alert) {
            under = context.canvas;
        }
        final Displayable back = under;
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (back != null) {
                    display.setCurrent(back);
                }
                if (listener != null) {
                    listener.onAlert(c.getCommandType(), id);
                }
            }
        });
        display.setCurrent(alert, back);
    }

    /**
     * UTF-8 text of at most len bytes from off, ending at the first 0 byte.
     */
    public static final String readString(byte[] data, int off, int len) {
        int end = off;
        while (end < off + len && data[end] != 0) {
            end++;
        }
        try {
            return new String(data, off, end - off, "UTF-8");
        } catch (IOException e) {
            return new String(data, off, end - off);
        }
    }
}
