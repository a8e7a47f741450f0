/*
 * Holds this client's view of the table and updates it from the session's messages. onDeal fills
 * the hand, onPlayed and onTrick move cards between the hand, the trick seats and the taken piles,
 * and onScores ends the deal. Each table seat from the server becomes a screen seat through
 * screenSeat before anything is stored. canPlay and chooseCard decide locally what may be sent.
 * The session calls the on-methods from its reading thread, mostly under this object's lock, while
 * the screen calls the play, expose and exit methods.
 */
package unnamed;

/**
 * The table as this client knows it, and the rules the client checks itself. Screen seats index
 * players, seatsA, seatsB and the scores: 0 right, 1 bottom (this player), 2 left, 3 top. The
 * server's table seats 1 to 4 go round the same way: the next seat after this player's is the
 * right one.
 */
public final class GameState {
    /**
     * Indexed by how many seats after this player's a table seat lies: 0 is this player at the
     * bottom, 1 the right, 2 the top, 3 the left.
     */
    private static final int[] SCREEN_SEATS = new int[]{1, 0, 3, 2};
    /**
     * A card code's suit is code / 13 and its rank code % 13, as cardName reads them, so 13 is 梅花2
     * and 49 is 黑桃Q.
     */
    private static final String[] SUIT_NAMES = new String[]{"方块", "梅花", "红桃", "黑桃"};
    private static final String[] RANK_NAMES = new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    // The hand's slots, shared with the CardBoard; the first handCount hold cards, in code order.
    public Seat[] cards;
    // The card each seat played in this trick, and in the last one.
    public Seat[] seatsA;
    public Seat[] seatsB;
    public Player[] players;
    public int[] roundScores;
    public int[] totalScores;
    public boolean spectating;
    // Auto-play (托管) is on for this player and lasts across deals.
    public boolean hosted;
    /**
     * Counts the exit requests this player has sent.
     */
    public int exitRequestCount;
    // A deal is running.
    public boolean roundActive;
    // During a deal leaving goes through the exit form.
    public boolean canForceExit;
    private GameCanvas canvas;
    /**
     * This player's table seat, 1 to 4, from the join reply.
     */
    private int localSeat;
    /**
     * The match's deal count from the join reply; with 0, canLeaveNow is true from the start.
     */
    private int matchDeals;
    private int dealsPlayed;
    /**
     * The server's deal number; the 梅花2 lead rule applies only while it is 1.
     */
    private int dealNumber;
    private int handCount;
    // Cards played in the trick on the table; 4 once it is complete and still shown.
    private int trickCards;
    /**
     * Suit of the trick's first card, or -1 before the deal's first card.
     */
    private int ledSuit;
    /**
     * Tricks completed in this deal; 0 means the first trick is still open.
     */
    private int tricks;
    // The suits that have had their first trick in this deal.
    private boolean[] suitLed;
    /**
     * Set by onExitResult and cleared at every new deal.
     */
    private boolean exitAgreed;

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        this.players = new Player[4];

        for(int seat = 0; seat < 4; ++seat) {
            this.players[seat] = new Player();
        }

