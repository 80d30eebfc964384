package unnamed;

/**
 * The player's settings.
 */
public final class Options {

    public boolean chatEnabled = true;

    /** 匹配后自动举手. */
    public boolean autoRaise;
}
