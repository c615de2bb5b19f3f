/*
 * Holds one optional string key and moves it through a Protocol as field 1, written only when
 * non-null and followed by the stop marker. read takes field 1 when its type matches and skips
 * every other field.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct: the key of a property a subscriber asks for.
 */
public class PropertySubscriptionInfo implements ReadWriteStruct, Serializable {
    private static final FieldDescriptor KEY_FIELD_DESC = new FieldDescriptor("key", (byte) 11, (short) 1);
    public String key;

    public PropertySubscriptionInfo() {
    }

    public PropertySubscriptionInfo(String key) {
        this.key = key;
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            // A field 1 with another type code is skipped too, leaving key as it was.
            if (field.id == 1 && field.type == 11) {
                this.key = iprot.readString();
            } else {
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("PropertySubscriptionInfo"));
        // With a null key only the struct name and stop marker go out, so a reader into a fresh
        // object keeps key null.
        if (this.key != null) {
            oprot.writeFieldBegin(KEY_FIELD_DESC);
            oprot.writeString(this.key);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
