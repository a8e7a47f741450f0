/*
 * Renders and runs a four-seat card table on a 128x160 MIDP canvas, and draws a paged settings
 * screen on the same canvas when settingsVisible is set. joinRoom seats the player and calls
 * initGame. On the first call only (static assetsLoaded), initGame loads and slices the sprite
 * sheets and builds the layer tree: actionLayer holding bottomLayer, cardBoard and buttonLayer.
 * Every call then resets per-game state in the shared GameState. Key events go through keyPressed
 * and keyReleased to those layers, which call back into onClick, which asks GameState to send
 * ready, play, expose, auto-play or exit requests; dialog and form answers return through
 * handleMessage and commandAction. onClock turns wall-clock milliseconds into whole-second ticks
 * under tickLock, counting down the turn timer and the overlay timers, while paint redraws from
 * GameState's players, seats and scores.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

public final class GameCanvas extends Canvas implements GameHost, ClickListener, CommandListener {
    /**
     * joinRoom stores this canvas's gameState into session.gameState, so the session and the
     * canvas work on the same state object.
     */
    public GameSession session;
    public GLWorld gameWorld;
    public ActionLayer actionLayer;
    public SpriteLayer buttonLayer;
    public SpriteLayer bottomLayer;
    /**
     * Indices 1 to 6 are the menu row, shown and hidden together by showMenu; 0 is the button that
     * opens the menu. The four at 7 to 10 are corner buttons. 9 and 10 share one slot, and
     * showMenu and initGame keep at most one of them visible.
     */
    public Sprite[] buttons;
    /**
     * In onClick, 0 calls sendReady, 1 calls playSelected and 2 calls endShowCards; all three are
     * placed on the same row above the hand.
     */
    public Sprite[] choiceButtons;
    public CardBoard cardBoard;
    /**
     * Set once sendReady succeeds and cleared by initGame. While true, paint draws the pointer and
     * the button layer's up and down keys move into the hand.
     */
    public boolean readySent;
    public ChatSession chatSession;
    public boolean chatShown;
    /**
     * Counts up once per second only while chatBlinking is set; paint draws the chat icon on even
     * counts, so it shows for one second and hides for the next.
     */
    public int blinkTick;
    public boolean chatBlinking;
    /**
     * Indexes timerRects in drawTimer. Seat 1 is the local player's bottom seat, and several key
     * shortcuts act only while turnSeat is 1.
     */
    public int turnSeat;
    private MIDlet midlet;
    private Display display;
    private GameState gameState;
    /**
     * Static, so the sheet loading and layer building in initGame run once per class load rather
     * than once per canvas.
     */
    private static boolean assetsLoaded;
    private Image[] avatarImages;
    /**
     * Avatar rectangles by seat: 0 on the right edge, 1 at the bottom, 2 on the left edge, 3 at
     * the top.
     */
    private Rect[] seatRects;
    private Rect[] nameRects;
    /**
     * Top-left corner where each seat's card in the current trick is drawn by drawTrick.
     */
    private Rect[] cardPositions;
    private Image[][] menuIcons;
    private Image[][] choiceIcons;
    private Image[][] actionIcons;
    private Image[] endExposureImages;
    private Image headerBar;
    private Image[] stateIcons;
    private Image[] cardFaces;
    private Image[] handBacks;
    private Image pointerImage;
    private Image chatIcon;
    /**
     * Card picked by chooseCard while exposure is offered; dialog 7 passes it to exposeCard when
     * the player confirms.
     */
    private int pendingCardIndex;
    private Image[] startButtonImages;
    private Image backgroundImage;
    /**
     * Remaining ticks for the corner label; paint shows it while above 0, and -1 means off.
     */
    public int statusTimer;
    /**
     * While above 0, paint shows the last-round panel in place of the current trick; tick counts
     * it down and any key press sets it to 0.
     */
    public int lastRoundTimer;
    public int scoreTimer;
    private String statusText;
    /**
     * Counts down once per onClock call that completes at least one second; the start hint is
     * drawn while it is above -1.
     */
    public byte hintTimer;
    public byte defaultHintTimer;
    public static Image[] gameImages;
    /**
     * Each entry is a plain y for rows on the first page, or page * 1000 + y for rows that
     * openSettings moves to a later page.
     */
    public int[] settingsLabelX;
    public int[] settingsY;
    public int settingsTop;
    public int buttonHeight;
    public int settingsIndex;
    public int settingsCount;
    public boolean settingsVisible;
    /**
     * Both are 1-based; rows on the first page have settingsY below 1000, so paint and keyPressed
     * map between page 1 and quotient 0.
     */
    private byte settingsPages;
    private byte settingsPage;
    /**
     * The four booleans below are working copies for the settings screen; keyPressed copies them
     * into the shared settings only on confirm.
     */
    public boolean soundEnabled;
    public boolean chatBlocked;
    public boolean autoReady;
    public boolean spectatorAllowed;
    private Form exitForm;
    private Command okCommand;
    private Command cancelCommand;
    private ChoiceGroup exitChoice;
    // Top-left corner of each seat's hand row in the header bar.
    public int[][] handBackPositions;
    private Form settingsForm;
    private ChoiceGroup settingsChoice;
    public boolean showTable;
    public Rect[] timerRects;
    /**
     * Turn countdown in seconds, reset to 60; drawTimer treats exactly 60 as not started and draws
     * nothing.
     */
    private int secondsLeft;
    /**
     * 0 marks the clock as not started, so the first onClock call only records its time.
     * tickRemainder keeps the milliseconds left over after whole seconds.
     */
    private long lastTickMillis;
    private long tickRemainder;
    /**
     * Guards lastTickMillis, tickRemainder and secondsLeft between onClock and resetTimer.
     */
    private Object tickLock;
    private String timerText;
    private int secondsShown;
    private int avatarWidth;
    private int avatarHeight;
    private int choiceWidth;
    private int choiceHeight;
    private int startButtonWidth;
    private int startButtonHeight;
    private int actionWidth;
    private int actionHeight;
    private int sideButtonWidth;
    private int sideButtonHeight;
    public int lineHeight;
    private int tableHeight;
    /**
     * Public and static; loadImages sets them from the card sheet, and the static block starts
     * them at 0.
     */
    public static int cardWidth;
    public static int cardHeight;

    public GameCanvas(MIDlet midlet, GameSession session) {
        this.readySent = false;
        this.statusTimer = -1;
        this.lastRoundTimer = -1;
        this.scoreTimer = -1;
        this.defaultHintTimer = 11;
        this.okCommand = null;
        this.cancelCommand = null;
        this.exitChoice = null;
        this.handBackPositions = new int[4][2];
        this.lastTickMillis = 0L;
        this.tickRemainder = 0L;
        this.lineHeight = 15;
        // Uses avatarHeight and cardHeight as they stand when the constructor runs; loadImages
        // does not recompute tableHeight afterwards.
        this.tableHeight = 134 - this.avatarHeight - cardHeight - 5;
        // The MIDlet passed in must be a GLWorld, or this cast throws ClassCastException before
        // any other field is set.
        this.gameWorld = (GLWorld)midlet;
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        this.session = session;
        this.gameState = new GameState(this);
        this.tickLock = new Object();
        this.timerRects = new Rect[4];
        // Runs before any layout, because seat rectangles and timer boxes in initGame read
        // UiMetrics.font and fontHeight.
        UiMetrics.init(this, true);
    }

    /**
     * Slices the avatar and game sheets into frame arrays and records frame sizes that initGame's
     * layout depends on. Any IOException from resource loading reaches initGame, which catches it
     * and returns false.
     */
    private final void loadImages() throws IOException {
        Image roomImage;
        // A room image already held by the session is reused; otherwise the bundled resource is
        // loaded.
        if (this.session.roomImage != null) {
            roomImage = this.session.roomImage;
        } else {
            roomImage = ImageUtil.loadImage(this.getClass().getResourceAsStream("/roomres.png"), 4);
        }

        gameImages = ImageUtil.loadSheet(this.getClass().getResourceAsStream("/gameres.png"));
        // Frames are a fifth of the sheet width, so a 100-pixel-wide sheet gives 20-pixel avatars;
        // only two frames are sliced, and paint picks between them with avatar % 2.
        this.avatarWidth = roomImage.getWidth() / 5;
        this.avatarHeight = roomImage.getHeight();
        this.avatarImages = ImageUtil.slice(roomImage, this.avatarWidth, this.avatarHeight, 2, 0);
        this.backgroundImage = gameImages[2];
        Image sheet = gameImages[0];
        // Card size is the card sheet split into 14 columns and 4 rows; a 182x80 sheet gives 13x20
        // cards.
        cardHeight = sheet.getHeight() / 4;
        cardWidth = sheet.getWidth() / 14;
        sheet = gameImages[5];
        // Six columns by two rows; initGame gives menu button i the two frames of menuIcons[i -
        // 1].
        this.actionWidth = sheet.getWidth() / 6;
        this.actionHeight = sheet.getHeight() / 2;
        this.menuIcons = ImageUtil.slice2D(sheet, this.actionWidth, this.actionHeight, 8, 2);
        sheet = gameImages[3];
        this.choiceWidth = sheet.getWidth() / 2;
        this.choiceHeight = sheet.getHeight() / 3;
        this.choiceIcons = ImageUtil.slice2D(sheet, this.choiceWidth, this.choiceHeight, 8, 3);
        sheet = gameImages[11];
        this.sideButtonWidth = sheet.getWidth() / 4;
        this.sideButtonHeight = sheet.getHeight() / 3;
        this.actionIcons = ImageUtil.slice2D(sheet, this.sideButtonWidth, this.sideButtonHeight, 4, 3);
        sheet = gameImages[4];
        // The end-exposure button's three frames are stacked vertically in one sheet.
        this.endExposureImages = ImageUtil.slice(sheet, sheet.getWidth(), sheet.getHeight() / 3, 3, 0);
        this.headerBar = gameImages[9];
        sheet = gameImages[10];
        this.stateIcons = ImageUtil.slice(sheet, sheet.getWidth() / 5, sheet.getHeight(), 5, 0);
        this.chatIcon = gameImages[1];
        this.pointerImage = gameImages[12];
        sheet = gameImages[6];
        // Sixteen face frames, matching the 0 to 15 range that cardFaceIndex returns.
        this.cardFaces = ImageUtil.slice(sheet, sheet.getWidth() / 16, sheet.getHeight(), 16, 0);
        sheet = gameImages[7];
        // One hand-back frame per seat, drawn by drawSeatBacks at handBackPositions[seat].
        this.handBacks = ImageUtil.slice(sheet, sheet.getWidth() / 4, sheet.getHeight(), 4, 0);
        sheet = gameImages[8];
        // Records the full sheet width even though each of the two start images is half of it;
        // initGame sizes buttons[0] from these values.
        this.startButtonWidth = sheet.getWidth();
        this.startButtonHeight = sheet.getHeight();
        this.startButtonImages = ImageUtil.slice(sheet, sheet.getWidth() / 2, sheet.getHeight(), 2, 0);
        System.gc();
    }

    /**
     * Has two phases. The first, guarded by assetsLoaded, loads images and builds every sprite,
     * layer and rectangle. The second runs on every call and resets the table for a new game.
     * Returns false only when image loading threw; the build still goes on in that case.
     */
    public final boolean initGame() {
        boolean loaded = true;
        if (!assetsLoaded) {
            try {
                this.loadImages();
            } catch (Exception e) {
                loaded = false;
            }

            Rect bounds = new Rect(0, 0);
            this.actionLayer = new ActionLayer(this);
            // The card board spans the full width and two card rows and holds up to 13 cards;
            // focusIndex starts at 13, one past the last slot.
            bounds.set(0, 0, 128, cardHeight * 2);
            this.cardBoard = new CardBoard(bounds, 13);
            this.cardBoard.focusIndex = 13;
            this.cardBoard.selectable = false;
            this.cardBoard.addListener(this);
            // Assigns the board's slot array itself, so GameState and cardBoard work on the same
            // card objects.
            this.gameState.cards = this.cardBoard.slots;
            int x = 0;

            // Lays the 13 cards left to right, each with face 54, the value drawTrick treats as no
            // card, and hidden until dealt; layoutCards moves them later.
            for(int index = 0; index < this.gameState.cards.length; ++index) {
                bounds.set(x, 0, cardWidth, cardHeight);
                this.gameState.cards[index].setup(54, bounds, true);
                this.gameState.cards[index].visible = false;
                this.gameState.cards[index].addListener(this);
                this.cardBoard.add(this.gameState.cards[index]);
                x += cardWidth;
            }

            this.gameState.seatsA = new Seat[4];
            this.gameState.seatsB = new Seat[4];
            this.gameState.seatsA[0] = new Seat(this);
            this.gameState.seatsA[1] = new Seat(this);
            this.gameState.seatsA[2] = new Seat(this);
            this.gameState.seatsA[3] = new Seat(this);
            this.gameState.seatsB[0] = new Seat(this);
            this.gameState.seatsB[1] = new Seat(this);
            this.gameState.seatsB[2] = new Seat(this);
            this.gameState.seatsB[3] = new Seat(this);
            // The button layer covers the bottom strip, one action icon high, across the full
            // width.
            bounds.set(0, 160 - this.actionHeight, 128, this.actionHeight);
            this.buttonLayer = new SpriteLayer(bounds);
            this.buttonLayer.selectable = false;
            this.buttonLayer.addListener(this);
            this.buttons = new Sprite[11];
            // The start button sits at x 2, aligned to the bottom edge with a 1-pixel offset.
            bounds.set(2, 160 - this.startButtonHeight + 1, this.startButtonWidth, this.startButtonHeight);
            this.buttons[0] = new Sprite(bounds);
            this.buttons[0].setImages(this.startButtonImages[1], this.startButtonImages[0], this.startButtonImages[1], null);
            this.buttons[0].visible = true;
            this.buttons[0].clickable = true;
            this.buttonLayer.add(this.buttons[0]);

            int index;
            // Places menu buttons 1 to 6 side by side from x 0, each actionWidth wide, hidden
            // until showMenu(true).
            for(index = 1; index < 7; ++index) {
                bounds.x = (index - 1) * this.actionWidth;
                bounds.y = 160 - this.actionHeight;
                bounds.width = this.actionWidth;
                bounds.height = this.actionHeight;
                this.buttons[index] = new Sprite(bounds);
                this.buttons[index].setImages(this.menuIcons[index - 1][0], this.menuIcons[index - 1][1], null, null);
                this.buttonLayer.add(this.buttons[index]);
                this.buttons[index].visible = false;
            }

            // Corner buttons start three widths from the right edge. With 20-pixel buttons, 7
            // lands at 68, 8 at 88, 9 at 108 and 10 at 128, off screen, until the move below.
            int y = 160 - this.sideButtonHeight;
            x = 128 - this.sideButtonWidth * 3;

            for(index = 7; index < 11; ++index) {
                bounds.set(x, y, this.sideButtonWidth, this.sideButtonHeight);
                this.buttons[index] = new Sprite(bounds);
                this.buttons[index].setImages(this.actionIcons[index - 7][0], this.actionIcons[index - 7][1], null, this.actionIcons[index - 7][2]);
                bounds.set(x, y, this.sideButtonWidth, this.sideButtonHeight);
                this.buttonLayer.add(this.buttons[index]);
                x += this.sideButtonWidth;
            }

            // Puts button 10 in the same right-most slot as button 9; the two are shown one at a
            // time.
            bounds.set(128 - this.sideButtonWidth, y, this.sideButtonWidth, this.sideButtonHeight);
            this.buttons[10].moveTo(bounds);
            bounds.set(0, 0, 128, 160);
            this.bottomLayer = new SpriteLayer(bounds);
            this.bottomLayer.selectable = false;
            this.bottomLayer.addListener(this);
            this.choiceButtons = new Sprite[3];

            // Choice buttons are created without bounds; moveTo below places them once choiceWidth
            // and choiceHeight are known.
            for(index = 0; index < 2; ++index) {
                this.choiceButtons[index] = new Sprite();
                this.choiceButtons[index].setImages(this.choiceIcons[index][0], this.choiceIcons[index][1], null, this.choiceIcons[index][2]);
                this.choiceButtons[index].visible = false;
                this.bottomLayer.add(this.choiceButtons[index]);
            }

            this.choiceButtons[2] = new Sprite();
            this.choiceButtons[2].setImages(this.endExposureImages[0], this.endExposureImages[1], null, this.endExposureImages[2]);
            this.choiceButtons[2].visible = false;
            this.bottomLayer.add(this.choiceButtons[2]);
            // Places the choice row above the two card rows and the bottom avatar, with a 5-pixel
            // gap. For example, avatar 20, card 20 and choice 15 give y = 160 - 40 - 20 - 15 - 5 =
            // 80.
            y = 160 - cardHeight * 2 - this.avatarHeight - this.choiceHeight - 5;
            bounds.set((128 - this.choiceWidth) / 2, y, this.choiceWidth, this.choiceHeight);
            this.choiceButtons[0].moveTo(bounds);
            // The end-exposure button is twice the choice width and centred on x 64, the same
            // centre as the other two.
            bounds.set(64 - this.choiceWidth, y, 2 * this.choiceWidth, this.choiceHeight);
            this.choiceButtons[2].moveTo(bounds);
            bounds.set((128 - this.choiceWidth) / 2, y, this.choiceWidth, this.choiceHeight);
            this.choiceButtons[1].moveTo(bounds);
            this.seatRects = new Rect[4];
            // Side seats are centred vertically in the table area below the two header lines. The
            // bottom seat touches the bottom edge, and the top seat sits 5 pixels under the
            // header.
            this.seatRects[0] = new Rect(128 - this.avatarWidth, (this.tableHeight - this.lineHeight * 2 - this.avatarHeight - UiMetrics.fontHeight) / 2 + this.lineHeight * 2, this.avatarImages[0].getWidth(), this.avatarImages[0].getHeight());
            this.seatRects[1] = new Rect((128 - this.avatarWidth) / 2, 160 - this.avatarHeight, this.avatarImages[0].getWidth(), this.avatarImages[0].getHeight());
            this.seatRects[2] = new Rect(0, (this.tableHeight - this.lineHeight * 2 - this.avatarHeight - UiMetrics.fontHeight) / 2 + this.lineHeight * 2, this.avatarImages[0].getWidth(), this.avatarImages[0].getHeight());
            this.seatRects[3] = new Rect((128 - this.avatarWidth) / 2, 5 + this.lineHeight * 2, this.avatarImages[0].getWidth(), this.avatarImages[0].getHeight());
            // Each timer box is three digit widths wide, enough for the two-digit countdown drawn
            // by drawTimer.
            int timerWidth = UiMetrics.font.stringWidth("9") * 3;
            this.timerRects[0] = new Rect(88, this.seatRects[0].y - UiMetrics.fontHeight, timerWidth, UiMetrics.fontHeight + 2);
            this.timerRects[1] = new Rect(this.seatRects[1].x - timerWidth, this.seatRects[1].y, timerWidth, UiMetrics.fontHeight + 2);
            this.timerRects[2] = new Rect(this.seatRects[2].x, this.seatRects[2].y - UiMetrics.fontHeight, timerWidth, UiMetrics.fontHeight + 2);
            this.timerRects[3] = new Rect(this.seatRects[3].x - timerWidth, this.seatRects[3].y, timerWidth, UiMetrics.fontHeight + 2);
            this.nameRects = new Rect[4];
            // Name rectangles are the origins of each seat's pile in drawCards: below the avatar
            // for side seats, and to the avatar's right for top and bottom.
            this.nameRects[0] = new Rect(this.seatRects[0].x + 3, this.seatRects[0].y + this.avatarHeight + 3);
            this.nameRects[1] = new Rect(this.seatRects[1].x + this.avatarWidth + 3, this.seatRects[1].y);
            this.nameRects[2] = new Rect(this.seatRects[2].x + 3, this.seatRects[2].y + this.avatarHeight + 3);
            this.nameRects[3] = new Rect(this.seatRects[3].x + this.avatarWidth + 3, this.seatRects[3].y);
            // All four trick positions are offset from the right seat's y. With cardWidth 13, the
            // right card is at x 70 and the left at 45, while the bottom and top cards sit half a
            // card below and above.
            this.cardPositions = new Rect[4];
            this.cardPositions[0] = new Rect(64 + cardWidth / 2, this.seatRects[0].y);
            this.cardPositions[1] = new Rect((128 - cardWidth) / 2, this.seatRects[0].y + cardHeight / 2);
            this.cardPositions[2] = new Rect(64 - 3 * cardWidth / 2, this.seatRects[0].y);
            this.cardPositions[3] = new Rect((128 - cardWidth) / 2, this.seatRects[0].y - cardHeight / 2);
            this.actionLayer.add(this.bottomLayer);
            this.actionLayer.add(this.cardBoard);
            this.actionLayer.add(this.buttonLayer);
            // Starts with the menu closed and the start button focused.
            this.showMenu(false);
            // Both commands are of type OK; priorities 1 and 2 order them.
            this.okCommand = new Command("确定", Command.OK, 1);
            this.cancelCommand = new Command("取消", Command.OK, 2);
            assetsLoaded = true;
        }

        // Everything from here runs on every call and prepares a fresh game.
        this.showTable = true;
        this.resetTimer();
        this.turnSeat = 1;
        this.gameState.players[1].stage = 0;

        try {
            // Moves the board focus to the first slot.
            this.cardBoard.focusIndex = 0;
        } catch (Exception e) {
            System.out.println("99999999999999999999999999999999999999999999");
        }

        this.hideHand();
        this.clearSeats();
        this.gameState.resetDeal();
        this.gameState.resetRound();
        this.gameState.exitRequestCount = 0;
        this.gameState.roundActive = false;
        this.chatBlinking = false;
        this.layoutPlayers();
        this.choiceButtons[2].visible = false;
        this.choiceButtons[1].visible = false;
        this.readySent = false;
        this.lastRoundTimer = -1;
        this.statusTimer = -1;
        // A spectator gets focus on the button layer and no ready button; a seated player gets the
        // ready button visible and pressed.
        if (this.gameState.spectating) {
            this.actionLayer.focus(this.buttonLayer);
            this.choiceButtons[0].visible = false;
        } else {
            this.choiceButtons[0].visible = true;
            this.choiceButtons[0].press();
        }

        // Corner buttons 7, 9 and 10 start unclickable. A hosted game swaps 9 for 10 and makes 10
        // clickable; otherwise every player's state is reset to 0.
        this.buttons[7].clickable = false;
        this.buttons[9].clickable = false;
        this.buttons[10].clickable = false;
        this.buttons[9].visible = true;
        this.buttons[10].visible = false;
        if (!this.gameState.hosted) {
            for(int seat = 0; seat < 4; ++seat) {
                this.gameState.players[seat].state = 0;
            }
        } else {
            this.buttons[9].clickable = false;
            this.buttons[10].clickable = true;
            this.buttons[9].visible = false;
            this.buttons[10].visible = true;
        }

        return loaded;
    }

    /**
     * Seats the player through enterRoom and, if that gives a seat from 1 to 4, resets the table
     * with initGame; either failure returns false. Both run while holding the gameState monitor.
     * Afterwards it links the state to the session, starts chat when enabled, zeroes all scores
     * and sets up the start hint.
     */
    public final boolean joinRoom(RoomInfo room) {
        synchronized(this.gameState) {
            int seat;
            if ((seat = this.gameState.enterRoom(room)) <= 0 || seat > 4) {
                return false;
            }

            if (!this.initGame()) {
                return false;
            }
        }

        this.session.gameState = this.gameState;
        this.startChatIfEnabled();

        for(int index = 0; index < 4; ++index) {
            this.gameState.totalScores[index] = 0;
            this.gameState.roundScores[index] = 0;
        }

        // The start hint counts down only when the session is neither in host mode nor already
        // playing; otherwise -1 hides it at once.
        if (!this.session.hostMode && !this.session.playing) {
            this.hintTimer = this.defaultHintTimer;
        } else {
            this.hintTimer = -1;
        }

        if (!this.gameState.hosted) {
            this.showMenu(false);
        }

        return true;
    }

    /**
     * Draws either the settings screen or the table, depending on settingsVisible. On the table,
     * later drawing covers earlier: background, avatars, piles, timer, chat icon, header, pointer,
     * trick, layers, score panel, status label, then hint.
     */
    public final void paint(Graphics graphics) {
        if (this.settingsVisible) {
            ImageUtil.drawBackground(graphics);
            graphics.setColor(0);
            ImageUtil.drawTitle(graphics, "游戏设置");
            // With several pages, a row is drawn only when its settingsY / 1000 equals the current
            // page, with page 1 mapped to 0. For example, a row stored as 2030 is drawn on page 2
            // at y 2030 - 2000 = 30.
            if (this.settingsPages > 1) {
                byte page;
                if ((page = this.settingsPage) == 1) {
                    page = 0;
                }

                if (this.settingsY[0] / 1000 == page) {
                    ImageUtil.drawOption(graphics, "声音提示开", this.soundEnabled, this.settingsLabelX[0], this.settingsY[0] - (this.settingsY[0] > 1000 ? this.settingsPage * 1000 : 0), 1);
                }

                if (this.settingsY[1] / 1000 == page) {
                    ImageUtil.drawOption(graphics, "禁用聊天室", this.chatBlocked, this.settingsLabelX[1], this.settingsY[1] - (this.settingsY[1] > 1000 ? this.settingsPage * 1000 : 0), 1);
                }

                if (this.settingsY[2] / 1000 == page) {
                    ImageUtil.drawOption(graphics, "匹配后自动举手", this.autoReady, this.settingsLabelX[2], this.settingsY[2] - (this.settingsY[2] > 1000 ? this.settingsPage * 1000 : 0), 1);
                }

                // The fourth row exists only for seated players, since openSettings makes three
                // rows for spectators.
                if (!this.gameState.spectating && this.settingsCount >= 3 && this.settingsY[3] / 1000 == page) {
                    ImageUtil.drawOption(graphics, "允许旁观", this.spectatorAllowed, this.settingsLabelX[3], this.settingsY[3] - (this.settingsY[3] > 1000 ? this.settingsPage * 1000 : 0), 1);
                }
            } else {
                ImageUtil.drawOption(graphics, "声音提示开", this.soundEnabled, this.settingsLabelX[0], this.settingsY[0], 1);
                ImageUtil.drawOption(graphics, "禁用聊天室", this.chatBlocked, this.settingsLabelX[1], this.settingsY[1], 1);
                ImageUtil.drawOption(graphics, "匹配后自动举手", this.autoReady, this.settingsLabelX[2], this.settingsY[2], 1);
                if (!this.gameState.spectating && this.settingsCount >= 3) {
                    ImageUtil.drawOption(graphics, "允许旁观", this.spectatorAllowed, this.settingsLabelX[3], this.settingsY[3], 1);
                }
            }

            // The highlight box uses the same page offset as the rows, so it lines up with the
            // selected row on later pages.
            ImageUtil.drawHighlight(graphics, this.settingsLabelX[this.settingsIndex] - 2, this.settingsY[this.settingsIndex] - (this.settingsY[this.settingsIndex] > 1000 ? this.settingsPage * 1000 : 0) - 2, 126, UiMetrics.menuHeight - 1);
            ImageUtil.drawButton(graphics, "确定", 2, 160 - this.buttonHeight, 42, this.buttonHeight - 1);
            ImageUtil.drawButton(graphics, "返回", 84, 160 - this.buttonHeight, 42, this.buttonHeight - 1);
            ImageUtil.drawPageIndicator(graphics, this.settingsPages, this.settingsPage);
        } else {
            graphics.setFont(UiMetrics.font);
            // Clears the whole screen to a solid colour first, so areas outside the centred
            // background image are never left stale.
            graphics.setColor(6734963);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(this.backgroundImage, (128 - this.backgroundImage.getWidth()) / 2, (160 - this.backgroundImage.getHeight()) / 2, 20);

            for(int seat = 0; seat < 4; ++seat) {
                graphics.drawImage(this.avatarImages[this.gameState.players[seat].avatar % 2], this.seatRects[seat].x, this.seatRects[seat].y, 20);
                // Only player states 2, 5, 4, 16 and 17 have a badge, drawn 6 pixels above the
                // avatar's bottom; any other state draws none.
                if (this.gameState.players[seat].state == 2) {
                    graphics.drawImage(this.stateIcons[0], this.seatRects[seat].x, this.seatRects[seat].y + this.avatarHeight - 6, 20);
                } else if (this.gameState.players[seat].state == 5) {
                    graphics.drawImage(this.stateIcons[1], this.seatRects[seat].x, this.seatRects[seat].y + this.avatarHeight - 6, 20);
                } else if (this.gameState.players[seat].state == 4) {
                    graphics.drawImage(this.stateIcons[2], this.seatRects[seat].x, this.seatRects[seat].y + this.avatarHeight - 6, 20);
                } else if (this.gameState.players[seat].state == 16) {
                    graphics.drawImage(this.stateIcons[3], this.seatRects[seat].x, this.seatRects[seat].y + this.avatarHeight - 6, 20);
                } else if (this.gameState.players[seat].state == 17) {
                    graphics.drawImage(this.stateIcons[4], this.seatRects[seat].x, this.seatRects[seat].y + this.avatarHeight - 6, 20);
                }
            }

            this.drawCards(graphics);
            if (this.showTable) {
                this.drawTimer(graphics);
            }

            // The chat icon is anchored at its top-right corner on x 126 and shows on even blink
            // counts.
            if (this.chatBlinking && this.blinkTick % 2 == 0) {
                graphics.drawImage(this.chatIcon, 126, 34, 24);
            }

            this.drawSeatBacks(graphics);
            if (this.readySent) {
                this.drawPointer(graphics);
            }

            // While the last-round timer runs, the last-round panel takes the place of the current
            // trick.
            if (this.lastRoundTimer > 0) {
                this.drawLastRound(graphics);
            } else {
                this.drawTrick(graphics);
            }

            if (this.actionLayer != null) {
                this.actionLayer.draw(graphics);
            }

            if (this.scoreTimer > 0) {
                this.drawScorePanel(graphics);
            }

            if (this.statusTimer > 0) {
                this.drawStatusText(graphics);
            }

            // The hint reads: press 0 to start, press 2 to play.
            if (this.hintTimer > -1) {
                ImageUtil.drawCenteredText(graphics, "[数字键0]开始游戏,[数字键2]出牌。", 104);
            }
        }

    }

    /**
     * Handles the confirm and cancel commands of the exit and settings forms. Cancel and a
     * completed settings confirm both return to this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.playKeySound();
        if (command == this.okCommand) {
            if (displayable == this.exitForm) {
                // An exit request is sent only while fewer than three have been made and the first
                // option is chosen. Any other confirm sends the leave request with auto-play,
                // which is the only path once the limit is reached.
                if (this.gameState.exitRequestCount < 3 && this.exitChoice.getSelectedIndex() == 0) {
                    this.gameState.sendExitRequest();
                    (new Dialog()).show("游戏提示", "退出请求已经发送。", this);
                    return;
                }

                this.gameState.requestLeave();
                ImageUtil.showWaiting("正在发送托管退出消息。");
                return;
            }

            if (displayable == this.settingsForm) {
                this.applySettings();
                this.display.setCurrent(this);
            }
        } else if (command == this.cancelCommand) {
            this.display.setCurrent(this);
        }

    }

    /**
     * Routes dialog answers by the id given to Dialog.show. 814 closes info dialogs, 2 and 5
     * confirm leaving a game in progress, 4 leaves and returns to the lobby, and 3 sets hosted
     * mode. 1 leaves on close or yes, 7 confirms exposing pendingCardIndex, and 100 confirms
     * leaving as a spectator.
     */
    public final void handleMessage(int button, int dialogId) {
        if (dialogId == 814) {
            if (button == Dialog.BUTTON_CLOSE) {
                this.display.setCurrent(this);
            }

        } else if (dialogId == 2) {
            if (button == Dialog.BUTTON_NO) {
                this.display.setCurrent(this);
            } else if (button == Dialog.BUTTON_YES) {
                // tryExit decides whether leaving is allowed now; if not, the player just returns
                // to the table.
                if (this.gameState.tryExit(false)) {
                    this.leaveTable(true);
                } else {
                    this.display.setCurrent(this);
                }

            }
        } else if (dialogId == 5) {
            if (button == Dialog.BUTTON_NO) {
                this.display.setCurrent(this);
            } else if (button == Dialog.BUTTON_YES) {
                if (this.gameState.tryExit(false)) {
                    this.leaveTable(true);
                } else {
                    this.display.setCurrent(this);
                }

            }
        } else if (dialogId == 4) {
            if (button == Dialog.BUTTON_NO) {
                this.display.setCurrent(this);
            } else if (button == Dialog.BUTTON_YES) {
                this.gameState.requestLeave();
                this.gameWorld.returnToLobby();
            }
        } else if (dialogId == 3) {
            // Any button other than yes, close included, turns hosted mode off.
            boolean hosted = false;
            if (button == Dialog.BUTTON_NO) {
                hosted = false;
            } else if (button == Dialog.BUTTON_YES) {
                hosted = true;
            }

            this.gameState.setHosted(hosted);
            this.display.setCurrent(this);
        } else if (dialogId == 1) {
            if (button == Dialog.BUTTON_CLOSE) {
                this.leaveTable(true);
            }

            if (button == Dialog.BUTTON_YES) {
                this.leaveTable(true);
            }
        } else if (dialogId == 7) {
            if (button == Dialog.BUTTON_YES) {
                this.gameState.exposeCard(this.pendingCardIndex);
            }

            this.display.setCurrent(this);
        } else if (dialogId == 100) {
            if (Dialog.BUTTON_YES == button) {
                this.leaveTable(true);
            } else {
                // Returns through gameWorld's display field rather than this.display.
                this.gameWorld.display.setCurrent(this);
            }
        }
    }

    public final void onStateChange(Object source, boolean state) {
    }

    /**
     * Tells the session first, then GameState, then stops the table timer. showTable false also
     * stops drawTimer and the per-second repaint.
     */
    public final void leaveTable(boolean notify) {
        this.session.notifyExit();
        this.gameState.leaveGame(notify);
        this.showTable = false;
        this.gameState.canForceExit = false;
        System.gc();
    }

    /**
     * Called by sprites on click and by layers with a key when focus moves off their edge. Buttons
     * and choice buttons are checked in two chains, so a sprite matches at most one branch. A Seat
     * source is then handled as a card touch, based on the local player's state.
     */
    public final void onClick(Object source, int key) {
        if (source instanceof Sprite) {
            if (source == this.buttons[1]) {
                this.showMenu(false);
            } else if (source == this.buttons[3]) {
                this.openSettings();
            } else if (source == this.buttons[4]) {
                String info;
                // Builds the four seat sections in right, left, top, bottom order, passes the
                // local-player flag only for the bottom seat, and trims one trailing newline.
                if ((info = (new StringBuffer()).append("右：\n").append(ImageUtil.describeSeat(this.gameState.players[0].name, false)).append("\n左：\n").append(ImageUtil.describeSeat(this.gameState.players[2].name, false)).append("\n上：\n").append(ImageUtil.describeSeat(this.gameState.players[3].name, false)).append("\n下：\n").append(ImageUtil.describeSeat(this.gameState.players[1].name, !this.gameState.spectating)).toString()).endsWith("\n")) {
                    info = info.substring(0, info.length() - 1);
                }

                (new Dialog()).show("用户信息", info, this, 814, "返回", 1);
            } else if (source == this.buttons[2]) {
                if (ImageUtil.settings.chatOn) {
                    // With no chat room available, the request is recorded through enterChatRoom
                    // and no chat opens.
                    if (!this.session.chatAvailable) {
                        (new Dialog()).showInfo("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                        this.session.enterChatRoom(true);
                        return;
                    }

                    this.chatShown = true;
                    this.chatBlinking = false;
                    this.repaintRegion(33);
                    if (null == this.chatSession) {
                        this.chatSession = new ChatSession(this, ImageUtil.gameWorld.display, this.session);
                    }

                    this.chatSession.open(true);
                } else {
                    (new Dialog()).showInfo("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
                }
            } else if (source == this.buttons[5]) {
                (new Dialog()).show("帮助", "打法规则:\n1：每轮只可以出一张牌。\n2：第一局游戏由计算机自动分牌时第一个得到梅花2的一方首先出牌，并且必须出梅花2。\n3：以后每局由上一局第一个得到猪牌的一方首先出牌，亮过的牌不能在该花色首轮出牌时出（如果该花色只有一张牌除外），但在出其它花色牌时可以垫掉。\n4：如果用户有首家出牌的花色时，必须先出该花色牌。\n5：一轮结束后，最大方得到该轮的所有分牌。\n\n功能选项：\n返回：关闭系统菜单，返回游戏界面。\n聊天室：可以同参与游戏的玩家聊天。\n设置：游戏的功能设置。\n用户: 查看用户信息。\n帮助：游戏的使用方法。\n退出：返回到游戏大厅，游戏将会退出。\n快捷键：\n　0：开始\n　1：结束亮牌\n　2：出牌\n　4：进入聊天室\n　5：确定\n　9：游戏帮助\n　*：声音开关\n　#：聊天开关\n\n星海客服电话：\n010-55501234。\n\n星海客服信箱：\nservice@games.example。\n\n星海手机游戏主页：\nhttp://games.example。", this, 814, "返回", 1);
            } else if (source == this.buttons[6]) {
                // Spectators confirm through dialog 100. Players who haven't played enough games
                // are refused. Otherwise, without canForceExit they get the plain confirmation,
                // dialog 2, and with it they get the two-option exit form.
                if (this.gameState.spectating) {
                    (new Dialog()).show("提示", "您真的要退出旁观吗?", this, 100);
                    return;
                }

                if (!this.gameState.canLeaveNow()) {
                    ImageUtil.showAlert("退出提示", "您还没有玩够比赛的盘数,现在不能退出.");
                    return;
                }

                if (!this.gameState.canForceExit) {
                    this.confirmExit();
                } else {
                    this.showExitForm();
                }
            } else if (source == this.buttons[7]) {
                // Shows the last round for three ticks: paint shows it while the timer is 3, 2 or
                // 1, and tick lowers it once a second.
                this.lastRoundTimer = 3;
                this.repaint();
            } else if (source == this.buttons[8]) {
                ImageUtil.showAlert("当前分数", (new StringBuffer()).append("右：\n本轮： ").append(this.gameState.roundScores[0]).append("   累计： ").append(this.gameState.totalScores[0]).append("\n下：\n").append("本轮： ").append(this.gameState.roundScores[1]).append("   累计： ").append(this.gameState.totalScores[1]).append("\n左：\n").append("本轮： ").append(this.gameState.roundScores[2]).append("   累计： ").append(this.gameState.totalScores[2]).append("\n上：\n").append("本轮： ").append(this.gameState.roundScores[3]).append("   累计： ").append(this.gameState.totalScores[3]).toString());
            } else if (source == this.buttons[9]) {
                this.gameState.setAutoPlay(1);
            } else if (source == this.buttons[10]) {
                // Auto-play is turned off only while the local player's pass count is below 4.
                if (this.gameState.players[1].passes < 4) {
                    this.gameState.setAutoPlay(0);
                }
            } else if (source == this.buttons[0]) {
                this.showMenu(true);
            }

            if (source == this.choiceButtons[0]) {
                // On a successful ready, the button is hidden, the pointer appears, the turn timer
                // is hidden and the action layer restarts. The last-round faces are cleared with
                // -1 whether or not the send succeeded.
                if (this.gameState.sendReady()) {
                    this.setReadyEnabled(false);
                    this.readySent = true;
                    this.showTable = false;
                    this.actionLayer.restart();
                }

                for(int seat = 0; seat < 4; ++seat) {
                    this.gameState.seatsB[seat].setFace(-1);
                }
            } else if (source == this.choiceButtons[2]) {
                if (this.gameState.endShowCards()) {
                    this.choiceButtons[2].visible = false;
                }
            } else if (source == this.choiceButtons[1]) {
                this.choiceButtons[1].clickable = false;
                this.choiceButtons[1].visible = false;
                this.cardBoard.clearFocus();
                // The choice is hidden during the call and restored if playSelected returns
                // false.
                if (!this.gameState.playSelected()) {
                    this.choiceButtons[1].clickable = true;
                    this.choiceButtons[1].visible = true;
                }
            }
        } else if (source == this.buttonLayer) {
            this.updateStatusText();
            if (ToggleSprite.KEY_UP == key) {
                if (!this.readySent) {
                    if (!this.gameState.canForceExit) {
                        if (this.choiceButtons[0].visible) {
                            this.bottomLayer.focus(this.choiceButtons[0]);
                        }

                        return;
                    }

                    this.showMenu(false);
                }

                this.statusTimer = -1;
                this.selectLastCard();
            } else if (ToggleSprite.KEY_DOWN == key) {
                // Down prefers the ready button, then the play button if visible and enabled, then
                // end-exposure; with none of them showing it moves into the hand.
                if (this.choiceButtons[0].visible || this.choiceButtons[2].visible || this.choiceButtons[1].visible && this.choiceButtons[1].isEnabled()) {
                    this.bottomLayer.focus(this.choiceButtons[this.choiceButtons[0].visible ? 0 : (this.choiceButtons[1].visible && this.choiceButtons[1].isEnabled() ? 1 : 2)]);
                    return;
                }

                if (!this.readySent) {
                    this.showMenu(false);
                }

                this.statusTimer = -1;
                this.selectNextCard();
            }
        } else if (source == this.bottomLayer) {
            // From the choice row, up restarts the action layer only with canForceExit. Down goes
            // back to the start or menu button, or, with canForceExit, closes the menu and enters
            // the hand.
            if (ToggleSprite.KEY_UP == key) {
                if (this.gameState.canForceExit) {
                    this.actionLayer.restart();
                }
            } else if (ToggleSprite.KEY_DOWN == key) {
                if (!this.gameState.canForceExit) {
                    this.buttonLayer.focus(this.buttons[this.buttons[0].visible ? 0 : 1]);
                } else {
                    this.showMenu(false);
                    this.statusTimer = -1;
                    this.actionLayer.stop();
                    this.selectNextCard();
                }
            }
        }

        if (source instanceof Seat) {
            // In state 3 a touched card is offered for exposure; only an index above 0 from
            // chooseCard opens confirmation dialog 7.
            if (this.gameState.players[1].state == 3) {
                this.pendingCardIndex = this.gameState.chooseCard();
                if (this.pendingCardIndex > 0) {
                    (new Dialog()).show("询问", (new StringBuffer()).append("您确实要将“").append(this.gameState.cardName(this.pendingCardIndex)).append("”变成亮牌吗？").toString(), this, 7);
                }
            } else if (this.gameState.players[1].state == 1) {
                // In state 1, touches outside the local turn clear the selection. On the local
                // turn, two or more selected cards trigger selectCards, and canPlay decides both
                // whether the play button is clickable and whether the selection is kept.
                if (this.turnSeat != 1) {
                    this.gameState.deselectAll();
                } else {
                    if (this.hasTwoSelected()) {
                        this.selectCards();
                    }

                    boolean playable = this.gameState.canPlay();
                    this.choiceButtons[1].clickable = playable;
                    if (!playable) {
                        this.gameState.deselectAll();
                    }
                }
            }

            // Region 32 has no case in repaintRegion, so this repaints the whole screen.
            this.repaintRegion(32);
        }

    }

    /**
     * Sets a label for the focused corner button and keeps it for two ticks, which statusTimer
     * counts down. -1 hides it.
     */
    private final void updateStatusText() {
        this.statusTimer = 2;
        if (this.buttonLayer.getFocused() == this.buttons[7]) {
            this.statusText = "查看上轮";
        } else if (this.buttonLayer.getFocused() == this.buttons[8]) {
            this.statusText = "查看得分";
        } else if (this.buttonLayer.getFocused() == this.buttons[9]) {
            this.statusText = "托管游戏";
        } else if (this.buttonLayer.getFocused() == this.buttons[10]) {
            this.statusText = "解除托管";
        } else {
            this.statusText = null;
            this.statusTimer = -1;
        }

    }

    /**
     * Counts selected cards among the 13 slots and stops as soon as it reaches two.
     */
    private final boolean hasTwoSelected() {
        int selectedCount = 0;

        for(int index = 0; index < 13; ++index) {
            if (this.gameState.cards[index].selected) {
                ++selectedCount;
            }

            if (selectedCount >= 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selects every card whose canRaise is true and clears the rest that were selected, so the
     * selection ends up matching canRaise exactly.
     */
    private final void selectCards() {
        for(int index = 0; index < 13; ++index) {
            if (this.gameState.cards[index].canRaise()) {
                this.gameState.cards[index].select(true);
            } else if (this.gameState.cards[index].selected) {
                this.gameState.cards[index].select(false);
            }
        }

    }

    /**
     * Spectators never hear key sounds.
     */
    public final void playKeySound() {
        if (!this.gameState.spectating) {
            ImageUtil.playKeySound(0);
        }
    }

    public final void confirmExit() {
        (new Dialog()).show("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?", this, 2);
    }

    /**
     * Action 1 starts the chat icon blinking only while the chat screen isn't shown; action 2
     * records that the chat screen closed. Other values do nothing.
     */
    public final void setChatAction(int action) {
        switch(action) {
        case 1:
            if (!this.chatShown) {
                this.chatBlinking = true;
                this.repaintRegion(33);
            }
            break;
        case 2:
            this.chatShown = false;
            return;
        }

    }

    /**
     * Flips whichever working copy settingsIndex points at and repaints; it does nothing when the
     * settings screen is closed.
     */
    public final void toggleSetting() {
        if (!this.settingsVisible) {
            return;
        }

        switch(this.settingsIndex) {
        case 0:
            this.soundEnabled = !this.soundEnabled;
            this.repaint();
            break;
        case 1:
            this.chatBlocked = !this.chatBlocked;
            this.repaint();
            break;
        case 2:
            this.autoReady = !this.autoReady;
            this.repaint();
            break;
        case 3:
            this.spectatorAllowed = !this.spectatorAllowed;
            this.repaint();
        }

    }

    /**
     * With settings open, keys move the selection with wraparound, toggle the selected row, save,
     * or cancel. Otherwise the start hint swallows every key but the dismiss keys, and any other
     * key clears the overlays before passing to the action layer.
     */
    public final void keyPressed(int keyCode) {
        int key = ImageUtil.mapKey(keyCode);
        if (this.settingsVisible) {
            if (key != -5 && key != Canvas.KEY_NUM5) {
                if (key == ToggleSprite.KEY_RIGHT || key == Canvas.KEY_NUM6 || key == ToggleSprite.KEY_DOWN || key == Canvas.KEY_NUM8) {
                    // Moving past the last row wraps to row 0, and moving before row 0 wraps to
                    // the last.
                    if (this.settingsIndex >= this.settingsCount - 1) {
                        this.settingsIndex = 0;
                    } else {
                        ++this.settingsIndex;
                    }

                    // The page follows the selected row: quotient 0 means page 1. With a row
                    // stored at 2030, selecting it shows page 2.
                    if (this.settingsPages > 1) {
                        this.settingsPage = (byte)(this.settingsY[this.settingsIndex] / 1000);
                        if (this.settingsPage == 0) {
                            ++this.settingsPage;
                        }
                    }

                    this.repaint();
                    return;
                }

                if (key == ToggleSprite.KEY_LEFT || key == Canvas.KEY_NUM4 || key == ToggleSprite.KEY_UP || key == Canvas.KEY_NUM2) {
                    if (this.settingsIndex <= 0) {
                        this.settingsIndex = this.settingsCount - 1;
                    } else {
                        --this.settingsIndex;
                    }

                    if (this.settingsPages > 1) {
                        this.settingsPage = (byte)(this.settingsY[this.settingsIndex] / 1000);
                        if (this.settingsPage == 0) {
                            ++this.settingsPage;
                        }
                    }

                    this.repaint();
                    return;
                }

                // Key -6 or key 1 copies the edited values into the shared settings and closes the
                // page. A change to chat also clears chatBlinking and passes the new state to
                // session.enterChatRoom.
                if (key == -6 || key == Canvas.KEY_NUM1) {
                    Settings.soundOn = this.soundEnabled;
                    boolean chatOn = !this.chatBlocked;
                    if (ImageUtil.settings.chatOn != chatOn) {
                        ImageUtil.settings.chatOn = chatOn;
                        if (!chatOn) {
                            this.chatBlinking = false;
                        }

                        this.session.enterChatRoom(chatOn);
                    }

                    ImageUtil.settings.autoReady = this.autoReady;
                    // The spectator setting is saved and sent to the game only for seated players,
                    // and only when it changed.
                    if (!this.gameState.spectating) {
                        boolean allowed = this.spectatorAllowed;
                        if (ImageUtil.settings.spectatorAllowed != allowed) {
                            ImageUtil.settings.spectatorAllowed = allowed;
                            if (!this.gameState.spectating) {
                                this.gameState.setSpectatorAllowed(allowed);
                            }
                        }
                    }

                    this.settingsVisible = false;
                    this.repaint();
                    return;
                }

                // Closes without copying, so the shared settings keep their values.
                if (key == -7 || key == Canvas.KEY_NUM3) {
                    this.settingsVisible = false;
                    this.repaint();
                }

                return;
            }

            this.toggleSetting();
        } else {
            if (this.hintTimer > -1) {
                if (key == -5 || key == Canvas.KEY_NUM5) {
                    this.hintTimer = -1;
                    this.repaintRegion(-1);
                }

                return;
            }

            // Any key hides the last-round panel and the score panel before the action layer sees
            // it.
            this.lastRoundTimer = 0;
            this.scoreTimer = 0;
            // Key -6 acts as the menu key: it clicks the first menu button when the menu is open,
            // which closes it, and the start button otherwise, which opens it.
            if (key == -6) {
                if (this.buttons[1].visible) {
                    this.onClick(this.buttons[1], 1001);
                } else {
                    this.onClick(this.buttons[0], 1001);
                }
            }

            this.actionLayer.handleKey(key);
        }

    }

    /**
     * Turns a region code into a repaint rectangle. 1 is the trick area, 33 the chat icon corner,
     * 35 the two header lines, and 4, 5 and 31 pass a zero-sized area. Every other code, including
     * 0, -1 and 32, repaints the full 128x160 screen.
     */
    public final void repaintRegion(int region) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        switch(region) {
        case 1:
            x = this.cardPositions[2].x;
            y = this.cardPositions[3].y;
            width = 32;
            height = 50;
            break;
        case 4:
        case 5:
        case 31:
            break;
        case 33:
            x = 108;
            y = 34;
            width = 20;
            height = 20;
            break;
        case 35:
            x = 0;
            y = 0;
            width = 128;
            height = this.lineHeight * 2;
            break;
        default:
            x = 0;
            y = 0;
            width = 128;
            height = 160;
        }

        this.repaint(x, y, width, height);
    }

    /**
     * Places count hand cards centred above the bottom avatar, overlapping by 1 pixel. Hands over
     * nine cards use two rows, with count - 7 cards above and seven below. With 13 cards and
     * cardWidth 13, the top row starts at x 28 and the bottom row at x 22. Selected cards are
     * raised by their full height.
     */
    public final void layoutCards(int count) {
        int x;
        int y;
        if (count > 9) {
            x = (128 - (count - 7) * (cardWidth - 1)) / 2;
            y = 160 - this.avatarHeight - cardHeight * 2 + 2;
        } else {
            x = (128 - count * (cardWidth - 1)) / 2;
            y = 160 - this.avatarHeight - cardHeight + 2;
        }

        for(int index = 0; index < count; ++index) {
            // Hands over nine cards wrap the last seven onto a second row.
            if (index == count - 7 && index != 0 && count > 9) {
                x = (128 - 7 * (cardWidth - 1)) / 2;
                y += cardHeight;
            }

            this.gameState.cards[index].moveTo(x, y);
            if (this.gameState.cards[index].selected) {
                this.gameState.cards[index].moveTo(x, y - this.gameState.cards[index].height);
            } else {
                this.gameState.cards[index].moveTo(x, y);
            }

            x += cardWidth - 1;
        }

    }

    /**
     * Shows each seat's trick card at its fixed position, or hides the seat sprite when its face
     * is 54.
     */
    public final void drawTrick(Graphics graphics) {
        for(int seat = 0; seat < 4; ++seat) {
            if (this.gameState.seatsA[seat].face == 54) {
                this.gameState.seatsA[seat].visible = false;
            } else {
                this.gameState.seatsA[seat].moveTo(this.cardPositions[seat].x, this.cardPositions[seat].y);
                this.gameState.seatsA[seat].visible = true;
                this.gameState.seatsA[seat].draw(graphics);
            }
        }

    }

    /**
     * Draws each seat's pile from its name rectangle: vertically, one line apart, for side seats 0
     * and 2, and horizontally, 10 pixels apart, for seats 1 and 3.
     */
    public final void drawCards(Graphics graphics) {
        for(int seat = 0; seat < 4; ++seat) {
            int count = this.gameState.players[seat].pileCount;

            for(int index = 0; index < count; ++index) {
                int x;
                int y;
                if (seat != 0 && seat != 2) {
                    x = this.nameRects[seat].x + 10 * index;
                    y = this.nameRects[seat].y;
                } else {
                    x = this.nameRects[seat].x;
                    y = this.nameRects[seat].y + this.lineHeight * index;
                }

                int card = this.gameState.players[seat].pileCards[index];
                graphics.drawImage(this.cardFaces[this.cardFaceIndex(card)], x, y, 20);
            }
        }

    }

    /**
     * Fills the two header lines and draws the header bar beneath them. Then each seat's hand back
     * goes at handBackPositions, followed by its exposed cards at 15 + 7 * i pixels to the right.
     */
    public final void drawSeatBacks(Graphics graphics) {
        graphics.setColor(223, 219, 99);
        graphics.fillRect(0, 0, 128, this.lineHeight * 2);
        graphics.drawImage(this.headerBar, 0, this.lineHeight * 2, 20);

        for(int seat = 0; seat < 4; ++seat) {
            int count = this.gameState.players[seat].exposedCount;
            graphics.drawImage(this.handBacks[seat], this.handBackPositions[seat][0], this.handBackPositions[seat][1], 20);

            for(int index = 0; index < count; ++index) {
                graphics.drawImage(this.cardFaces[this.cardFaceIndex(this.gameState.players[seat].exposedCards[index])], this.handBackPositions[seat][0] + 15 + 7 * index, this.handBackPositions[seat][1], 20);
            }
        }

    }

    /**
     * Arranges the four hand-back groups into the two header lines by width, using 15 + 10 pixels
     * per exposed card. The first branch keeps the default pairing. The second pairs keys[0] with
     * keys[3] and keys[1] with keys[2]. The last puts keys[0] alone on the first line and the
     * other three at x 0, 42 and 85 on the second.
     */
    public final void layoutSeats() {
        int[] widths = new int[4];
        int[] keys = new int[4];

        for(int seat = 0; seat < 4; ++seat) {
            widths[seat] = 15 + this.gameState.players[seat].exposedCount * 10;
            // Width in the upper digits, seat index in the last digit.
            keys[seat] = widths[seat] * 10 + seat;
        }

        // sortSeats reorders only keys; widths stays indexed by seat. After the call keys[i] / 10
        // is a width and keys[i] % 10 its seat.
        this.gameState.sortSeats(keys, 0, 3);
        if (widths[0] + widths[1] < 128 && widths[2] + widths[3] < 128) {
            this.handBackPositions[0][0] = 0;
            // Within a pair, the second group goes at 64 when both are under 64, right after the
            // first when the first is wider than 64, or else right-aligned with a 3-pixel margin.
            // For widths 75 and 35, seat 1 goes to x 75.
            if (widths[0] < 64 && widths[1] < 64) {
                this.handBackPositions[1][0] = 64;
            } else if (widths[0] > 64) {
                this.handBackPositions[1][0] = widths[0];
            } else {
                this.handBackPositions[1][0] = 128 - widths[1] - 3;
            }

            this.handBackPositions[2][0] = 0;
            if (widths[2] < 64 && widths[3] < 64) {
                this.handBackPositions[3][0] = 64;
            } else if (widths[2] > 64) {
                this.handBackPositions[3][0] = widths[2];
            } else {
                this.handBackPositions[3][0] = 128 - widths[3] - 3;
            }

            this.handBackPositions[1][1] = 0;
            this.handBackPositions[0][1] = 0;
            this.handBackPositions[2][1] = this.handBackPositions[3][1] = this.lineHeight;
        } else if (keys[0] / 10 + keys[3] / 10 < 128) {
            this.handBackPositions[keys[0] % 10][0] = 0;
            this.handBackPositions[keys[3] % 10][0] = keys[0] / 10;
            this.handBackPositions[keys[1] % 10][0] = 0;
            // The second group on the second line starts at 64 or right after the first group,
            // whichever is further right.
            this.handBackPositions[keys[2] % 10][0] = keys[1] / 10 < 64 ? 64 : keys[1] / 10;
            this.handBackPositions[keys[3] % 10][1] = 0;
            this.handBackPositions[keys[0] % 10][1] = 0;
            this.handBackPositions[keys[1] % 10][1] = this.handBackPositions[keys[2] % 10][1] = this.lineHeight;
        } else {
            this.handBackPositions[keys[0] % 10][0] = 0;
            this.handBackPositions[keys[1] % 10][0] = 0;
            this.handBackPositions[keys[2] % 10][0] = 42;
            this.handBackPositions[keys[3] % 10][0] = 85;
            this.handBackPositions[keys[0] % 10][1] = 0;
            this.handBackPositions[keys[3] % 10][1] = this.lineHeight;
            this.handBackPositions[keys[2] % 10][1] = this.lineHeight;
            this.handBackPositions[keys[1] % 10][1] = this.lineHeight;
        }

    }

    /**
     * Resets the hand backs to the default grid: seats 0 and 1 on the first header line and seats
     * 2 and 3 on the second, at x 0 and 64.
     */
    private final void layoutPlayers() {
        this.handBackPositions[2][0] = 0;
        this.handBackPositions[0][0] = 0;
        this.handBackPositions[3][0] = 64;
        this.handBackPositions[1][0] = 64;
        this.handBackPositions[1][1] = 0;
        this.handBackPositions[0][1] = 0;
        this.handBackPositions[2][1] = this.handBackPositions[3][1] = this.lineHeight;
    }

    /**
     * Maps a card code to a cardFaces frame: 26 to 38 give 0 to 12, and 49, 9 and 21 give 13, 14
     * and 15. Every other code gives -1.
     */
    public final int cardFaceIndex(int card) {
        if (card >= 26 && card <= 38) {
            return card - 26;
        } else if (card == 49) {
            return 13;
        } else if (card == 9) {
            return 14;
        } else {
            return card == 21 ? 15 : -1;
        }
    }

    /**
     * The pointer is drawn at x 58, level with the ready button's row.
     */
    public final void drawPointer(Graphics graphics) {
        graphics.drawImage(this.pointerImage, 58, this.choiceButtons[0].getY(), 20);
    }

    public final void setReadyEnabled(boolean enabled) {
        this.choiceButtons[0].visible = enabled;
        this.repaintRegion(32);
    }

    public final void setEndExposureVisible(boolean visible) {
        this.choiceButtons[2].visible = visible;
        this.repaintRegion(32);
    }

    /**
     * Lays out the settings rows, three for spectators and four for seated players, 30 pixels down
     * and one menu height apart, and loads the working copies from the shared settings. paint
     * reads these arrays only once settingsVisible is set at the end.
     */
    private final void openSettings() {
        if (this.gameState.spectating) {
            this.settingsCount = 3;
        } else {
            this.settingsCount = 4;
        }

        this.settingsIndex = 0;
        this.settingsVisible = false;
        this.settingsLabelX = new int[this.settingsCount];
        this.settingsY = new int[this.settingsCount];
        this.buttonHeight = UiMetrics.menuHeight;
        this.settingsTop = 30;
        this.settingsY[0] = this.settingsTop;
        this.settingsLabelX[0] = 2;

        int row;
        for(row = 1; row < this.settingsCount; ++row) {
            this.settingsLabelX[row] = 2;
            this.settingsY[row] = this.settingsY[row - 1] + UiMetrics.menuHeight;
        }

        this.settingsPages = 1;
        this.settingsPage = 1;
        // Rows that don't fit go to a later page, stored as page * 1000 + y.
        if (this.settingsY[this.settingsCount - 1] + UiMetrics.menuHeight > 160 - this.buttonHeight) {
            for(row = 1; row < this.settingsCount; ++row) {
                int y;
                if ((y = this.settingsY[row]) > 1000) {
                    y %= 1000;
                }

                if (y > 160 - UiMetrics.menuHeight - UiMetrics.menuHeight) {
                    ++this.settingsPages;
                    this.settingsY[row] = this.settingsY[0] + this.settingsPages * 1000;
                    if (row < this.settingsCount) {
                        for(int next = row + 1; next < this.settingsCount; ++next) {
                            this.settingsY[next] = this.settingsY[next - 1] + UiMetrics.menuHeight;
                        }
                    }
                }
            }
        }

        this.settingsVisible = true;
        this.soundEnabled = Settings.soundOn;
        this.chatBlocked = !ImageUtil.settings.chatOn;
        this.autoReady = ImageUtil.settings.autoReady;
        if (!this.gameState.spectating) {
            this.spectatorAllowed = ImageUtil.settings.spectatorAllowed;
        }

        this.repaint();
    }

    /**
     * Copies the settings form's choice states into the shared settings: index 0 sound, 1 chat
     * blocked, 2 auto-ready, 3 spectators allowed. Chat and spectator changes are also sent on,
     * but only when they differ from the current value.
     */
    private final void applySettings() {
        Settings.soundOn = this.settingsChoice.isSelected(0);
        boolean chatOn = !this.settingsChoice.isSelected(1);
        if (ImageUtil.settings.chatOn != chatOn) {
            ImageUtil.settings.chatOn = chatOn;
            if (!chatOn) {
                this.chatBlinking = false;
            }

            this.session.enterChatRoom(chatOn);
        }

        if (!this.gameState.spectating && this.settingsChoice.size() > 2) {
            boolean selected = this.settingsChoice.isSelected(3);
            if (ImageUtil.settings.spectatorAllowed != selected) {
                ImageUtil.settings.spectatorAllowed = selected;
                if (!this.gameState.spectating) {
                    this.gameState.players[1].spectatorAllowed = selected ? 1 : 0;
                    this.gameState.setSpectatorAllowed(selected);
                }
            }
        }

        ImageUtil.settings.autoReady = this.settingsChoice.isSelected(2);
    }

    /**
     * Creates the chat session once when chat is enabled; an existing session is kept.
     */
    private final void startChatIfEnabled() {
        if (ImageUtil.settings.chatOn && this.chatSession == null) {
            this.chatSession = new ChatSession(this, ImageUtil.gameWorld.display, this.session);
        }

    }

    public final void showPlayChoice() {
        this.choiceButtons[1].visible = true;
    }

    public final void hidePlayChoice() {
        this.choiceButtons[1].visible = false;
    }

    public final void hideHand() {
        for(int index = 0; index < 13; ++index) {
            this.gameState.cards[index].visible = false;
        }

    }

    public final void clearSeats() {
        for(int seat = 0; seat < 4; ++seat) {
            this.gameState.seatsA[seat].setFace(54);
        }

    }

    /**
     * Adds the time since the last call to the leftover milliseconds and runs tick once per whole
     * second. For example, last 10000, now 12500 and leftover 300 give 2800 ms, so two ticks run
     * and 800 ms carries over. The hint timer drops by one per call that completes a second,
     * however many seconds passed.
     */
    public final void onClock(long now) {
        synchronized(this.tickLock) {
            if (0L == this.lastTickMillis) {
                this.lastTickMillis = now;
            }

            long elapsed = now - this.lastTickMillis + this.tickRemainder;
            this.lastTickMillis = now;
            if (elapsed < 1000L) {
                this.tickRemainder = elapsed;
                return;
            }

            int seconds = (int)(elapsed / 1000L);
            this.tickRemainder = elapsed % 1000L;
            // secondsLeft drops by all elapsed seconds before the ticks run, so each tick sees the
            // final value.
            this.secondsLeft -= seconds;

            for(int index = 0; index < seconds; ++index) {
                this.tick();
            }

            if (this.hintTimer > -1) {
                --this.hintTimer;
            }

            // Once the hint is gone, every call that completes a second repaints the whole screen.
            if (this.hintTimer == -1) {
                this.repaintRegion(-1);
            }
        }

    }

    /**
     * Runs the per-second work. On timeout it restarts the turn countdown at 60 before calling
     * onTimeout, so a multi-second catch-up fires onTimeout at most once. It also advances the
     * chat blink and counts down the three overlay timers, each stopping at -1.
     */
    private final void tick() {
        if (this.secondsLeft <= 0) {
            this.secondsLeft = 60;
            this.gameState.onTimeout();
        }

        if (this.chatBlinking) {
            ++this.blinkTick;
            this.repaintRegion(33);
        }

        if (this.showTable) {
            this.repaintRegion(31);
        }

        if (this.scoreTimer >= 0) {
            --this.scoreTimer;
            this.repaint();
        }

        if (this.statusTimer >= 0) {
            --this.statusTimer;
            this.repaintRegion(4);
        }

        if (this.lastRoundTimer >= 0) {
            --this.lastRoundTimer;
            this.repaint();
        }

    }

    /**
     * Restarts the turn countdown at 60 and makes the next onClock call start measuring from
     * scratch.
     */
    public final void resetTimer() {
        synchronized(this.tickLock) {
            this.lastTickMillis = 0L;
            this.tickRemainder = 0L;
            this.secondsLeft = 60;
        }
    }

    /**
     * Draws the turn countdown in red beside the seat in turnSeat, padded to two digits, so 7 is
     * shown as 07.
     */
    public final void drawTimer(Graphics graphics) {
        if (this.secondsLeft == 60) {
            return;
        }

        graphics.setColor(16711680);
        this.secondsShown = this.secondsLeft % 60;
        if (this.secondsShown < 10) {
            this.timerText = (new StringBuffer()).append("0").append(this.secondsShown).toString();
        } else {
            this.timerText = (new StringBuffer()).append("").append(this.secondsShown).toString();
        }

        graphics.drawString(this.timerText, this.timerRects[this.turnSeat].x, this.timerRects[this.turnSeat].y, 20);
    }

    /**
     * While the start hint shows, only 5 or the key mapped to -5 does anything, and it dismisses
     * the hint. Otherwise # toggles chat, * toggles sound, 4 opens chat and 9 opens help. 0
     * presses the ready button outside the local turn.
     */
    public final void keyReleased(int keyCode) {
        int key = ImageUtil.mapKey(keyCode);
        if (this.hintTimer > -1) {
            if (key == -5 || key == Canvas.KEY_NUM5) {
                this.hintTimer = -1;
                this.repaintRegion(-1);
            }

        } else {
            switch(key) {
            case Canvas.KEY_POUND:
                this.playKeySound();
                ImageUtil.settings.chatOn = !ImageUtil.settings.chatOn;
                if (!ImageUtil.settings.chatOn) {
                    this.chatBlinking = false;
                }

                this.session.enterChatRoom(ImageUtil.settings.chatOn);
                break;
            case Canvas.KEY_STAR:
                Settings.soundOn = !Settings.soundOn;
                this.playKeySound();
                break;
            case Canvas.KEY_NUM0:
                if (this.turnSeat != 1 && this.choiceButtons[0].clickable && this.choiceButtons[0].visible) {
                    this.bottomLayer.focus(this.choiceButtons[0]);
                    this.onClick(this.choiceButtons[0], 1001);
                }
                break;
            case Canvas.KEY_NUM4:
                this.onClick(this.buttons[2], 0);
                break;
            case Canvas.KEY_NUM9:
                this.onClick(this.buttons[5], 0);
            }

            // The shortcuts '0', '1' and '2' act here only for a seated player, and only while it
            // is seat 1's turn. At other times '0' acts through the switch above.
            if (!this.gameState.spectating) {
                if (this.turnSeat == 1) {
                    this.playKeySound();
                    switch(key) {
                    case Canvas.KEY_NUM0:
                        if (this.choiceButtons[0].clickable && this.choiceButtons[0].visible) {
                            this.bottomLayer.focus(this.choiceButtons[0]);
                            this.onClick(this.choiceButtons[0], 1001);
                        }
                        break;
                    case Canvas.KEY_NUM1:
                        if (this.choiceButtons[2].clickable && this.choiceButtons[2].visible) {
                            this.bottomLayer.focus(this.choiceButtons[2]);
                            this.onClick(this.choiceButtons[2], 1001);
                        }
                        break;
                    case Canvas.KEY_NUM2:
                        if (this.choiceButtons[1].clickable && this.choiceButtons[1].visible) {
                            this.gameState.playSelected();
                        }
                    }
                }

            }
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Maps the board focus to a card and presses it: focus 9 or more gives card focus - 4, smaller
     * focus gives focus / 2. For example, 12 gives card 8 and 6 gives card 3.
     */
    private final void selectLastCard() {
        int index;
        if ((index = this.cardBoard.focusIndex) >= 9) {
            this.gameState.cards[index - 4].press();
        } else {
            this.gameState.cards[index / 2].press();
        }

    }

    /**
     * Same as selectLastCard below 9; from 9 up it gives card (focus - 7) / 2, so focus 12 gives
     * card 2.
     */
    private final void selectNextCard() {
        int index;
        if ((index = this.cardBoard.focusIndex) >= 9) {
            this.gameState.cards[(index - 7) / 2].press();
        } else {
            this.gameState.cards[index / 2].press();
        }

    }

    /**
     * Builds the exit form once and empties it on each call. The two-option choice is added only
     * while fewer than three exit requests have been made, with the message matching that case.
     */
    private final void showExitForm() {
        if (null == this.exitForm) {
            this.exitForm = new Form("退出提示");
            this.exitForm.addCommand(this.okCommand);
            this.exitForm.addCommand(this.cancelCommand);
            this.exitForm.setCommandListener(this);
            String[] options = new String[]{"请求退出", "托管退出"};
            this.exitChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, options, null);
        }

        for(int index = this.exitForm.size() - 1; index >= 0; --index) {
            this.exitForm.delete(index);
        }

        String message;
        if (this.gameState.exitRequestCount < 3) {
            message = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；‘托管退出’可以直接退出游戏，系统将为您自动出牌。";
        } else {
            message = "很抱歉，您不能再请求退出了，但可以选择托管退出。选择后退出游戏，系统将为您自动出牌。您确定要托管退出吗？";
        }

        if (this.gameState.exitRequestCount < 3) {
            this.exitForm.append(this.exitChoice);
        }

        this.exitForm.append(message);
        this.display.setCurrent(this.exitForm);
    }

    /**
     * Leaves the table first, then shows the message with the session as the dialog listener.
     */
    public final void showNotice(String message) {
        this.leaveTable(true);
        (new Dialog()).show("提示", message, this.session);
    }

    /**
     * Opens or closes the menu row, moving focus to the first menu button or to the start button.
     * When the menu closes, corner buttons 7 and 8 return, plus 10 if the local player is in state
     * 16 and 9 otherwise. An open menu hides all four corner buttons.
     */
    public final void showMenu(boolean menuShown) {
        if (this.buttons[1].visible != menuShown) {
            // The menu row is changed only when its visibility differs, so repeated calls keep its
            // state.
            for(int index = 1; index < 7; ++index) {
                this.buttons[index].visible = menuShown;
                this.buttons[index].clickable = menuShown;
            }
        }

        this.buttonLayer.clearFocus();
        if (!menuShown) {
            this.buttonLayer.focus(this.buttons[0]);
        } else {
            this.buttonLayer.focus(this.buttons[1]);
        }

        this.buttons[0].visible = !menuShown;
        this.buttons[7].visible = !menuShown;
        this.buttons[8].visible = !menuShown;
        if (this.buttons[1].visible) {
            this.buttons[9].visible = false;
            this.buttons[10].visible = false;
        } else if (this.gameState.players[1].state == 16) {
            this.buttons[9].visible = false;
            this.buttons[10].visible = true;
        } else {
            this.buttons[10].visible = false;
            this.buttons[9].visible = true;
        }

        this.repaintRegion(0);
    }

    /**
     * Draws the last-round panel with each seat's card placed by its side: right, bottom, left and
     * top. Setting statusText to the empty literal stops drawStatusText from drawing over the
     * panel.
     */
    private final void drawLastRound(Graphics graphics) {
        this.statusText = "";
        // The panel starts at the centre of the left avatar and keeps the same margin on the
        // right. With avatarWidth 20, left is 10 and width 108.
        int left = this.seatRects[2].x + this.avatarWidth / 2;
        int top = (160 - UiMetrics.fontHeight * 5) / 3;
        int width = 128 - 2 * left;
        int height = cardHeight * 3 + UiMetrics.fontHeight + 10;
        this.drawPanel(left, top, width, height, 4, "上轮出牌：", graphics);
        int x = 0;
        int y = 0;

        for(int seat = 0; seat < 4; ++seat) {
            switch(seat) {
            case 0:
                x = left + width - 5 - cardWidth;
                y = top + height / 2 - cardHeight / 2;
                break;
            case 1:
                x = left + width / 2 - cardWidth / 2;
                y = top + height - 4 - cardHeight;
                break;
            case 2:
                x = left + 5;
                y = top + height / 2 - cardHeight / 2;
                break;
            case 3:
                x = left + width / 2 - cardWidth / 2;
                y = top + 4;
            }

            this.gameState.seatsB[seat].moveTo(x, y);
            this.gameState.seatsB[seat].draw(graphics);
        }

    }

    /**
     * Draws a score table with round and total rows. Its columns are in seat order 0 to 3, headed
     * right, bottom, left and top.
     */
    private final void drawScorePanel(Graphics graphics) {
        int top = (160 - UiMetrics.fontHeight * 5) / 2;
        int height = UiMetrics.fontHeight * 5;
        this.statusText = "";
        this.drawPanel(10, top, 108, height, 4, "计分", graphics);
        graphics.setColor(255);
        graphics.drawString("本轮", 15, top + UiMetrics.fontHeight + 5 + 5, 20);
        graphics.drawString("累计", 15, top + 2 * (UiMetrics.fontHeight + 5) + 5, 20);
        int[] columns = new int[]{0, 0, 0, 0};
        columns[0] = 36;
        columns[1] = 58;
        columns[2] = 79;
        columns[3] = 101;
        graphics.drawString("右", columns[0], top + 5, 20);
        graphics.drawString("下", columns[1], top + 5, 20);
        graphics.drawString("左", columns[2], top + 5, 20);
        graphics.drawString("上", columns[3], top + 5, 20);
        graphics.setColor(16711680);
        graphics.drawLine(15, top + UiMetrics.fontHeight + 7, 108, top + UiMetrics.fontHeight + 7);
        graphics.drawLine(10 + UiMetrics.fontHeight * 2, top + 5, 10 + UiMetrics.fontHeight * 2, top + height - 5);
        graphics.setColor(16711680);

        for(int seat = 0; seat < 4; ++seat) {
            graphics.drawString((new StringBuffer()).append(this.gameState.roundScores[seat]).append("").toString(), columns[seat], top + UiMetrics.fontHeight + 5 + 5, 20);
            graphics.drawString((new StringBuffer()).append(this.gameState.totalScores[seat]).append("").toString(), columns[seat], top + 2 * (UiMetrics.fontHeight + 5) + 5, 20);
        }

    }

    /**
     * Draws an outer rounded border and fill, then a second border and lighter fill inset by inset
     * pixels, then the title 5 pixels in from the top-left.
     */
    private final void drawPanel(int x, int y, int width, int height, int inset, String title, Graphics graphics) {
        int border = inset;
        graphics.setColor(7169368);
        graphics.drawRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(6724095);
        graphics.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
        graphics.setColor(5392960);
        graphics.drawRoundRect(x + border, y + border, width - 2 * border, height - 2 * border, 10, 10);
        graphics.setColor(16314843);
        graphics.fillRoundRect(x + 1 + border, y + 1 + border, width - (2 * border + 1), height - (2 * border + 1), 10, 10);
        graphics.setColor(255);
        graphics.drawString(title, x + 5, y + 5, 20);
    }

    private final void drawStatusText(Graphics graphics) {
        // Both an empty label and the empty literal set by the panel methods skip drawing.
        if (this.statusText == null || this.statusText == "") {
            return;
        }

        // The label sits above the side buttons, 10 pixels from the right edge.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth(this.statusText) + 5;
        int height = font.getHeight() + 4;
        int y = 160 - height - this.sideButtonHeight;
        int x = 128 - width - 10;
        graphics.setFont(font);
        graphics.setColor(27114);
        graphics.fillRoundRect(x, y, width, height, 5, 20);
        graphics.setColor(16777215);
        graphics.drawString(this.statusText, x + 3, y + 1, 20);
    }

    static {
        cardWidth = 0;
        cardHeight = 0;
    }
}
