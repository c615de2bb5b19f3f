/*
 * Holds a connection record made of two Device endpoints, a source services hash string and an int
 * version, and moves it to and from a Protocol stream. read walks whatever fields the stream
 * delivers, and write emits them in id order 1 to 4; both run validate. Absence of the object
 * fields is shown by null, while the int field's presence lives in a one-slot boolean array that
 * the setters, read and clear keep in step. equals, hashCode and compareTo each visit the fields
 * in that same id order and treat a missing object field as different from any present one.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.HashCodeBuilder;
import unnamed.ReadWriteStruct;
import unnamed.CompareUtils;
import unnamed.ProtocolException;
import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolUtil;
import unnamed.StructDescriptor;

/**
 * Fields are public, so callers can assign them directly and bypass the setters; assigning
 * connectionInfoVersion that way does not raise its set flag.
 */
public class ConnectionInfo implements ReadWriteStruct, Serializable {
    /**
     * Index of connectionInfoVersion in __isset_vector; the array needs only this one slot because
     * the int is the only field that cannot use null to mean absent.
     */
    private static final int __CONNECTIONINFOVERSION_ISSET_ID = 0;
    private static final FieldDescriptor DESTINATION_FIELD_DESC;
    private static final FieldDescriptor SOURCE_FIELD_DESC;
    private static final FieldDescriptor SOURCE_SERVICES_HASH_FIELD_DESC;
    private static final FieldDescriptor CONNECTION_INFO_VERSION_FIELD_DESC;

    static {
        // Each descriptor pairs a field name with the type code write sends and the id read
        // switches on; read accepts 12 for the Device fields, 11 for the string and 8 for the int,
        // matching these codes.
        DESTINATION_FIELD_DESC = new FieldDescriptor("destination", (byte)12, (short)1);
        SOURCE_FIELD_DESC = new FieldDescriptor("source", (byte)12, (short)2);
        SOURCE_SERVICES_HASH_FIELD_DESC = new FieldDescriptor("sourceServicesHash", (byte)11, (short)3);
        CONNECTION_INFO_VERSION_FIELD_DESC = new FieldDescriptor("connectionInfoVersion", (byte)8, (short)4);
    }
    /**
     * A fresh object starts with the flag false, so its default 0 counts as unset until a setter,
     * the four-argument constructor or read marks it.
     */
    private boolean[] __isset_vector = new boolean[1];
    public Device destination;
    public Device source;
    public String sourceServicesHash;
    public int connectionInfoVersion;

    public ConnectionInfo() {
        ;
    }

    /**
     * Copies the set flag first, then builds new Device objects with Device's copy constructor so
     * the two records do not share endpoint instances; the String is shared, which is harmless
     * because Strings are immutable. A null argument throws NullPointerException at the arraycopy.
     */
    public ConnectionInfo(ConnectionInfo other) {
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if(other.destination != null) {
            this.destination = new Device(other.destination);
        }

        if(other.source != null) {
            this.source = new Device(other.source);
        }

        if(other.sourceServicesHash != null) {
            this.sourceServicesHash = other.sourceServicesHash;
        }

        this.connectionInfoVersion = other.connectionInfoVersion;
    }

    /**
     * Marks the version as set even when 0 is passed, so new ConnectionInfo(d, s, h, 0) reports
     * isSetConnectionInfoVersion true while the no-argument constructor reports false.
     */
    public ConnectionInfo(Device destination, Device source, String sourceServicesHash, int connectionInfoVersion) {
        this();
        this.destination = destination;
        this.source = source;
        this.sourceServicesHash = sourceServicesHash;
        this.connectionInfoVersion = connectionInfoVersion;
        this.__isset_vector[0] = true;
    }

    public ConnectionInfo deepCopy() {
        return new ConnectionInfo(this);
    }

    /**
     * Returns the object to its default-constructed state: null marks the three object fields
     * unset, and the version loses its flag as well as its value.
     */
    public void clear() {
        this.destination = null;
        this.source = null;
        this.sourceServicesHash = null;
        this.setConnectionInfoVersionIsSet(false);
        this.connectionInfoVersion = 0;
    }

    public Device getDestination() {
        return this.destination;
    }

    public void setDestination(Device destination) {
        this.destination = destination;
    }

    public void unsetDestination() {
        this.destination = null;
    }

    public boolean isSetDestination() {
        return this.destination != null;
    }

    /**
     * Only false has an effect, nulling the field; true cannot create a Device, so the field stays
     * as it was.
     */
    public void setDestinationIsSet(boolean value) {
        if(!value) {
            this.destination = null;
        }

    }

    public Device getSource() {
        return this.source;
    }

    public void setSource(Device source) {
        this.source = source;
    }

