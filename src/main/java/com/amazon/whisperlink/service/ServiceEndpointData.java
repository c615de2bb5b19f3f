/*
 * Writes an empty struct, only its name and the stop marker. On read it discards every field until
 * the stop marker, so no data survives a round trip.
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
 * Thrift-style struct with no fields the code reads; fields sent by a peer are skipped.
 */
public class ServiceEndpointData implements ReadWriteStruct, Serializable {
    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            // Skipping consumes the field's body by its declared type, so the next readFieldBegin
            // lands on the following header.
            ProtocolUtil.skip(iprot, field.type);
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("ServiceEndpointData"));
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
