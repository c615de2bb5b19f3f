// Stand-in (thrift-style runtime): a struct that reads and writes itself through a Protocol.
package unnamed;

public interface ReadWriteStruct {
    void read(Protocol iprot) throws ProtocolException;

    void write(Protocol oprot) throws ProtocolException;
}
