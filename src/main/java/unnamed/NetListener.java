package unnamed;

/**
 * What the network and the platform call on the game screen.
 */
public interface NetListener {

    boolean handlePacket(int code, Packet args);

    void onDisconnect();

    void onNetworkTimeout(int type, long lastHeard);

    void onExit(int code, String text);

    void tick(long now);
}
