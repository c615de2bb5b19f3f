// Stand-in (thrift-style runtime): a map header (key type, value type, size).
package unnamed;

public class MapMetadata {
    public final byte keyType;
    public final byte valueType;
    public final int size;

    public MapMetadata(byte keyType, byte valueType, int size) {
        this.keyType = keyType;
        this.valueType = valueType;
        this.size = size;
    }
}
