/*
 * Carries a service-selection filter between devices in a Thrift-style encoding. read fills the
 * public fields from a Protocol field by field until the stop marker. write emits only the fields
 * that count as present, in id order, followed by the stop marker. The one primitive field,
 * unavailable, tracks its presence in a one-slot flag array that read sets and write consults.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct selecting services: by service id and/or device, optionally including
 * unavailable ones. sid and device count as present when non-null.
 */
public class DescriptionFilter implements ReadWriteStruct, Serializable {
    private static final FieldDescriptor SID_FIELD_DESC = new FieldDescriptor("sid", (byte) 11, (short) 1);
    private static final FieldDescriptor DEVICE_FIELD_DESC = new FieldDescriptor("device", (byte) 12, (short) 2);
    private static final FieldDescriptor UNAVAILABLE_FIELD_DESC = new FieldDescriptor("unavailable", (byte) 2, (short) 3);
    /**
     * Slot 0 is set when unavailable is read from the wire; assigning the public field directly
     * does not touch it.
     */
    private boolean[] __isset_vector = new boolean[1];
    public String sid;
    public Device device;
    public boolean unavailable;

    public DescriptionFilter() {
    }

    public DescriptionFilter(String sid, Device device) {
        this.sid = sid;
        this.device = device;
    }

    public String getSid() {
        return this.sid;
    }

    public Device getDevice() {
        return this.device;
    }

    public boolean isUnavailable() {
        return this.unavailable;
    }

    public boolean isSetUnavailable() {
        return this.__isset_vector[0];
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            // Type 0 is the stop marker that ends the struct; without this break the loop would
            // keep reading past the struct's last field.
            if (field.type == 0) {
                break;
            }
            if (field.id == 1 && field.type == 11) {
                this.sid = iprot.readString();
            } else if (field.id == 2 && field.type == 12) {
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 3 && field.type == 2) {
                this.unavailable = iprot.readBool();
                // Setting the flag lets an explicit false survive a read-then-write round trip,
                // since write drops a false that was never flagged.
                this.__isset_vector[0] = true;
            } else {
                // Unknown ids, and known ids carrying an unexpected type, are skipped whole so the
                // stream stays aligned for the next field.
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("DescriptionFilter"));
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        // Written when flagged or true: a true assigned straight to the public field is still
        // sent, while an unflagged false is left out and the reader keeps its default false.
        if (isSetUnavailable() || this.unavailable) {
            oprot.writeFieldBegin(UNAVAILABLE_FIELD_DESC);
            oprot.writeBool(this.unavailable);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        return "DescriptionFilter(sid:" + sid + ", device:" + device + ", unavailable:" + unavailable + ")";
    }
}
