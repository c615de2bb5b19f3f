// Stand-in (thrift-style runtime): a StreamTransport over a TCP socket.
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketTransport extends StreamTransport {
    private Socket socket_;
    private final String host_;
    private final int port_;
    private final int connectTimeout_;
    private final int readTimeout_;

    /** An accepted, already connected socket. */
    public SocketTransport(Socket socket) {
        this(socket, null, 0, 0, 0);
    }

    /** Connects to host:port on open(); timeouts in ms, 0 waits without limit. */
    public SocketTransport(String host, int port, int connectTimeout, int readTimeout) {
        this(null, host, port, connectTimeout, readTimeout);
    }

    private SocketTransport(Socket socket, String host, int port, int connectTimeout, int readTimeout) {
        socket_ = socket;
        host_ = host;
        port_ = port;
        connectTimeout_ = connectTimeout;
        readTimeout_ = readTimeout;
        if (socket != null) {
            try {
                inputStream_ = socket.getInputStream();
                outputStream_ = socket.getOutputStream();
            } catch (IOException e) {
                close();
                throw new TransportException(TransportException.NOT_OPEN, e);
            }
        }
    }

    public Socket getSocket() {
        return socket_;
    }

    @Override
    public boolean isOpen() {
        return socket_ != null && socket_.isConnected() && !socket_.isClosed();
    }

    @Override
    public void open() {
        // An already open socket makes this return quietly, while libthrift's TSocket throws
        // ALREADY_OPEN; this stub also lacks TSocket's NOT_OPEN checks for a null or empty host
        // and an out-of-range port.
        if (isOpen()) {
            return;
        }
        try {
            socket_ = new Socket();
            socket_.setSoTimeout(readTimeout_);
            socket_.setTcpNoDelay(true);
            socket_.connect(new InetSocketAddress(host_, port_), connectTimeout_);
            inputStream_ = socket_.getInputStream();
            outputStream_ = socket_.getOutputStream();
        } catch (IOException e) {
            close();
            throw new TransportException(TransportException.NOT_OPEN, e);
        }
    }

    @Override
    public void close() {
        super.close();
        if (socket_ != null) {
            try {
                socket_.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
