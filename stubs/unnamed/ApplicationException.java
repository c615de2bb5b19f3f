// Stand-in (thrift-style runtime): a service call failed at the other end; travels in place of
// the result as an EXCEPTION message (a struct of message 1 and type 2).
package unnamed;

public class ApplicationException extends ProtocolException {
    /**
     * Only four type codes are defined here, with the numbers libthrift's TApplicationException
     * gives them. read keeps whatever i32 code arrives, whether or not it is defined here.
     */
    public static final int UNKNOWN = 0;
    public static final int UNKNOWN_METHOD = 1;
    public static final int BAD_SEQUENCE_ID = 4;
    public static final int INTERNAL_ERROR = 6;

    private static final FieldDescriptor MESSAGE_FIELD = new FieldDescriptor("message", (byte) 11, (short) 1);
    private static final FieldDescriptor TYPE_FIELD = new FieldDescriptor("type", (byte) 8, (short) 2);

    private final int type_;

    public ApplicationException(int type, String message) {
        super(message);
        type_ = type;
    }

    public int getType() {
        return type_;
    }

    public static ApplicationException read(Protocol iprot) {
        String message = null;
        int type = UNKNOWN;
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            if (field.id == 1 && field.type == 11) {
                message = iprot.readString();
            } else if (field.id == 2 && field.type == 8) {
                type = iprot.readI32();
            } else {
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        return new ApplicationException(type, message);
    }

    public void write(Protocol oprot) {
        oprot.writeStructBegin(new StructDescriptor("ApplicationException"));
        if (getMessage() != null) {
            oprot.writeFieldBegin(MESSAGE_FIELD);
            oprot.writeString(getMessage());
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(TYPE_FIELD);
        oprot.writeI32(type_);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
