/*
 * Names a callback endpoint and moves it in Thrift-style form. read fills the four reference
 * fields by id until the stop marker, and write emits the non-null ones in id order. equals,
 * hashCode and compareTo treat null as absent. Device and Description are nested structs, so
 * reading, writing, copying and ordering those two fields are handed to their own read, write,
 * copy constructor and compareTo, while the two strings are handled inline.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.CompareUtils;
import unnamed.FieldDescriptor;
import unnamed.HashCodeBuilder;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct naming a callback: the device it runs on and the callback service there,
 * plus the channel to reach it on. Every field counts as present when non-null.
 */
public class DeviceCallback implements ReadWriteStruct, Serializable {
    private static final FieldDescriptor DEVICE_FIELD_DESC = new FieldDescriptor("device", (byte) 12, (short) 1);
    private static final FieldDescriptor CALLBACK_SERVICE_FIELD_DESC = new FieldDescriptor("callbackService", (byte) 12, (short) 2);
    private static final FieldDescriptor COMM_CHANNEL_ID_FIELD_DESC = new FieldDescriptor("commChannelId", (byte) 11, (short) 3);
    private static final FieldDescriptor CONN_INFO_FIELD_DESC = new FieldDescriptor("connInfo", (byte) 11, (short) 4);
    public Device device;
    public Description callbackService;
    public String commChannelId;
    public String connInfo;

    public DeviceCallback() {
    }

    /**
     * Leaves commChannelId and connInfo null, so write omits them until they are set.
     */
    public DeviceCallback(Device device, Description callbackService) {
        this.device = device;
        this.callbackService = callbackService;
    }

    /** Deep copy: device and callbackService are copied too. */
    public DeviceCallback(DeviceCallback other) {
        if (other.device != null) {
            this.device = new Device(other.device);
        }
        if (other.callbackService != null) {
            this.callbackService = new Description(other.callbackService);
        }
        // Strings are shared rather than copied since they are immutable.
        this.commChannelId = other.commChannelId;
        this.connInfo = other.connInfo;
    }

    public DeviceCallback deepCopy() {
        return new DeviceCallback(this);
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Description getCallbackService() {
        return this.callbackService;
    }

    public String getCommChannelId() {
        return this.commChannelId;
    }

    public void setCommChannelId(String commChannelId) {
        this.commChannelId = commChannelId;
    }

    public String getConnInfo() {
        return this.connInfo;
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equality: two nulls match, a null never matches a non-null, and otherwise
        // a.equals(b) decides.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof DeviceCallback && equals((DeviceCallback) that);
    }

    public boolean equals(DeviceCallback that) {
        // Every field takes part: two callbacks with equal devices and services but different
        // connInfo are unequal. Nested structs compare through Device.equals and
        // Description.equals, so Device's presence rules apply inside.
        return that != null && same(device, that.device) && same(callbackService, that.callbackService)
                && same(commChannelId, that.commChannelId) && same(connInfo, that.connInfo);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, in the same order, so equal callbacks hash
        // alike; nulls are passed to HashCodeBuilder as they are.
        return new HashCodeBuilder().append(device).append(callbackService).append(commChannelId).append(connInfo).toHashCode();
    }

    /**
     * Orders by class name when the classes differ, else field by field in id order, presence
     * before value.
     */
    public int compareTo(Object that) {
        if (!getClass().equals(that.getClass())) {
            return getClass().getName().compareTo(that.getClass().getName());
        }
        DeviceCallback other = (DeviceCallback) that;
        int c;
        // Example: a callback with no device is ordered apart from one that has a device before
        // any other field is looked at; when both have devices, Device.compareTo decides, and
        // later fields count only on a tie.
        if ((c = CompareUtils.compare(device != null, other.device != null)) != 0
                || (device != null && (c = device.compareTo(other.device)) != 0)) {
            return c;
        }
        if ((c = CompareUtils.compare(callbackService != null, other.callbackService != null)) != 0
                || (callbackService != null && (c = callbackService.compareTo(other.callbackService)) != 0)) {
            return c;
        }
        if ((c = CompareUtils.compare(commChannelId != null, other.commChannelId != null)) != 0
                || (commChannelId != null && (c = CompareUtils.compare(commChannelId, other.commChannelId)) != 0)) {
            return c;
        }
        // Returns c when presence differs or neither has connInfo; only two non-null strings reach
        // the text comparison.
        if ((c = CompareUtils.compare(connInfo != null, other.connInfo != null)) != 0 || connInfo == null) {
            return c;
        }
        return CompareUtils.compare(connInfo, other.connInfo);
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
                // Each nested struct is read into a fresh object, so an earlier value is replaced,
                // not merged into.
                this.device = new Device();
                this.device.read(iprot);
            } else if (field.id == 2 && field.type == 12) {
                this.callbackService = new Description();
                this.callbackService.read(iprot);
            } else if (field.id == 3 && field.type == 11) {
                this.commChannelId = iprot.readString();
            } else if (field.id == 4 && field.type == 11) {
                this.connInfo = iprot.readString();
            } else {
                // Unknown ids, and known ids with another type, are skipped.
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        // Fields go out in id order and null ones are omitted, so a reader leaves them null.
        oprot.writeStructBegin(new StructDescriptor("DeviceCallback"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.callbackService != null) {
            oprot.writeFieldBegin(CALLBACK_SERVICE_FIELD_DESC);
            this.callbackService.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.commChannelId != null) {
            oprot.writeFieldBegin(COMM_CHANNEL_ID_FIELD_DESC);
            oprot.writeString(this.commChannelId);
            oprot.writeFieldEnd();
        }
        if (this.connInfo != null) {
            oprot.writeFieldBegin(CONN_INFO_FIELD_DESC);
            oprot.writeString(this.connInfo);
            oprot.writeFieldEnd();
        }
        // The stop field closes the struct; read loops until it sees this marker.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Nested structs print through their own toString, so the result includes full device and
        // service details.
        return "DeviceCallback(device:" + device + ", callbackService:" + callbackService + ", commChannelId:"
                + commChannelId + ", connInfo:" + connInfo + ")";
    }
}
