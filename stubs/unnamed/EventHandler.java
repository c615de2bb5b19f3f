// Stand-in (thrift-style runtime): a server's hooks around serving and each connection.
package unnamed;

public interface EventHandler {
    void preServe();

    EventContext createContext(Protocol input, Protocol output);

    void deleteContext(EventContext context, Protocol input, Protocol output);

    void processContext(EventContext context, Transport inputTransport, Transport outputTransport);
}
