// Stand-in (thrift-style runtime): a ServerTransport on a TCP server socket.
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServerTransport extends ServerTransport {
    private final ServerSocket serverSocket_;

    /** Binds port (0 picks a free one) on the host's address. */
    public SocketServerTransport(String host, int port) {
        try {
            serverSocket_ = new ServerSocket();
            serverSocket_.setReuseAddress(true);
            serverSocket_.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            throw new TransportException("Could not bind port " + port, e);
        }
    }

    public ServerSocket getServerSocket() {
        return serverSocket_;
    }

    @Override
    public void listen() {
    }

    /** Throws NOT_OPEN once the server socket is closed (a router then builds a new one). */
    @Override
    protected Transport acceptImpl() {
        try {
            Socket s = serverSocket_.accept();
            return new SocketTransport(s);
        } catch (IOException e) {
            throw new TransportException(serverSocket_.isClosed() ? TransportException.NOT_OPEN : TransportException.UNKNOWN, e);
        }
    }

    @Override
    public void close() {
        try {
            serverSocket_.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
