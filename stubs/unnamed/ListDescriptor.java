// Stand-in (thrift-style runtime): the list header as read back; the same thing as ListMetadata.
package unnamed;

public class ListDescriptor extends ListMetadata {
    public ListDescriptor(byte elemType, int size) {
        super(elemType, size);
    }
}