    public void unsetSource() {
        this.source = null;
    }

    public boolean isSetSource() {
        return this.source != null;
    }

    public void setSourceIsSet(boolean value) {
        if(!value) {
            this.source = null;
        }

    }

    public String getSourceServicesHash() {
        return this.sourceServicesHash;
    }

    public void setSourceServicesHash(String sourceServicesHash) {
        this.sourceServicesHash = sourceServicesHash;
    }

    public void unsetSourceServicesHash() {
        this.sourceServicesHash = null;
    }

    public boolean isSetSourceServicesHash() {
        return this.sourceServicesHash != null;
    }

    public void setSourceServicesHashIsSet(boolean value) {
        if(!value) {
            this.sourceServicesHash = null;
        }

    }

    public int getConnectionInfoVersion() {
        return this.connectionInfoVersion;
    }

    public void setConnectionInfoVersion(int connectionInfoVersion) {
        this.connectionInfoVersion = connectionInfoVersion;
        this.__isset_vector[0] = true;
    }

    /**
     * Lowers only the flag and leaves the stored number in place; equals, hashCode, toString and
     * write read connectionInfoVersion without checking the flag, so they still use it.
     */
    public void unsetConnectionInfoVersion() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetConnectionInfoVersion() {
        return this.__isset_vector[0];
    }

    public void setConnectionInfoVersionIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    /**
     * Sends any ConnectionInfo to the typed overload; null and other types give false.
     */
    public boolean equals(Object that) {
        return that != null && that instanceof ConnectionInfo? this.equals((ConnectionInfo)that):false;
    }

