package unnamed;

/**
 * Told when an alert or an info screen is closed.
 */
public interface DialogListener {

    void onAlert(int type, int id);
}
