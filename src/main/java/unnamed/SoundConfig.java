package unnamed;

/**
 * Whether sounds play.
 */
public final class SoundConfig {

    public static boolean enabled = true;
}
