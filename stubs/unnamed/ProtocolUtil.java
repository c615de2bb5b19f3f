// Stand-in (thrift-style runtime): protocol helpers.
package unnamed;

public class ProtocolUtil {
    /** Reads past one value of the given wire type, e.g. a field this reader doesn't know. */
    public static void skip(Protocol prot, byte type) {
        prot.skip(type);
    }
}
