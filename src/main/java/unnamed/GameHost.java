/*
 * Callback for a closed Dialog, implemented by the session and the game screen.
 */
package unnamed;

/**
 * Receives the button a Dialog was closed with, and the id it was shown with.
 */
public interface GameHost {
    void handleMessage(int button, int dialogId);
}
