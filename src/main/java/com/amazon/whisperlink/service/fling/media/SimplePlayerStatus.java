/*
 * Holds a player's state as one int and reads and writes it as a Thrift-style struct with a single
 * field, id 1 of type 8 (Thrift's 32-bit integer code). read loops over incoming fields until the
 * stop marker, takes field 1 and skips any other, so fields it does not know leave the struct
 * unchanged. write emits field 1 and then the stop marker.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct: the state of a SimplePlayer, one of the constants below.
 */
public class SimplePlayerStatus implements ReadWriteStruct, Serializable {
    public static final int IDLE = 0;
    public static final int BUFFERING = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;
    public static final int FINISHED = 4;
    public static final int ERROR = 5;
    private static final FieldDescriptor STATE_FIELD_DESC = new FieldDescriptor("state", (byte) 8, (short) 1);
    /**
     * Not checked against the constants above; any int is stored and written as is.
     */
    public int state;

    public SimplePlayerStatus() {
    }

    public SimplePlayerStatus(int state) {
        this.state = state;
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            // Type 0 marks the end of the struct's fields.
            if (field.type == 0) {
                break;
            }
            // A field with id 1 but another type is skipped as well, so state keeps its prior
            // value.
            if (field.id == 1 && field.type == 8) {
                this.state = iprot.readI32();
            } else {
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("SimplePlayerStatus"));
        oprot.writeFieldBegin(STATE_FIELD_DESC);
        oprot.writeI32(this.state);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        return "SimplePlayerStatus(state:" + state + ")";
    }
}
