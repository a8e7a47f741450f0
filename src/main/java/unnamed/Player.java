/*
 * Plain mutable holder of one seat's display data; other code fills and reads its public fields
 * directly, with no methods or checks.
 */
package unnamed;

/**
 * One seat's player as the table screen shows it.
 */
public final class Player {
    public String name;
    public int avatar;
    // 0 not ready, 1 playing, 2 ready, 3 exposing, 4 done exposing, 5 played by the system after
    // 托管退出, 16 auto-play, 17 asked to leave.
    public int state;
    public int stage;
    // Turns that ran out and were played by the clock.
    public int passes;
    public int spectatorAllowed;
    // The exposed cards, shown in the header strip.
    public int exposedCount;
    /**
     * The array is fixed at four slots; nothing here resizes it or ties it to exposedCount.
     */
    public int[] exposedCards = new int[4];
    // The scoring cards taken, shown beside the name.
    public int pileCount;
    public int[] pileCards = new int[16];
}
