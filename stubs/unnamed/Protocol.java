// Stand-in (thrift-style runtime): reads and writes typed values on a Transport. A subclass
// overrides what it supports; the rest throws UnsupportedOperationException.
package unnamed;

/**
 * Every operation here has a default body that throws UnsupportedOperationException, where
 * libthrift's TProtocol declares them abstract; skip throws too unless a subclass overrides it, so
 * ProtocolUtil.skip fails on such a protocol, whereas libthrift's TProtocolUtil.skip reads past
 * the value through the protocol's own read calls.
 */
public abstract class Protocol {
    protected Transport trans_;

    protected Protocol(Transport trans) {
        trans_ = trans;
    }

    public Transport getTransport() {
        return trans_;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not supported by this protocol");
    }

    public void writeMessageBegin(MessageDescriptor message) { throw unsupported(); }
    public void writeMessageEnd() { throw unsupported(); }
    public void writeStructBegin(StructDescriptor struct) { throw unsupported(); }
    public void writeStructEnd() { throw unsupported(); }
    public void writeFieldBegin(FieldDescriptor field) { throw unsupported(); }
    public void writeFieldEnd() { throw unsupported(); }
    public void writeFieldStop() { throw unsupported(); }
    public void writeMapBegin(MapMetadata map) { throw unsupported(); }
    public void writeMapEnd() { throw unsupported(); }
    public void writeListBegin(ListMetadata list) { throw unsupported(); }
    public void writeListEnd() { throw unsupported(); }
    public void writeSetBegin(SetMetadata set) { throw unsupported(); }
    public void writeSetEnd() { throw unsupported(); }
    public void writeBool(boolean b) { throw unsupported(); }
    public void writeByte(byte b) { throw unsupported(); }
    public void writeI16(short i16) { throw unsupported(); }
    public void writeI32(int i32) { throw unsupported(); }
    public void writeI64(long i64) { throw unsupported(); }
    public void writeDouble(double dub) { throw unsupported(); }
    public void writeString(String str) { throw unsupported(); }
    public void writeBinary(byte[] buf) { throw unsupported(); }

    public MessageDescriptor readMessageBegin() { throw unsupported(); }
    public void readMessageEnd() { throw unsupported(); }
    public StructDescriptor readStructBegin() { throw unsupported(); }
    public void readStructEnd() { throw unsupported(); }
    public FieldDescriptor readFieldBegin() { throw unsupported(); }
    public void readFieldEnd() { throw unsupported(); }
    public MapMetadata readMapBegin() { throw unsupported(); }
    public void readMapEnd() { throw unsupported(); }
    public ListDescriptor readListBegin() { throw unsupported(); }
    public void readListEnd() { throw unsupported(); }
    public SetMetadata readSetBegin() { throw unsupported(); }
    public void readSetEnd() { throw unsupported(); }
    public boolean readBool() { throw unsupported(); }
    public byte readByte() { throw unsupported(); }
    public short readI16() { throw unsupported(); }
    public int readI32() { throw unsupported(); }
    public long readI64() { throw unsupported(); }
    public double readDouble() { throw unsupported(); }
    public String readString() { throw unsupported(); }
    public byte[] readBinary() { throw unsupported(); }

    /** Reads past one value of the given wire type (see ProtocolUtil.skip). */
    protected void skip(byte type) { throw unsupported(); }
}
