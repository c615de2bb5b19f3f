// Stand-in (thrift-style runtime): the header of a service call or reply (name, kind, sequence id).
package unnamed;

public class MessageDescriptor {
    public static final byte CALL = 1;
    public static final byte REPLY = 2;
    public static final byte EXCEPTION = 3;

    public final String name;
    public final byte type;
    public final int seqid;

    public MessageDescriptor(String name, byte type, int seqid) {
        this.name = name;
        this.type = type;
        this.seqid = seqid;
    }
}
