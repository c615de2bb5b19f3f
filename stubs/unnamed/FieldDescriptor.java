// Stand-in (thrift-style runtime): a field header (name, wire type, id).
package unnamed;

public class FieldDescriptor {
    public final String name;
    public final byte type;
    public final short id;

    public FieldDescriptor() {
        this("", (byte) 0, (short) 0);
    }

    public FieldDescriptor(String name, byte type, short id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }
}
