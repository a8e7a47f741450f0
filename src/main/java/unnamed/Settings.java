/*
 * Holds the player's toggles with their starting values: sound, chat and allowing watchers start
 * on, and automatic ready starts off.
 */
package unnamed;

/**
 * The player's settings, edited on the settings page. Sound is static because the key sound reads
 * it; the rest hang off ImageUtil.settings.
 */
public final class Settings {
    public static boolean soundOn = true;
    public boolean chatOn = true;
    // 匹配后自动举手: ready is sent by itself after joining and after each deal.
    public boolean autoReady;
    // 允许旁观: told to the server, which refuses watchers while a seated player forbids them.
    public boolean spectatorAllowed = true;
}
