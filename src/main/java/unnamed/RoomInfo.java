/*
 * A plain holder of the reply's fields with no behaviour of its own; because players starts at
 * index 1, seats 1 to 4 index it directly.
 */
package unnamed;

/**
 * The server's answer to a join or watch request.
 */
public final class RoomInfo {
    // This player's table seat, 1 to 4; a watcher sees the table from this seat. 0 means refused.
    public int seat;
    public boolean watching;
    // The deals the table's match requires before a player may leave; 0 means none.
    public int deals;
    public String message;
    // Indexed by table seat 1 to 4; index 0 is unused.
    public Player[] players;
}
