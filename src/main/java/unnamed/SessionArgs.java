package unnamed;

/**
 * What the room tells the game screen when a session starts.
 */
public final class SessionArgs {

    /** Own seat, plus 2 for a match the server arranged. */
    public int mode;

    /** 1 when resuming a broken game. */
    public int startForBreak;
}
