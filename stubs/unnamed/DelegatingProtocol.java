// Stand-in (thrift-style runtime): hands the wire format to a libthrift protocol, converting
// descriptors and binary values and turning libthrift's checked exceptions into this runtime's.
package unnamed;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public abstract class DelegatingProtocol extends Protocol {
    private final TProtocol p;

    protected DelegatingProtocol(Transport trans, TProtocol wire) {
        super(trans);
        p = wire;
    }

    /** The libthrift view of a Transport; this runtime's exceptions pass through it unchanged. */
    protected static TTransport adapt(final Transport trans) {
        // Only these six calls reach the Transport. Any other TTransport method that libthrift
        // calls runs TTransport's own default.
        return new TTransport() {
            public boolean isOpen() { return trans.isOpen(); }
            public void open() { trans.open(); }
            public void close() { trans.close(); }
            public int read(byte[] buf, int off, int len) { return trans.read(buf, off, len); }
            public void write(byte[] buf, int off, int len) { trans.write(buf, off, len); }
            public void flush() { trans.flush(); }
        };
    }

    private interface Op<T> { T run() throws TException; }
    private interface VoidOp { void run() throws TException; }

    /**
     * A TTransportException keeps its type code. Any other TException, a TProtocolException
     * included, becomes a ProtocolException with only its message and cause, so its type code is
     * dropped.
     */
    private static <T> T get(Op<T> op) {
        try {
            return op.run();
        } catch (TTransportException e) {
            throw new TransportException(e.getType(), e.getMessage(), e);
        } catch (TException e) {
            throw new ProtocolException(e.getMessage(), e);
        }
    }

    private static void run(final VoidOp op) {
        get(() -> { op.run(); return null; });
    }

    @Override public void writeMessageBegin(MessageDescriptor m) { run(() -> p.writeMessageBegin(new TMessage(m.name, m.type, m.seqid))); }
    @Override public void writeMessageEnd() { run(p::writeMessageEnd); }
    @Override public void writeStructBegin(StructDescriptor s) { run(() -> p.writeStructBegin(new TStruct(s.name))); }
    @Override public void writeStructEnd() { run(p::writeStructEnd); }
    @Override public void writeFieldBegin(FieldDescriptor f) { run(() -> p.writeFieldBegin(new TField(f.name, f.type, f.id))); }
    @Override public void writeFieldEnd() { run(p::writeFieldEnd); }
    @Override public void writeFieldStop() { run(p::writeFieldStop); }
    @Override public void writeMapBegin(MapMetadata m) { run(() -> p.writeMapBegin(new TMap(m.keyType, m.valueType, m.size))); }
    @Override public void writeMapEnd() { run(p::writeMapEnd); }
    @Override public void writeListBegin(ListMetadata l) { run(() -> p.writeListBegin(new TList(l.elemType, l.size))); }
    @Override public void writeListEnd() { run(p::writeListEnd); }
    @Override public void writeSetBegin(SetMetadata s) { run(() -> p.writeSetBegin(new TSet(s.elemType, s.size))); }
    @Override public void writeSetEnd() { run(p::writeSetEnd); }
    @Override public void writeBool(boolean b) { run(() -> p.writeBool(b)); }
    @Override public void writeByte(byte b) { run(() -> p.writeByte(b)); }
    @Override public void writeI16(short i) { run(() -> p.writeI16(i)); }
    @Override public void writeI32(int i) { run(() -> p.writeI32(i)); }
    @Override public void writeI64(long i) { run(() -> p.writeI64(i)); }
    @Override public void writeDouble(double d) { run(() -> p.writeDouble(d)); }
    @Override public void writeString(String s) { run(() -> p.writeString(s)); }
    @Override public void writeBinary(byte[] b) { run(() -> p.writeBinary(ByteBuffer.wrap(b))); }

    @Override public MessageDescriptor readMessageBegin() {
        TMessage m = get(p::readMessageBegin);
        return new MessageDescriptor(m.name, m.type, m.seqid);
    }
    @Override public void readMessageEnd() { run(p::readMessageEnd); }
    @Override public StructDescriptor readStructBegin() { return new StructDescriptor(get(p::readStructBegin).name); }
    @Override public void readStructEnd() { run(p::readStructEnd); }
    @Override public FieldDescriptor readFieldBegin() {
        TField f = get(p::readFieldBegin);
        return new FieldDescriptor(f.name, f.type, f.id);
    }
    @Override public void readFieldEnd() { run(p::readFieldEnd); }
    @Override public MapMetadata readMapBegin() {
        TMap m = get(p::readMapBegin);
        return new MapMetadata(m.keyType, m.valueType, m.size);
    }
    @Override public void readMapEnd() { run(p::readMapEnd); }
    @Override public ListDescriptor readListBegin() {
        TList l = get(p::readListBegin);
        return new ListDescriptor(l.elemType, l.size);
    }
    @Override public void readListEnd() { run(p::readListEnd); }
    @Override public SetMetadata readSetBegin() {
        TSet s = get(p::readSetBegin);
        return new SetMetadata(s.elemType, s.size);
    }
    @Override public void readSetEnd() { run(p::readSetEnd); }
    @Override public boolean readBool() { return get(p::readBool); }
    @Override public byte readByte() { return get(p::readByte); }
    @Override public short readI16() { return get(p::readI16); }
    @Override public int readI32() { return get(p::readI32); }
    @Override public long readI64() { return get(p::readI64); }
    @Override public double readDouble() { return get(p::readDouble); }
    @Override public String readString() { return get(p::readString); }
    @Override public byte[] readBinary() {
        // The bytes from the buffer's position to its limit are copied into a new array that
        // shares no memory with libthrift's buffer.
        ByteBuffer bb = get(p::readBinary);
        byte[] out = new byte[bb.remaining()];
        bb.get(out);
        return out;
    }

    /**
     * Skipping is libthrift's TProtocolUtil.skip run on the wrapped protocol, so the skipped
     * values are read straight from the libthrift format, not through this class's read methods.
     */
    @Override protected void skip(byte type) { run(() -> TProtocolUtil.skip(p, type)); }
}
