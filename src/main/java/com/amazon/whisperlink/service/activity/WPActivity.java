/*
 * Moves an activity description through a Protocol as up to five optional fields. write emits each
 * non-null field with its descriptor, the key as a nested struct and type and accessLevel as their
 * int values, then the stop marker. read dispatches on field id and type, rebuilds each value and
 * skips the rest. The enum fields rely on getValue and findByValue mapping to and from the same
 * numbers.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct: an activity an application offers (its key and type), who may control it
 * and which store item and application it belongs to. Every field is present when non-null.
 */
public class WPActivity implements ReadWriteStruct, Serializable {
    /**
     * Ids 1 to 5 and the type codes here must match the checks in read, or written fields would be
     * skipped when read back.
     */
    private static final FieldDescriptor KEY_FIELD_DESC = new FieldDescriptor("key", (byte) 12, (short) 1);
    private static final FieldDescriptor TYPE_FIELD_DESC = new FieldDescriptor("type", (byte) 8, (short) 2);
    private static final FieldDescriptor ACCESS_LEVEL_FIELD_DESC = new FieldDescriptor("accessLevel", (byte) 8, (short) 3);
    private static final FieldDescriptor STORE_ID_FIELD_DESC = new FieldDescriptor("storeId", (byte) 11, (short) 4);
    private static final FieldDescriptor APPLICATION_ID_FIELD_DESC = new FieldDescriptor("applicationId", (byte) 11, (short) 5);
    public BasicActivityKey key;
    public ActivityType type;
    public ActivityAccessLevel accessLevel;
    public String storeId;
    public String applicationId;

    public WPActivity() {
    }

    /**
     * Leaves accessLevel, storeId and applicationId null, so write omits them.
     */
    public WPActivity(BasicActivityKey key, ActivityType type) {
        this.key = key;
        this.type = type;
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        // read never clears fields first, so a field missing from the input keeps whatever value
        // the object held before.
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            // A known id arriving with a different type code falls through to skip rather than
            // being misread.
            if (field.id == 1 && field.type == 12) {
                // A fresh BasicActivityKey is built and reads its own nested struct from the same
                // protocol.
                this.key = new BasicActivityKey();
                this.key.read(iprot);
            } else if (field.id == 2 && field.type == 8) {
                this.type = ActivityType.findByValue(iprot.readI32());
            } else if (field.id == 3 && field.type == 8) {
                this.accessLevel = ActivityAccessLevel.findByValue(iprot.readI32());
            } else if (field.id == 4 && field.type == 11) {
                this.storeId = iprot.readString();
            } else if (field.id == 5 && field.type == 11) {
                this.applicationId = iprot.readString();
            } else {
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("WPActivity"));
        if (this.key != null) {
            oprot.writeFieldBegin(KEY_FIELD_DESC);
            this.key.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.type != null) {
            oprot.writeFieldBegin(TYPE_FIELD_DESC);
            // The enum goes out as its int; read maps it back through ActivityType.findByValue.
            oprot.writeI32(this.type.getValue());
            oprot.writeFieldEnd();
        }
        if (this.accessLevel != null) {
            oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
            oprot.writeI32(this.accessLevel.getValue());
            oprot.writeFieldEnd();
        }
        if (this.storeId != null) {
            oprot.writeFieldBegin(STORE_ID_FIELD_DESC);
            oprot.writeString(this.storeId);
            oprot.writeFieldEnd();
        }
        if (this.applicationId != null) {
            oprot.writeFieldBegin(APPLICATION_ID_FIELD_DESC);
            oprot.writeString(this.applicationId);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
