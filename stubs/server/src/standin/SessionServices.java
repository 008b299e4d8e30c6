/*
 * Stand-in for the database server: cancelling a running request, and the counters of request 71.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * A reader thread takes the session's packets off the socket, so that a cancel (-184) is seen
 * while a request runs: it cancels the H2 command in progress and interrupts the session thread
 * (which ends a sleep or a lock wait). A request so cancelled that ends in an error is answered
 * with status -16229; one that ended well keeps its reply. A cancel with nothing running is
 * dropped, and the driver reads no reply to it. Request 71 answers the counters kept here.
 */
final class SessionServices {

    static final int PERF = 71;

    /** Request 71's property codes. */
    static final int CONNECTIONS_OPEN = 1;
    static final int CONNECTIONS_SERVED = 2;
    static final int REQUESTS_SERVED = 3;
    static final int SESSION_REQUESTS = 4;
    static final int REQUESTS_INTERRUPTED = 5;

    private static final int CANCEL = -184;
    private static final Object END = new Object();

    private static final AtomicInteger connectionsOpen = new AtomicInteger();
    private static final AtomicInteger connectionsServed = new AtomicInteger();
    private static final AtomicLong requestsServed = new AtomicLong();
    private static final AtomicLong requestsInterrupted = new AtomicLong();
    /** When counting began: the first connection. */
    private static final String since = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

    private final Session session;
    private final BlockingQueue<Object> requests = new LinkedBlockingQueue<>();
    private long sessionRequests;
    /** The session thread while it runs a request, else null; guarded by this. */
    private Thread running;
    private boolean cancelled;

    SessionServices(Session session) {
        this.session = session;
    }

    /** Starts the thread that reads the session's packets from in. */
    void listen(InputStream in, String name) {
        connectionsOpen.incrementAndGet();
        connectionsServed.incrementAndGet();
        Thread t = new Thread(() -> read(in), name + "-reader");
        t.setDaemon(true);
        t.start();
    }

    private void read(InputStream in) {
        try {
            Packet p;
            while ((p = Packet.read(in, session.bigEndian)) != null) {
                if (p.getInt(2) == CANCEL)
                    cancel();
                else
                    requests.add(p);
            }
        } catch (IOException | ServerError e) {
            // The socket closed or carried something that is not a packet: the session ends.
        } finally {
            connectionsOpen.decrementAndGet();
            requests.add(END);
        }
    }

    /** The next request, or null when the driver has gone. */
    Packet next() throws IOException {
        try {
            Object o = requests.take();
            return o == END ? null : (Packet)o;
        } catch (InterruptedException e) {
            throw new IOException("session thread interrupted", e);
        }
    }

    /** Runs the handler on the request; a cancel meanwhile turns an error reply into -16229. */
    Packet run(Packet request, Function<Packet, Packet> handler) {
        sessionRequests++;
        requestsServed.incrementAndGet();
        synchronized (this) {
            running = Thread.currentThread();
            cancelled = false;
        }
        Packet reply;
        try {
            reply = handler.apply(request);
        } finally {
            synchronized (this) {
                running = null;
                Thread.interrupted();
            }
        }
        if (cancelled && reply != null && reply.getInt(3) < 0) {
            requestsInterrupted.incrementAndGet();
            reply = session.error(request.getInt(2), new ServerError(ServerError.INTERRUPTED, "HY008",
                    "The request was interrupted by a cancel"));
        }
        return reply;
    }

    private synchronized void cancel() {
        if (running == null)
            return;
        cancelled = true;
        try {
            Connection c = session.connection();
            org.h2.engine.Session s = c.unwrap(org.h2.jdbc.JdbcConnection.class).getSession();
            if (s instanceof org.h2.engine.SessionLocal) {
                org.h2.command.Command command = ((org.h2.engine.SessionLocal)s).getCurrentCommand();
                if (command != null)
                    command.cancel();
            }
        } catch (ServerError | SQLException e) {
            // No user logged in yet: nothing runs in H2.
        }
        running.interrupt();
    }

    /**
     * 71: the map at word 5 (slot 1 its size, word 7 its capacity) asks for n properties, their
     * codes in slots 4 to n+3. The reply puts in their place, code by code, a word count and that
     * many words (0 for a code not kept), ends the fixed slots there (slot 2) and puts after them
     * the 16 characters of when counting began, ISO-8859-1.
     */
    Packet perf(Packet request) {
        session.connection();
        int n = request.getInt(5) - 3;
        long[] values = new long[Math.max(n, 0)];
        boolean[] known = new boolean[values.length];
        int used = 3;
        for (int i = 0; i < values.length; i++) {
            int code = request.getInt(8 + i);
            known[i] = code >= CONNECTIONS_OPEN && code <= REQUESTS_INTERRUPTED;
            values[i] = code == CONNECTIONS_OPEN ? connectionsOpen.get()
                    : code == CONNECTIONS_SERVED ? connectionsServed.get()
                    : code == REQUESTS_SERVED ? requestsServed.get()
                    : code == SESSION_REQUESTS ? sessionRequests
                    : code == REQUESTS_INTERRUPTED ? requestsInterrupted.get() : 0;
            used += known[i] ? 2 : 1;
        }
        int words = used + 4;
        if (words > request.getInt(7))
            return session.tooSmall(PERF, 7, words, false);
        Packet reply = Packet.reply(PERF, 16 + 4 * words, session.bigEndian);
        reply.setInt(5, words);
        reply.setInt(6, used);
        reply.setInt(7, words);
        int word = 8;
        for (int i = 0; i < values.length; i++) {
            reply.setInt(word++, known[i] ? 1 : 0);
            if (known[i])
                reply.setInt(word++, (int)Math.min(values[i], Integer.MAX_VALUE));
        }
        reply.putBytes(4 * (4 + used), Packet.latin1(since));
        return reply;
    }
}