        this.roundScores = new int[4];
        this.totalScores = new int[4];
        this.suitLed = new boolean[4];
    }

    private final int screenSeat(int tableSeat) {
        // For example, with localSeat 2, table seat 2 gives offset 0 and screen seat 1 (bottom),
        // seat 3 gives 0 (right), seat 4 gives 3 (top), and seat 1 gives 2 (left).
        return SCREEN_SEATS[(tableSeat - this.localSeat + 4) % 4];
    }

    private final void send(int code, int value) {
        this.canvas.session.send(code, value);
    }

    /**
     * Takes the join reply's seat; returns it for joinRoom to check. The reply's players come in
     * setPlayers once the screen is set up.
     */
    public final int enterRoom(RoomInfo room) {
        // A seat outside 1 to 4 leaves everything as it was, and joinRoom recognises the failure
        // from the returned seat.
        if (room.seat > 0 && room.seat <= 4) {
            this.localSeat = room.seat;
            this.spectating = room.watching;
            this.matchDeals = room.deals;
            this.dealsPlayed = 0;
            this.dealNumber = 0;
            this.hosted = this.canvas.session.hostMode;

            for(int seat = 0; seat < 4; ++seat) {
                // passes count timed-out turns and last for the whole stay at the table; only a
                // new join resets them.
                this.players[seat].passes = 0;
            }
        }

        return room.seat;
    }

    /**
     * Players indexed by table seat 1 to 4.
     */
    public final void setPlayers(Player[] tablePlayers) {
        for(int tableSeat = 1; tableSeat <= 4; ++tableSeat) {
            // tablePlayers is indexed 1 to 4, as readPlayers builds it. Each entry is copied into
            // the Player at its screen seat, keeping this client's own Player objects.
            Player player = this.players[this.screenSeat(tableSeat)];
            player.name = tablePlayers[tableSeat].name;
            player.avatar = tablePlayers[tableSeat].avatar;
            player.state = tablePlayers[tableSeat].state;
        }

        this.canvas.repaintRegion(-1);
    }

    /**
     * Empties the hand, the table and the header strip for a new deal.
     */
    public final void resetDeal() {
        // The constructor does not set cards, seatsA or seatsB, so they must be assigned before
        // the first deal.
        for(int index = 0; index < this.cards.length; ++index) {
            this.cards[index].select(false);
            this.cards[index].setFace(54);
            this.cards[index].visible = false;
        }

        for(int seat = 0; seat < 4; ++seat) {
            this.seatsA[seat].setFace(54);
            this.seatsB[seat].setFace(-1);
            this.players[seat].exposedCount = 0;
        }

        this.handCount = 0;
        this.trickCards = 0;
        this.ledSuit = -1;
        this.tricks = 0;
        // A new array clears every suit's first-trick mark.
        this.suitLed = new boolean[4];
        this.exitAgreed = false;
    }

    /**
     * Clears the deal's scores and the scoring cards taken.
     */
    public final void resetRound() {
        for(int seat = 0; seat < 4; ++seat) {
            this.roundScores[seat] = 0;
            this.players[seat].pileCount = 0;
        }
    }

    /**
     * With 匹配后自动举手 on, a seated player's ready goes out as if the ready choice were clicked.
     */
    public final void autoReady() {
        if (ImageUtil.settings.autoReady && !this.spectating) {
            this.canvas.onClick(this.canvas.choiceButtons[0], 0);
        }
    }

    /**
     * Returns false and sends nothing for spectators and during a deal.
     */
    public final boolean sendReady() {
        if (this.spectating || this.roundActive) {
            return false;
        }

        this.canvas.session.send(GameSession.READY);
        return true;
    }

    public final void onDeal(int deal, int[] hand) {
        this.dealNumber = deal;
        // resetDeal and resetRound come first, because the new hand is then written into the slots
        // they cleared.
        this.resetDeal();
        this.resetRound();
        this.handCount = hand.length;

        for(int index = 0; index < this.handCount; ++index) {
            this.cards[index].setFace(hand[index]);
            this.cards[index].visible = true;
        }

        this.canvas.layoutCards(this.handCount);
        this.canvas.layoutSeats();
        this.roundActive = true;
        // Spectators never get the exit form during a deal.
        this.canForceExit = !this.spectating;
        this.canvas.readySent = false;
        this.canvas.showTable = true;
        // The clock starts at this player's seat until the first S_TURN moves it.
        this.canvas.turnSeat = 1;
        this.canvas.resetTimer();
        this.canvas.setReadyEnabled(false);
        this.canvas.buttons[7].clickable = false;
        this.canvas.buttons[9].clickable = !this.spectating && !this.hosted;
        this.canvas.repaintRegion(-1);
    }

    /**
     * This player's state decides the end-exposure choice and which of the auto-play buttons shows.
     */
    public final void onState(int tableSeat, int state) {
        int seat = this.screenSeat(tableSeat);
        this.players[seat].state = state;
        // Only this player's own state, and only when seated, drives the choices; state 3 shows
        // the end-exposure choice.
        if (seat == 1 && !this.spectating) {
            this.canvas.setEndExposureVisible(state == 3);
            // 2 may be an auto-played seat kept ready between deals; 0 and 1 are not.
            if (state == 16 || state == 1 || state == 0) {
                this.hosted = state == 16;
                this.canvas.buttons[9].clickable = !this.hosted && this.roundActive;
                this.canvas.buttons[10].clickable = this.hosted;
                if (!this.canvas.buttons[1].visible && this.canvas.buttons[10].visible != this.hosted) {
                    this.canvas.showMenu(false);
                }
            }
        }

        this.canvas.repaintRegion(-1);
    }

    public final void onExposed(int tableSeat, int card) {
        Player player = this.players[this.screenSeat(tableSeat)];
        // resetDeal zeroes exposedCount, so these are the cards exposed in this deal.
        player.exposedCards[player.exposedCount++] = card;
        this.canvas.layoutSeats();
        this.canvas.repaintRegion(35);
    }

    /**
     * The clock restarts by the seat whose turn it is; on this player's turn the play choice shows.
     */
    public final void onTurn(int tableSeat) {
        this.canvas.turnSeat = this.screenSeat(tableSeat);
        this.canvas.resetTimer();
        if (this.canvas.turnSeat == 1 && this.players[1].state == 1 && !this.spectating) {
            this.canvas.showPlayChoice();
            this.canvas.choiceButtons[1].clickable = this.canPlay();
        } else {
            this.canvas.hidePlayChoice();
        }

        this.canvas.repaintRegion(-1);
    }

    /**
     * A finished trick stays on the table until the next card is led.
     */
    public final void onPlayed(int tableSeat, int card) {
        if (this.trickCards == 4) {
            this.canvas.clearSeats();
            this.trickCards = 0;
        }

        // The card after a cleared or empty trick sets the suit that must be followed.
        if (this.trickCards == 0) {
            this.ledSuit = card / 13;
        }

        ++this.trickCards;
        int seat = this.screenSeat(tableSeat);
        this.seatsA[seat].setFace(card);
        // Only a seated player's own card leaves the hand; for a spectator the bottom seat shows
        // the card without touching the hand.
        if (seat == 1 && !this.spectating) {
            this.canvas.hidePlayChoice();
            this.removeCard(card);
        }

        this.canvas.repaintRegion(-1);
    }

    private final void removeCard(int card) {
        int index = 0;
        // Finds the first slot holding the card; a card not in the hand changes nothing.
        while(index < this.handCount && this.cards[index].face != card) {
            ++index;
        }

        if (index == this.handCount) {
            return;
        }

        // Later cards shift down one slot: removing 7 from 3, 7, 20 leaves 3, 20, and the freed
        // last slot is hidden.
        for(; index < this.handCount - 1; ++index) {
            this.cards[index].setFace(this.cards[index + 1].face);
        }

        --this.handCount;
        this.cards[this.handCount].setFace(54);
        this.cards[this.handCount].visible = false;
        this.deselectAll();
        this.canvas.layoutCards(this.handCount);
    }

    /**
     * The trick's cards become the last trick, and its scoring cards go beside the taker's name.
     */
    public final void onTrick(int tableSeat) {
        Player taker = this.players[this.screenSeat(tableSeat)];

        for(int seat = 0; seat < 4; ++seat) {
            int card = this.seatsA[seat].face;
            this.seatsB[seat].setFace(card);
            // The taker's pile gets every 红桃 (suit 2) plus codes 49, 9 and 21, which cardName
            // names 黑桃Q, 方块J and 梅花10.
            if (card / 13 == 2 || card == 49 || card == 9 || card == 21) {
                taker.pileCards[taker.pileCount++] = card;
            }
        }

        // The led suit's first trick is now done, so canPlay lets an exposed card of that suit be
        // played from here on.
        this.suitLed[this.ledSuit] = true;
        ++this.tricks;
        this.canvas.buttons[7].clickable = true;
        this.canvas.repaintRegion(-1);
    }

    /**
     * The deal's end: the score panel shows, the ready choice comes back, and after the match's
     * last deal dialog 4 offers the lobby.
     */
    public final void onScores(int[] scores, int[] totals) {
        for(int tableSeat = 1; tableSeat <= 4; ++tableSeat) {
            // scores and totals are indexed from 0 for table seat 1, unlike the players array from
            // readPlayers.
            this.roundScores[this.screenSeat(tableSeat)] = scores[tableSeat - 1];
            this.totalScores[this.screenSeat(tableSeat)] = totals[tableSeat - 1];
        }

        this.roundActive = false;
        this.canForceExit = false;
        ++this.dealsPlayed;
        this.canvas.resetTimer();
        this.canvas.scoreTimer = 5;
        this.canvas.hidePlayChoice();
        this.canvas.setEndExposureVisible(false);
        this.canvas.buttons[9].clickable = false;
        if (!this.spectating) {
            this.canvas.setReadyEnabled(true);
            // With matchDeals 4 the dialog comes after the fourth S_SCORES; with 0 it never comes,
            // and autoReady runs after every deal.
            if (this.matchDeals > 0 && this.dealsPlayed == this.matchDeals) {
                (new Dialog()).show("比赛结束", "本场比赛已经结束，您要返回游戏大厅吗？", this.canvas, 4);
            } else {
                this.autoReady();
            }
        }

        this.canvas.repaint();
    }

    /**
     * The first selected card among the held cards, or -1 when none is selected.
     */
    private final int selectedCard() {
        for(int index = 0; index < this.handCount; ++index) {
            if (this.cards[index].selected) {
                return this.cards[index].face;
            }
        }

        return -1;
    }

    public final void deselectAll() {
        for(int index = 0; index < this.cards.length; ++index) {
            this.cards[index].select(false);
        }
    }

    /**
     * Counts only the first handCount slots, the cards still held.
     */
    private final int countSuit(int suit) {
        int count = 0;

        for(int index = 0; index < this.handCount; ++index) {
            if (this.cards[index].face / 13 == suit) {
                ++count;
            }
        }

        return count;
    }

    private final boolean isExposed(int card) {
        for(int index = 0; index < this.players[1].exposedCount; ++index) {
            if (this.players[1].exposedCards[index] == card) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the selected card may be played now: on this player's turn, 梅花2 leads the first
     * trick of the table's first deal, the led suit must be followed while the hand holds it, and
     * an exposed card may not be played in its suit's first trick unless it is the hand's only card
     * of that suit.
     */
    public final boolean canPlay() {
        if (this.spectating || this.players[1].state != 1 || this.canvas.turnSeat != 1) {
            return false;
        }

        int card = this.selectedCard();
        if (card < 0) {
            return false;
        }

        int suit = card / 13;
        // A count of 0 or 4 means the next card leads a new trick, so there is no suit to follow.
        int lead = this.trickCards % 4 == 0 ? -1 : this.ledSuit;
        // On deal 1, before any trick is taken, only code 13 (梅花2) may lead.
        if (lead == -1 && this.dealNumber == 1 && this.tricks == 0 && card != 13) {
            return false;
        }

        if (lead != -1 && suit != lead && this.countSuit(lead) > 0) {
            return false;
        }

        // For example, an exposed 黑桃Q may always be discarded on another led suit. Leading it, or
        // following 黑桃 in that suit's first trick, is allowed only once 黑桃 has had a trick or when
        // it is the hand's last 黑桃.
        return !this.isExposed(card) || lead != -1 && lead != suit || this.suitLed[suit] || this.countSuit(suit) == 1;
    }

    /**
     * Plays the selected card when the rules allow it.
     */
    public final boolean playSelected() {
        if (!this.canPlay()) {
            return false;
        }

        this.send(GameSession.PLAY, this.selectedCard());
        return true;
    }

    /**
     * The card picked in the exposure phase, put back down; -1 when it can't be exposed.
     */
    public final int chooseCard() {
        int card = this.selectedCard();
        this.deselectAll();
        // Only codes 38, 49, 9 and 21, which cardName names 红桃A, 黑桃Q, 方块J and 梅花10, can be
        // exposed, each once; the selection is cleared either way.
        if ((card == 38 || card == 49 || card == 9 || card == 21) && !this.isExposed(card)) {
            return card;
        }

        return -1;
    }

    public final String cardName(int card) {
        // For example, 49 gives suit 49 / 13 = 3 (黑桃) and rank 49 % 13 = 10 (Q), so 黑桃Q.
        return (new StringBuffer()).append(SUIT_NAMES[card / 13]).append(RANK_NAMES[card % 13]).toString();
    }

    /**
     * Exposes the card (亮牌).
     */
    public final void exposeCard(int card) {
        this.send(GameSession.EXPOSE, card);
    }

    public final boolean endShowCards() {
        // Nothing is sent outside the exposure state 3.
        if (this.players[1].state != 3) {
            return false;
        }

        this.canvas.session.send(GameSession.END_EXPOSE);
        return true;
    }

    /**
     * The server answers with this seat's state, 16 while auto-play is on.
     */
    public final void setAutoPlay(int on) {
        this.send(GameSession.AUTO, on);
    }

    public final void setHosted(boolean hosted) {
        this.setAutoPlay(hosted ? 1 : 0);
    }

    /**
     * When this player's turn runs out: in the exposure phase the exposure ends; in play the first
     * card the rules allow is played, counted in passes, and dialog 3 asks whether to turn
     * auto-play on.
     */
    public final void onTimeout() {
        if (this.spectating || !this.roundActive || this.canvas.turnSeat != 1) {
            return;
        }

        if (this.players[1].state == 3) {
            this.endShowCards();
            return;
        }

        if (this.players[1].state != 1) {
            return;
        }

        // Each held card in turn is selected alone and tried through playSelected, so the first
        // card canPlay allows is sent. If none is allowed, nothing is sent, but the pass still
        // counts and the dialog still shows.
        for(int index = 0; index < this.handCount; ++index) {
            this.deselectAll();
            this.cards[index].select(true);
            if (this.playSelected()) {
                break;
            }
        }

        this.deselectAll();
        this.canvas.hidePlayChoice();
        ++this.players[1].passes;
        (new Dialog()).show("出牌超时", "您出牌超时，系统已为您出牌。要托管游戏吗？", this.canvas, 3);
    }

    /**
     * Sorts keys[from..to] from the largest down.
     */
    public final void sortSeats(int[] keys, int from, int to) {
        // Insertion sort that stops at the first key not smaller: keys 2, 5, 3 over 0 to 2 become
        // 5, 3, 2.
        for(int index = from + 1; index <= to; ++index) {
            int key = keys[index];
            int at = index;
            while(at > from && keys[at - 1] < key) {
                keys[at] = keys[at - 1];
                --at;
            }

            keys[at] = key;
        }
    }

    public final void onExitResult(boolean agreed) {
        this.exitAgreed = agreed;
        if (agreed) {
            (new Dialog()).show("退出提示", "其他玩家都同意您退出，现在退出游戏吗？", this.canvas, 5);
        } else {
            (new Dialog()).showInfo("退出提示", "有玩家不同意您退出游戏。");
        }
    }

    /**
     * Leaving is allowed between deals once the match's deals are played, or when the others agreed.
     */
    public final boolean tryExit(boolean force) {
        // With matchDeals 0, canLeaveNow is always true, so leaving is allowed at any moment
        // between deals.
        return force || this.exitAgreed || !this.roundActive && this.canLeaveNow();
    }

    public final boolean canLeaveNow() {
        return this.dealsPlayed >= this.matchDeals;
    }

    /**
     * 托管退出: during a deal the system plays the seat from now on; the server's answer brings
     * the lobby.
     */
    public final void requestLeave() {
        this.canvas.session.send(GameSession.LEAVE);
    }

    public final void sendExitRequest() {
        ++this.exitRequestCount;
        this.canvas.session.send(GameSession.EXIT_REQ);
    }

    public final void leaveGame(boolean notify) {
        // Without notify the server is not told; the lobby shows either way.
        if (notify) {
            this.requestLeave();
        }

        this.canvas.gameWorld.returnToLobby();
    }

    public final void setSpectatorAllowed(boolean allowed) {
        this.send(GameSession.ALLOW_WATCH, allowed ? 1 : 0);
    }
}