    /**
     * Compares fields in id order and stops at the first difference. Each object field must be
     * null on both sides, or present on both and equal, so a null destination never equals a
     * present one. The version is compared by value alone: two objects holding 0, one flagged set
     * and one not, are equal.
     */
    public boolean equals(ConnectionInfo that) {
        boolean this_present_destination = false;
        boolean that_present_destination = false;
        if(that == null) {
            return false;
        } else {
            boolean this_present_source = false;
            boolean that_present_source = false;
            boolean this_present_sourceServicesHash = false;
            boolean that_present_sourceServicesHash = false;
            this_present_destination = this.destination != null;
            that_present_destination = that.destination != null;
            if(this_present_destination || that_present_destination) {
                if(!this_present_destination || !that_present_destination) {
                    return false;
                }

                if(!this.destination.equals(that.destination)) {
                    return false;
                }
            }

            this_present_source = this.source != null;
            that_present_source = that.source != null;
            if(this_present_source || that_present_source) {
                if(!this_present_source || !that_present_source) {
                    return false;
                }

                if(!this.source.equals(that.source)) {
                    return false;
                }
            }

            this_present_sourceServicesHash = this.sourceServicesHash != null;
            that_present_sourceServicesHash = that.sourceServicesHash != null;
            if(this_present_sourceServicesHash || that_present_sourceServicesHash) {
                if(!this_present_sourceServicesHash || !that_present_sourceServicesHash) {
                    return false;
                }

                if(!this.sourceServicesHash.equals(that.sourceServicesHash)) {
                    return false;
                }
            }

            if(this.connectionInfoVersion != that.connectionInfoVersion) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Appends a presence boolean before each object field, so a null field and a present one add
     * different input. The version is always appended with presence fixed to true, in line with
     * equals, which also ignores its flag.
     */
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        boolean present_destination = this.destination != null;
        hcb.append(present_destination);
        if(present_destination) {
            hcb.append(this.destination);
        }

        boolean present_source = this.source != null;
        hcb.append(present_source);
        if(present_source) {
            hcb.append(this.source);
        }

        boolean present_sourceServicesHash = this.sourceServicesHash != null;
        hcb.append(present_sourceServicesHash);
        if(present_sourceServicesHash) {
            hcb.append(this.sourceServicesHash);
        }

        boolean present_connectionInfoVersion = true;
        hcb.append(present_connectionInfoVersion);
        if(present_connectionInfoVersion) {
            hcb.append(this.connectionInfoVersion);
        }

        return hcb.toHashCode();
    }

    /**
     * Objects of different classes are ordered by class name, and a null argument throws
     * NullPointerException from getClass. Otherwise the fields are compared in id order, first by
     * presence and then, when present, by value. Here the version's set flag takes part, so two
     * objects holding 0, one flagged and one not, compare non-zero although equals returns true
     * for them.
     */
    public int compareTo(Object that) {
        if(!this.getClass().equals(that.getClass())) {
            return this.getClass().getName().compareTo(that.getClass().getName());
        } else {
            ConnectionInfo typedThat = (ConnectionInfo)that;
            int lastComparison = CompareUtils.compareTo(this.isSetDestination(), typedThat.isSetDestination());
            if(lastComparison != 0) {
                return lastComparison;
            } else {
                if(this.isSetDestination()) {
                    lastComparison = this.destination.compareTo(typedThat.destination);
                    if(lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = CompareUtils.compareTo(this.isSetSource(), typedThat.isSetSource());
                if(lastComparison != 0) {
                    return lastComparison;
                } else {
                    if(this.isSetSource()) {
                        lastComparison = this.source.compareTo(typedThat.source);
                        if(lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = CompareUtils.compareTo(this.isSetSourceServicesHash(), typedThat.isSetSourceServicesHash());
                    if(lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if(this.isSetSourceServicesHash()) {
                            lastComparison = CompareUtils.compareTo(this.sourceServicesHash, typedThat.sourceServicesHash);
                            if(lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = CompareUtils.compareTo(this.__isset_vector[0], typedThat.__isset_vector[0]);
                        if(lastComparison != 0) {
                            return lastComparison;
                        } else {
                            if(this.__isset_vector[0]) {
                                lastComparison = CompareUtils.compareTo(this.connectionInfoVersion, typedThat.connectionInfoVersion);
                                if(lastComparison != 0) {
                                    return lastComparison;
                                }
                            }

                            return 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads field headers until one has type 0, which ends the struct and triggers validate.
     * Fields are matched by id. An unknown id, or a known id with an unexpected type code, is
     * passed to ProtocolUtil.skip so the stream stays aligned, and the current value is kept. The
     * object is not cleared first, so a field missing from the stream keeps whatever value it held
     * before read.
     */
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();

        while(true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if(field.type == 0) {
                iprot.readStructEnd();
                this.validate();
                return;
            }

            switch(field.id) {
                case 1:
                    if(field.type == 12) {
                        // A new Device is made for each occurrence, so a repeated id replaces the
                        // earlier value rather than merging into it.
                        this.destination = new Device();
                        this.destination.read(iprot);
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if(field.type == 12) {
                        this.source = new Device();
                        this.source.read(iprot);
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if(field.type == 11) {
                        this.sourceServicesHash = iprot.readString();
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if(field.type == 8) {
                        this.connectionInfoVersion = iprot.readI32();
                        // The flag is raised only after a type-8 read, so if field 4 is missing
                        // from the stream the flag keeps its earlier state.
                        this.setConnectionInfoVersionIsSet(true);
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    ProtocolUtil.skip(iprot, field.type);
            }

            // Every consumed field header is closed here, including skipped ones; the end header
            // returns earlier and never reaches this call.
            iprot.readFieldEnd();
        }
    }

    /**
     * Null object fields are left out of the stream, while the version is always written. A
     * default-constructed object therefore comes back from write and read as version 0 with
     * isSetConnectionInfoVersion true.
     */
    public void write(Protocol oprot) throws ProtocolException {
        this.validate();
        oprot.writeStructBegin(new StructDescriptor("ConnectionInfo"));
        if(this.destination != null) {
            oprot.writeFieldBegin(DESTINATION_FIELD_DESC);
            this.destination.write(oprot);
            oprot.writeFieldEnd();
        }

        if(this.source != null) {
            oprot.writeFieldBegin(SOURCE_FIELD_DESC);
            this.source.write(oprot);
            oprot.writeFieldEnd();
        }

        if(this.sourceServicesHash != null) {
            oprot.writeFieldBegin(SOURCE_SERVICES_HASH_FIELD_DESC);
            oprot.writeString(this.sourceServicesHash);
            oprot.writeFieldEnd();
        }

        oprot.writeFieldBegin(CONNECTION_INFO_VERSION_FIELD_DESC);
        oprot.writeI32(this.connectionInfoVersion);
        oprot.writeFieldEnd();
        // The stop marker must follow the last field, because the reading side keeps taking field
        // headers until it reaches the end-of-struct one.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Prints null for absent object fields and uses each Device's own toString; the version is
     * printed even when its flag is unset.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer("ConnectionInfo(");
        buffer.append("destination:");
        if(this.destination == null) {
            buffer.append("null");
        } else {
            buffer.append(this.destination);
        }

        buffer.append(", ");
        buffer.append("source:");
        if(this.source == null) {
            buffer.append("null");
        } else {
            buffer.append(this.source);
        }

        buffer.append(", ");
        buffer.append("sourceServicesHash:");
        if(this.sourceServicesHash == null) {
            buffer.append("null");
        } else {
            buffer.append(this.sourceServicesHash);
        }

        buffer.append(", ");
        buffer.append("connectionInfoVersion:").append(this.connectionInfoVersion);
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Performs no checks, so no field is required and both read and write accept any mix of
     * present and absent fields.
     */
    public void validate() {
        ;
    }
}
