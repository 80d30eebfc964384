package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * 提示框: passing tips, alerts kept until dismissed, and info screens with one command.
 */
public final class MessageBox implements CommandListener {

    /** The yes, no and OK buttons, 30 x 16 each, side by side. */
    public static Image buttonImage;

    private DialogListener listener;

    private int id;

    /**
     * A tip that passes by itself.
     */
    public final void showTip(String title, String text) {
        Display display = GameUtil.context.owner;
        Displayable under = display.getCurrent();
        display.setCurrent(new Alert(title, text, null, AlertType.INFO),
                (under instanceof Alert) ? GameUtil.context.canvas : under);
    }

    /**
     * An alert kept until it is dismissed.
     */
    public final void showMessage(String title, String text, DialogListener listener) {
        GameUtil.showAlert(title, text, listener, 0);
    }

    /**
     * A screen with the text and one command labelled label; the command reports
     * onAlert(31, id).
     */
    public final void showInfo(String title, String text, DialogListener listener, int id, String label,
            int commandType) {
        this.listener = listener;
        this.id = id;
        Form form = new Form(title);
        form.append(text);
        form.addCommand(new Command(label, commandType, 1));
        form.setCommandListener(this);
        GameUtil.context.owner.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        listener.onAlert(31, id);
    }
}
