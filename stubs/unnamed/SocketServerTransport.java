// Stand-in (thrift-style runtime): a ServerTransport on a TCP server socket.
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServerTransport extends ServerTransport {
    private final ServerSocket serverSocket_;

    /** Binds port (0 picks a free one) on all interfaces. */
    public SocketServerTransport(int port) {
        try {
            serverSocket_ = new ServerSocket();
            serverSocket_.setReuseAddress(true);
            serverSocket_.bind(new InetSocketAddress(port));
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

    @Override
    protected Transport acceptImpl() {
        try {
            Socket s = serverSocket_.accept();
            return new StreamTransport(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            if (serverSocket_.isClosed()) {
                return null;
            }
            throw new TransportException(e);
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
