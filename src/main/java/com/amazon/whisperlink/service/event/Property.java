/*
 * Holds a key and a value, both optional strings, and moves them through a Protocol as fields 1
 * and 2. Each is written only when non-null and read back by id and type, with other fields
 * skipped. equals and compareTo treat null as a value of its own.
 */
package com.amazon.whisperlink.service.event;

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
 * Thrift-style struct: one published property, a key and its value (either may be absent).
 */
public class Property implements ReadWriteStruct, Serializable, Comparable<Object> {
    private static final FieldDescriptor KEY_FIELD_DESC = new FieldDescriptor("key", (byte) 11, (short) 1);
    private static final FieldDescriptor VALUE_FIELD_DESC = new FieldDescriptor("value", (byte) 11, (short) 2);
    public String key;
    public String value;

    public Property() {
    }

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Shares the two strings with the source, which is enough because strings cannot change.
     */
    public Property(Property other) {
        this(other.key, other.value);
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Property && equals((Property) that);
    }

    /**
     * Null-safe per field: two nulls match, but a null against a string does not. A null argument
     * gives false.
     */
    public boolean equals(Property that) {
        return that != null && (key == null ? that.key == null : key.equals(that.key))
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals.
        return new HashCodeBuilder().append(key).append(value).toHashCode();
    }

    /** By class name when the classes differ, else by key, then value; absent sorts first. */
    @Override
    public int compareTo(Object that) {
        if (!getClass().equals(that.getClass())) {
            return getClass().getName().compareTo(that.getClass().getName());
        }
        Property other = (Property) that;
        int c;
        // Key presence decides first; when both keys are set, their comparison decides; when both
        // are null, c stays 0 and the value is checked next. For example, ("a", null) against
        // ("b", "x") is settled by "a" versus "b" before either value is looked at.
        if ((c = CompareUtils.compare(key != null, other.key != null)) != 0
                || (key != null && (c = CompareUtils.compare(key, other.key)) != 0)) {
            return c;
        }
        // Same pattern for value: differing presence decides, and two null values end the
        // comparison with 0, so (null, null) compares equal to (null, null).
        if ((c = CompareUtils.compare(value != null, other.value != null)) != 0 || value == null) {
            return c;
        }
        return CompareUtils.compare(value, other.value);
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            // Each field is taken only when both id and type match the descriptors above; anything
            // else is skipped.
            if (field.id == 1 && field.type == 11) {
                this.key = iprot.readString();
            } else if (field.id == 2 && field.type == 11) {
                this.value = iprot.readString();
            } else {
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("Property"));
        // A null field is left out entirely, so a fresh Property reading it back gets null there
        // too.
        if (this.key != null) {
            oprot.writeFieldBegin(KEY_FIELD_DESC);
            oprot.writeString(this.key);
            oprot.writeFieldEnd();
        }
        if (this.value != null) {
            oprot.writeFieldBegin(VALUE_FIELD_DESC);
            oprot.writeString(this.value);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        return "Property(key:" + key + ", value:" + value + ")";
    }
}
