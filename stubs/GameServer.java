// GameServer: a plain stand-in for the card game's online server, written for this client's tests and
// tries. Run from the project root: java stubs/GameServer.java [port] [pause ms]   (default 5555 500)
// A deal starts two pauses after the last seat is ready, and each card of a seat the system plays
// comes a pause after its turn; a pause of 0 runs them at once, for tests.
// It speaks the client's wire protocol over TCP: DataOutputStream/DataInputStream, one unsigned byte
// code, then the fields in order (int = writeInt, utf = writeUTF), no other framing.
// Seats 1..4, play goes 1->2->3->4->1. Card = suit*13 + rank, suits 0 方块 1 梅花 2 红桃 3 黑桃,
// rank 0..12 = 2..A; 13 梅花2, 26..38 hearts, 38 红桃A, 49 猪 (黑桃Q), 9 羊 (方块J), 21 变压器 (梅花10).
// States: 0 not ready, 1 playing, 2 ready, 3 exposing, 4 done exposing, 5 left by 托管退出,
//         16 auto-play, 17 asked to leave.
// Client -> server                     Server -> client
//  1 LIST                              101 NAME        utf name
//  2 JOIN        int table             102 TABLES      int n, n x {int table, int people, int deals}
//  3 WATCH       int table             103 JOINED      int table, int seat (0 refused), int watching,
//  4 READY                                             int deals, int hostMode, int playing, utf message,
//  5 EXPOSE      int card                              4 x {utf name, int avatar, int state}
//  6 END_EXPOSE                        104 PLAYERS     4 x {utf name, int avatar, int state}
//  7 PLAY        int card              105 STATE       int seat, int state
//  8 AUTO        int on                106 DEAL        int deal, int count, count x int card
//  9 CHAT_ROOM   int on                107 EXPOSED     int seat, int card
// 10 CHAT        utf text              108 TURN        int seat
// 11 EXIT_REQ                          109 PLAYED      int seat, int card
// 12 EXIT_ANSWER int yes               110 TRICK       int seat (taker)
// 13 LEAVE                             111 SCORES      4 x int deal score, 4 x int total
// 14 ALLOW_WATCH int allowed           112 CHAT        utf name, utf text
//                                      113 CHAT_IN     int on
//                                      114 EXIT_ASK    int seat, utf name
//                                      115 EXIT_RESULT int agreed
//                                      116 LEFT
//                                      117 NOTICE      utf text
import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer {
    static final Object LOCK = new Object();          // guards all table state
    static final Table[] TABLES = new Table[6];        // ids 1..5
    static final Timer TIMER = new Timer();
    static int guests, pause;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        pause = args.length > 1 ? Integer.parseInt(args[1]) : 500;
        for (int i = 1; i <= 5; i++) TABLES[i] = new Table(i, i == 5 ? 2 : 0);
        ServerSocket server = new ServerSocket(port);
        System.out.println("GameServer listening on " + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    /** One connection: NAME, then read messages until the socket closes (a close is a LEAVE). */
    static void serve(Socket sock) {
        Conn c = null;
        try (sock) {
            synchronized (LOCK) { c = new Conn(sock, ++guests); }
            c.send(101, c.name);
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            while (true) {
                int code = in.readUnsignedByte();
                if (code < 1 || code > 14) break;
                int arg = switch (code) { case 2, 3, 5, 7, 8, 9, 12, 14 -> in.readInt(); default -> 0; };
                String text = code == 10 ? in.readUTF() : "";
                synchronized (LOCK) { handle(c, code, arg, text); }
            }
        } catch (IOException e) {
            // connection closed
        }
        if (c != null) synchronized (LOCK) { if (c.table != null) c.table.leave(c, false); }
    }

    static void handle(Conn c, int code, int a, String text) {
        Table t = c.table;
        Seat s = t != null && !c.watching ? t.seats[c.seat] : null;    // non-null: a seated human
        switch (code) {
            case 1 -> {
                List<Object> l = new ArrayList<>(List.of(5));
                for (int i = 1; i <= 5; i++) l.addAll(List.of(i, TABLES[i].humans(), TABLES[i].deals));
                c.send(102, l);
            }
            case 2 -> join(c, a);
            case 3 -> watch(c, a);
            case 4 -> { if (s != null && t.phase == 0) { s.state = 2; t.all(105, c.seat, 2); t.tryStart(); } }
            case 5 -> {
                if (s != null && t.phase == 1 && s.state == 3 && t.hands.get(c.seat).contains(a)
                        && List.of(38, 49, 9, 21).contains(a) && t.exposed.add(a)) t.all(107, c.seat, a);
            }
            case 6 -> { if (s != null && t.phase == 1 && s.state == 3) { s.state = 4; t.all(105, c.seat, 4); t.checkExposed(); } }
            case 7 -> {
                if (s != null && t.phase == 2 && t.turn == c.seat && t.hands.get(c.seat).contains(a)) {
                    t.play(c.seat, a);
                    t.runSystem();
                }
            }
            case 8 -> { if (s != null && !s.host) t.auto(c.seat, a == 1); }
            case 9 -> {
                boolean in = a == 1 && t != null;
                if (t != null) { if (in) t.chat.add(c); else t.chat.remove(c); }
                c.send(113, in ? 1 : 0);
            }
            case 10 -> { if (t != null && t.chat.contains(c)) for (Conn m : t.chat) m.send(112, c.name, text); }
            case 11 -> { if (s != null && t.phase != 0 && t.asker == 0) t.exitRequest(c.seat); }
            case 12 -> {
                if (s != null && t.asker != 0 && t.waiting.remove(c.seat)) {
                    if (a == 0) t.exitResult(0);
                    else if (t.waiting.isEmpty()) t.exitResult(1);
                }
            }
            case 13 -> { if (t != null) t.leave(c, true); }
            case 14 -> { if (s != null) s.allowWatch = a == 1; }
            default -> { }
        }
    }

    /** Runs the step under LOCK after ms, or now (the caller holds LOCK) when ms is 0. */
    static void later(int ms, Runnable step) {
        if (ms == 0) step.run();
        else TIMER.schedule(new TimerTask() { public void run() { synchronized (LOCK) { step.run(); } } }, ms);
    }

    static void join(Conn c, int id) {
        Table t = id >= 1 && id <= 5 ? TABLES[id] : null;
        int i = 1;
        if (t != null) while (i <= 4 && t.seats[i].human != null) i++;
        String why = t == null ? "没有这张桌子" : c.table != null ? "您已经在游戏桌上" : i > 4 ? "该桌已满" : "";
        if (!why.isEmpty()) { refuse(c, id, t, 0, why); return; }
        Seat s = t.seats[i];
        s.host = s.cpu && t.phase != 0;     // a computer seat taken over mid-deal stays system-played
        s.human = c; s.cpu = false; s.auto = false; s.allowWatch = true;
        s.name = c.name; s.avatar = c.avatar; s.state = 0;
        c.table = t; c.seat = i; c.watching = false;
        c.send(103, id, i, 0, t.deals, s.host ? 1 : 0, t.phase != 0 ? 1 : 0, "", t.players());
        for (Conn m : t.members()) if (m != c) m.send(104, t.players());
    }

    static void watch(Conn c, int id) {
        Table t = id >= 1 && id <= 5 ? TABLES[id] : null;
        String why = t == null ? "没有这张桌子" : c.table != null ? "您已经在游戏桌上"
                : t.humans() == 0 ? "该桌没有玩家" : !t.watchAllowed() ? "该桌不允许旁观" : "";
        if (!why.isEmpty()) { refuse(c, id, t, 1, why); return; }
        t.watchers.add(c);
        c.table = t; c.seat = 1; c.watching = true;
        c.send(103, id, 1, 1, t.deals, 0, t.phase != 0 ? 1 : 0, "", t.players());
    }

    static void refuse(Conn c, int id, Table t, int watching, String why) {
        Table x = t != null ? t : new Table(id, 0);
        c.send(103, id, 0, watching, x.deals, 0, x.phase != 0 ? 1 : 0, why, x.players());
    }

    /** A deal's score for one seat from the scoring cards it took (hearts, 49, 9, 21). */
    static int score(List<Integer> cards, Set<Integer> exposed) {
        int hearts = 0, heartCount = 0;
        for (int c : cards) {
            if (c / 13 != 2) continue;
            heartCount++;
            int r = c - 26;                                             // 0..12 = 2..A
            hearts += r <= 2 ? 0 : r <= 8 ? -10 : -20 - 10 * (r - 9);  // 2-4: 0, 5-10: -10, J..A: -20..-50
        }
        if (heartCount == 13) hearts = 200;
        if (exposed.contains(38)) hearts *= 2;
        int s = hearts;
        if (cards.contains(49)) s += exposed.contains(49) ? -200 : -100;
        if (cards.contains(9)) s += exposed.contains(9) ? 200 : 100;
        if (cards.contains(21)) {
            boolean x = exposed.contains(21);
            s = cards.size() == 1 ? (x ? 100 : 50) : s * (x ? 4 : 2);
        }
        return s;
    }

    static final class Conn {
        final String name;
        final int avatar;
        final DataOutputStream out;
        Table table;
        int seat;            // 1..4; a watcher's viewpoint is 1
        boolean watching;

        Conn(Socket s, int n) throws IOException {
            name = "游客" + n;
            avatar = n % 5;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        /** Code byte, then fields: Integer -> writeInt, String -> writeUTF, arrays/collections flattened. */
        synchronized void send(int code, Object... fields) {
            try {
                out.writeByte(code);
                write(fields);
                out.flush();
            } catch (IOException e) {
                // closed: its reader thread sees that and leaves the table
            }
        }

        private void write(Object o) throws IOException {
            if (o instanceof Integer i) out.writeInt(i);
            else if (o instanceof String s) out.writeUTF(s);
            else if (o instanceof Object[] a) for (Object x : a) write(x);
            else for (Object x : (Collection<?>) o) write(x);
        }
    }

    static final class Seat {
        Conn human;           // the seated human, or null
        boolean cpu;          // no human: a computer player (or a seat left by 托管退出, state 5)
        boolean auto, host;   // auto-play; taken over mid-deal (system plays until the deal ends)
        boolean allowWatch = true;
        String name = "";
        int avatar, state;

        void clear() {
            human = null; cpu = auto = host = false; allowWatch = true; name = ""; avatar = 0; state = 0;
        }
    }

    static final class Table {
        final int id, deals;
        final Seat[] seats = new Seat[5];
        final List<Conn> watchers = new ArrayList<>();
        final Set<Conn> chat = new LinkedHashSet<>();
        final List<List<Integer>> hands = new ArrayList<>(), taken = new ArrayList<>();
        final List<int[]> trick = new ArrayList<>();    // {seat, card}
        final Set<Integer> exposed = new HashSet<>(), waiting = new HashSet<>();
        final int[] totals = new int[5];
        int phase;            // 0 between deals, 1 exposure, 2 play
        boolean playing;      // a system seat's card is on its way
        int dealNo, turn, leader, prevLeader, pigTaker, tricks;
        int asker, askerState; // pending EXIT_REQ: the asker's seat (0 none) and its state before 17

        Table(int id, int deals) {
            this.id = id;
            this.deals = deals;
            for (int i = 0; i <= 4; i++) { seats[i] = new Seat(); hands.add(new ArrayList<>()); taken.add(new ArrayList<>()); }
        }

        List<Conn> members() {
            List<Conn> l = new ArrayList<>();
            for (int i = 1; i <= 4; i++) if (seats[i].human != null) l.add(seats[i].human);
            l.addAll(watchers);
            return l;
        }

        void all(int code, Object... fields) { for (Conn m : members()) m.send(code, fields); }

        Object[] players() {
            List<Object> l = new ArrayList<>();
            for (int i = 1; i <= 4; i++) l.addAll(List.of(seats[i].name, seats[i].avatar, seats[i].state));
            return l.toArray();
        }

        int humans() {
            int n = 0;
            for (int i = 1; i <= 4; i++) if (seats[i].human != null) n++;
            return n;
        }

        boolean watchAllowed() {
            for (int i = 1; i <= 4; i++) if (seats[i].human != null && !seats[i].allowWatch) return false;
            return true;
        }

        /** Played by the server: computer, state-5, auto-play and taken-over seats. */
        boolean system(int i) { Seat s = seats[i]; return s.human == null || s.auto || s.host; }

        boolean ready() {
            if (phase != 0 || humans() == 0) return false;
            for (int i = 1; i <= 4; i++) if (seats[i].human != null && seats[i].state != 2) return false;
            return true;
        }

        void tryStart() { if (ready()) later(2 * pause, () -> { if (ready()) start(); }); }

        void start() {
            boolean filled = false;
            for (int i = 1; i <= 4; i++) {
                Seat s = seats[i];
                if (s.human == null && !s.cpu) { s.cpu = true; s.name = "电脑" + i; s.avatar = i % 5; s.state = 2; filled = true; }
            }
            if (filled) all(104, players());
            deal();
        }

        void deal() {
            dealNo++; phase = 1; tricks = 0; trick.clear(); exposed.clear();
            List<Integer> deck = new ArrayList<>();
            for (int c = 0; c < 52; c++) deck.add(c);
            Collections.shuffle(deck);
            for (int i = 1; i <= 4; i++) {
                List<Integer> h = new ArrayList<>(deck.subList(13 * (i - 1), 13 * i));
                Collections.sort(h);
                hands.set(i, h);
                taken.get(i).clear();
                if (seats[i].human != null) seats[i].human.send(106, dealNo, 13, h);
            }
            for (Conn w : watchers) w.send(106, dealNo, 0);
            for (int i = 1; i <= 4; i++) { seats[i].state = 3; all(105, i, 3); }
            for (int i = 1; i <= 4; i++) if (system(i)) { seats[i].state = 4; all(105, i, 4); }
            checkExposed();
        }

        /** When every seat has finished exposing, the play starts. */
        void checkExposed() {
            if (phase != 1) return;
            for (int i = 1; i <= 4; i++) if (seats[i].state != 4 && !system(i)) return;
            phase = 2;
            for (int i = 1; i <= 4; i++) {
                Seat s = seats[i];
                if (s.state == 5) continue;
                s.state = s.auto || s.host ? 16 : 1;
                all(105, i, s.state);
            }
            if (dealNo == 1) { for (int i = 1; i <= 4; i++) if (hands.get(i).contains(13)) leader = i; }
            else leader = pigTaker > 0 ? pigTaker : prevLeader;
            turn = leader;
            all(108, turn);
            runSystem();
        }

        void runSystem() {
            if (playing || phase != 2 || !system(turn)) return;
            playing = pause > 0;
            later(pause, () -> {
                playing = false;
                if (phase == 2 && system(turn)) { play(turn, pick(turn)); runSystem(); }
            });
        }

        /** The system's card: lowest of the led suit, else the lowest card; 梅花2 leads the first trick of the first deal. */
        int pick(int i) {
            List<Integer> h = hands.get(i);
            if (trick.isEmpty()) return dealNo == 1 && tricks == 0 && h.contains(13) ? 13 : h.get(0);
            int suit = trick.get(0)[1] / 13;
            for (int c : h) if (c / 13 == suit) return c;
            return h.get(0);
        }

        void play(int i, int c) {
            hands.get(i).remove((Integer) c);
            trick.add(new int[] {i, c});
            all(109, i, c);
            if (trick.size() < 4) { turn = i % 4 + 1; all(108, turn); return; }
            int[] best = trick.get(0);
            for (int[] p : trick) if (p[1] / 13 == best[1] / 13 && p[1] > best[1]) best = p;
            int taker = best[0];
            for (int[] p : trick) if (p[1] / 13 == 2 || p[1] == 49 || p[1] == 9 || p[1] == 21) taken.get(taker).add(p[1]);
            trick.clear();
            tricks++;
            all(110, taker);
            if (tricks == 13) endDeal();
            else { turn = taker; all(108, taker); }
        }

        void endDeal() {
            int[] sc = new int[5];
            pigTaker = 0;
            for (int i = 1; i <= 4; i++) {
                sc[i] = score(taken.get(i), exposed);
                totals[i] += sc[i];
                if (taken.get(i).contains(49)) pigTaker = i;
            }
            all(111, sc[1], sc[2], sc[3], sc[4], totals[1], totals[2], totals[3], totals[4]);
            phase = 0; prevLeader = leader; asker = 0; waiting.clear();
            boolean changed = false;
            for (int i = 1; i <= 4; i++) {
                Seat s = seats[i];
                if (s.human != null) { s.state = s.auto ? 2 : 0; s.host = false; }
                else {
                    if (s.state == 5) { s.name = "电脑" + i; s.avatar = i % 5; changed = true; }
                    s.state = 2;
                }
                all(105, i, s.state);
            }
            if (changed) all(104, players());
        }

        void auto(int i, boolean on) {
            Seat s = seats[i];
            s.auto = on;
            if (phase == 2) { s.state = on ? 16 : 1; all(105, i, s.state); runSystem(); }
            else if (phase == 1) { if (on && s.state == 3) { s.state = 4; all(105, i, 4); checkExposed(); } }
            else { s.state = on ? 2 : 0; all(105, i, s.state); if (on) tryStart(); }
        }

        void exitRequest(int i) {
            Seat s = seats[i];
            asker = i; askerState = s.state;
            s.state = 17;
            all(105, i, 17);
            waiting.clear();
            for (int j = 1; j <= 4; j++) {
                if (j != i && seats[j].human != null) { waiting.add(j); seats[j].human.send(114, i, s.name); }
            }
            if (waiting.isEmpty()) exitResult(1);
        }

        void exitResult(int agreed) {
            int i = asker;
            Seat s = seats[i];
            asker = 0; waiting.clear();
            s.state = phase == 2 ? (system(i) ? 16 : 1) : askerState;
            s.human.send(115, agreed);
            all(105, i, s.state);
            checkExposed();
        }

        void leave(Conn c, boolean sendLeft) {
            chat.remove(c);
            c.table = null;
            if (c.watching) { watchers.remove(c); if (sendLeft) c.send(116); return; }
            int i = c.seat;
            Seat s = seats[i];
            if (phase == 0) s.clear();
            else {    // 托管退出: the system plays the seat until the deal ends
                s.human = null; s.cpu = true; s.auto = s.host = false; s.state = 5;
                all(105, i, 5);
                if (asker == i) { asker = 0; waiting.clear(); }
                else if (asker != 0 && waiting.remove(i) && waiting.isEmpty()) exitResult(1);
            }
            if (sendLeft) c.send(116);
            all(104, players());
            if (humans() == 0) {
                phase = 0; dealNo = 0; pigTaker = prevLeader = 0; asker = 0; waiting.clear();
                for (int j = 1; j <= 4; j++) seats[j].clear();
                Arrays.fill(totals, 0);
                for (Conn w : watchers) { w.send(117, "该桌已经没有玩家，旁观结束。"); w.table = null; }
                watchers.clear();
                chat.clear();
                return;
            }
            if (phase == 1) checkExposed();
            else if (phase == 2) runSystem();
            else tryStart();
        }
    }
}
