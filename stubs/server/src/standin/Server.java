/*
 * Stand-in for the database server: the program that listens for the driver.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on a port of this machine (the first argument, else the system property standin.port,
 * else 1360) and serves each TCP connection in a Session of its own thread. Tests start it
 * in-process with {@link #start(int)}.
 */
public final class Server {

    private static Users users;
    private static final AtomicInteger sessions = new AtomicInteger();

    private Server() {
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("standin.port", "1360");
        ServerSocket listener = bind(Integer.parseInt(port.trim()));
        System.out.println("Stand-in database server listening on " + listener.getLocalSocketAddress());
        accept(listener);
    }

    /**
     * Starts the server in this JVM on the port (0 takes a free one) and returns the bound port.
     * Its threads are daemons.
     */
    public static int start(int port) throws IOException {
        ServerSocket listener = bind(port);
        Thread t = new Thread(() -> accept(listener), "standin-listener-" + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    private static ServerSocket bind(int port) throws IOException {
        synchronized (Server.class) {
            if (users == null)
                users = Users.load();
        }
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    private static void accept(ServerSocket listener) {
        try (ServerSocket l = listener) {
            while (true) {
                Socket s = l.accept();
                s.setTcpNoDelay(true);
                Thread t = new Thread(new Session(s, users), "standin-session-" + sessions.incrementAndGet());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            System.err.println("Stand-in database server stopped: " + e);
        }
    }
}
