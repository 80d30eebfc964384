package unnamed;

/**
 * A user of the table as the room lists it. For a team, next starts the chain of its members.
 */
public final class UserNode {

    public UserNode next;

    public String name;

    public String nickname;

    public int state;

    public int seat;

    public int clientType;

    public int level;

    public int points;

    public int games;

    public int wins;

    /** In 1/10000. */
    public int disconnectRate;

    /** The name the player goes by at the table: its own, or its team's. */
    public String playerName;

    public final int gameCount() {
        return games;
    }

    /** In %. */
    public final int winRate() {
        return (games == 0) ? 0 : wins * 100 / games;
    }
}
