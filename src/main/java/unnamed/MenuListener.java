package unnamed;

/**
 * Told when a widget fires (1001 open, 1002 close) or gains or loses the focus.
 */
public interface MenuListener {

    void onMenuAction(Object source, int action);

    void onItemAction(Object source, boolean focused);
}
