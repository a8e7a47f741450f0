/*
 * Opens a socket to Phone.port and splits the traffic in two. send() writes a code byte followed
 * by int or UTF fields, while a daemon thread decodes every incoming message into a list and
 * queues it. expect() drains that queue until it finds a code and discards everything before it,
 * so callers use clear() when an older message with the same code could match. close() shuts the
 * socket, which makes the reader's blocking read throw and ends the thread.
 */
package room;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second person at the table: a plain socket client of the server stand-in. Each message it
 * receives is kept as its code followed by its fields.
 */
final class Guest implements AutoCloseable {
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Filled only by the reader thread and drained by expect and clear on the test thread, with
     * the blocking queue carrying the hand-off between them.
     */
    private final LinkedBlockingQueue<List<Object>> messages = new LinkedBlockingQueue<>();

    Guest() throws IOException {
        socket = new Socket("localhost", Phone.port);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    messages.add(read(in));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so a reader still blocked on an open socket never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Field layouts: 'i' an int, 'u' a UTF string, 'n' a count of ints that follow, 'p' the four seats.
     */
    private static List<Object> read(DataInputStream in) throws IOException {
        int code = in.readUnsignedByte();
        // Indexed by code minus 101, so only codes 101 to 117 decode; any other code throws
        // ArrayIndexOutOfBoundsException, which is not an IOException and ends the reader thread.
        String[] layouts = {"u", "n", "iiiiiiup", "p", "ii", "in", "ii", "i", "ii", "i", "iiiiiiii", "uu", "i", "iu", "i", "", "u"};
        List<Object> message = new ArrayList<>();
        message.add(code);
        for (char field : layouts[code - 101].toCharArray()) {
            if (field == 'i') {
                message.add(in.readInt());
            } else if (field == 'u') {
                message.add(in.readUTF());
            } else if (field == 'n') {
                // For code 102 each counted entry is three ints, so a count of 2 reads 6 ints;
                // every other code reads exactly count ints.
                int count = in.readInt() * (code == 102 ? 3 : 1);
                for (int index = 0; index < count; index++) {
                    message.add(in.readInt());
                }
            } else {
                // Layout 'p' reads a UTF string and two ints for each of four seats, twelve values
                // in all.
                for (int seat = 0; seat < 4; seat++) {
                    message.add(in.readUTF());
                    message.add(in.readInt());
                    message.add(in.readInt());
                }
            }
        }

        return message;
    }

    /**
     * Integer fields are written as ints and every other field is cast to String, so another type
     * throws ClassCastException after the code byte has already been written.
     */
    void send(int code, Object... fields) throws IOException {
        out.writeByte(code);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else {
                out.writeUTF((String) field);
            }
        }
        // Each message is flushed at once, so the server receives it without waiting for more
        // output.
        out.flush();
    }

    /**
     * Waits for the next message with that code, passing over the others.
     */
    List<Object> expect(int code) throws InterruptedException {
        // A ten-second deadline, checked between 100 ms polls, makes a message that never comes
        // fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<Object> message = messages.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && (Integer) message.get(0) == code) {
                return message;
            }
        }

        throw new AssertionError("no message " + code);
    }

    void clear() {
        messages.clear();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
