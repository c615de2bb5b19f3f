// Stand-in (thrift-style runtime): a set header (element type, size).
package unnamed;

public class SetMetadata {
    public final byte elemType;
    public final int size;

    public SetMetadata(byte elemType, int size) {
        this.elemType = elemType;
        this.size = size;
    }
}
