/*
 * Pairs a device with its service list for Thrift-style transport. read fills device and services
 * by field id until the stop marker, building each Description in turn. write emits the non-null
 * fields in id order, writing the list element by element.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.FieldDescriptor;
import unnamed.ListDescriptor;
import unnamed.ListMetadata;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct: a device with the services it offers. Both fields count as present when
 * non-null.
 */
public class DeviceServices implements ReadWriteStruct, Serializable {
    private static final FieldDescriptor DEVICE_FIELD_DESC = new FieldDescriptor("device", (byte) 12, (short) 1);
    private static final FieldDescriptor SERVICES_FIELD_DESC = new FieldDescriptor("services", (byte) 15, (short) 2);
    public Device device;
    public List<Description> services;

    public DeviceServices() {
    }

    /**
     * Stores the given list reference itself, not a copy.
     */
    public DeviceServices(Device device, List<Description> services) {
        this.device = device;
        this.services = services;
    }

    public Device getDevice() {
        return this.device;
    }

    public List<Description> getServices() {
        return this.services;
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            if (field.id == 1 && field.type == 12) {
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 2 && field.type == 15) {
                // An empty list on the wire yields an empty, non-null list, so null (field absent)
                // and empty stay distinct across a round trip.
                ListDescriptor list = iprot.readListBegin();
                // Pre-sizing with the announced count avoids growth while the elements are added.
                this.services = new ArrayList<Description>(list.size);
                for (int i = 0; i < list.size; i++) {
                    Description d = new Description();
                    d.read(iprot);
                    this.services.add(d);
                }
                iprot.readListEnd();
            } else {
                // Other ids, and known ids with an unexpected type, are skipped whole to keep the
                // stream aligned.
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("DeviceServices"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.services != null) {
            oprot.writeFieldBegin(SERVICES_FIELD_DESC);
            // List header with element type 12 (struct) and the element count, which must equal
            // the number of Descriptions written below; elements carry no field headers of their
            // own.
            oprot.writeListBegin(new ListMetadata((byte) 12, this.services.size()));
            for (Description d : this.services) {
                d.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        return "DeviceServices(device:" + device + ", services:" + services + ")";
    }
}
