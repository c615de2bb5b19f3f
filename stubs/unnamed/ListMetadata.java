// Stand-in (thrift-style runtime): a list header (element type, size).
package unnamed;

public class ListMetadata {
    public final byte elemType;
    public final int size;

    public ListMetadata(byte elemType, int size) {
        this.elemType = elemType;
        this.size = size;
    }
}
