/*
 * Holds one data-transfer session record with five fields (an int id, a string key, a long byte
 * total, a nested DeviceCallback and a string MIME type) and serializes it field by field through
 * a Protocol. The two primitive fields keep their "has been set" state in a two-slot boolean
 * array, while the three object fields count as set whenever they are non-null. read fills the
 * object from a stream of tagged fields and write emits them in id order, both using the static
 * FieldDescriptor constants for names, type codes and ids. equals, hashCode and compareTo walk the
 * same five fields in the same order.
 */
package com.amazon.whisperlink.service.data;

import com.amazon.whisperlink.service.DeviceCallback;

import java.io.Serializable;

import unnamed.CompareUtils;
import unnamed.FieldDescriptor;
import unnamed.HashCodeBuilder;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

public class Session implements ReadWriteStruct, Serializable {
    private static final FieldDescriptor SESSION_ID_FIELD_DESC;
    public int sessionId;
    public String dataKey;
    private static final FieldDescriptor DATA_KEY_FIELD_DESC;
    public long totalBytes;
    private static final FieldDescriptor TOTAL_BYTES_FIELD_DESC;
    public DeviceCallback dataExporter;
    private static final FieldDescriptor DATA_EXPORTER_FIELD_DESC;
    public String mimeType;
    private static final FieldDescriptor MIME_TYPE_FIELD_DESC;
    private static final int __SESSIONID_ISSET_ID = 0;
    private static final int __TOTALBYTES_ISSET_ID = 1;

    /**
     * Slot 0 tracks sessionId and slot 1 tracks totalBytes, matching __SESSIONID_ISSET_ID and
     * __TOTALBYTES_ISSET_ID. The accessors index it with the literals 0 and 1 directly, so those
     * constants and the literals must stay in step.
     */
    private boolean[] __isset_vector;

    public Session() {
        this.__isset_vector = new boolean[2];
    }

    /**
     * Marks sessionId and totalBytes as set even when they are passed 0, since for primitives the
     * flag, not the value, records presence. mimeType is left null and so counts as unset.
     */
    public Session(final int sessionId, final String dataKey, final long totalBytes, final DeviceCallback dataExporter) {
        this();
        this.sessionId = sessionId;
        this.setSessionIdIsSet(true);
        this.dataKey = dataKey;
        this.totalBytes = totalBytes;
        this.setTotalBytesIsSet(true);
        this.dataExporter = dataExporter;
    }

    /**
     * Relies on the copy constructor, so the nested DeviceCallback is duplicated while the strings
     * are shared as immutable references.
     */
    public Session deepCopy() {
        return new Session(this);
    }

    /**
     * Clears the primitive flags as well as zeroing the values, since a value of zero alone would
     * not mark them unset; the object fields become null.
     */
    public void clear() {
        this.setSessionIdIsSet(false);
        this.sessionId = 0;
        this.dataKey = null;
        this.setTotalBytesIsSet(false);
        this.totalBytes = 0L;
        this.dataExporter = null;
        this.mimeType = null;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(final int sessionId) {
        this.sessionId = sessionId;
        this.setSessionIdIsSet(true);
    }

    /**
     * Only the flag is cleared; sessionId keeps its old value, and write does not consult the
     * flag.
     */
    public void unsetSessionId() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetSessionId() {
        return this.__isset_vector[0];
    }

    public void setSessionIdIsSet(final boolean set_) {
        this.__isset_vector[0] = set_;
    }

    public String getDataKey() {
        return this.dataKey;
    }

    public void setDataKey(final String dataKey) {
        this.dataKey = dataKey;
    }

    public void unsetDataKey() {
        this.dataKey = null;
    }

    public boolean isSetDataKey() {
        return this.dataKey != null;
    }

    /**
     * Passing true does nothing here: a string field becomes set only by assigning a non-null
     * value.
     */
    public void setDataKeyIsSet(final boolean set_) {
        if (!set_) {
            this.dataKey = null;
        }
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setTotalBytes(final long totalBytes) {
        this.totalBytes = totalBytes;
        this.setTotalBytesIsSet(true);
    }

    public void unsetTotalBytes() {
        this.__isset_vector[1] = false;
    }

    public boolean isSetTotalBytes() {
        return this.__isset_vector[1];
    }

    public void setTotalBytesIsSet(final boolean set_) {
        this.__isset_vector[1] = set_;
    }

    public DeviceCallback getDataExporter() {
        return this.dataExporter;
    }

    public void setDataExporter(final DeviceCallback dataExporter) {
        this.dataExporter = dataExporter;
    }

    public void unsetDataExporter() {
        this.dataExporter = null;
    }

    public boolean isSetDataExporter() {
        return this.dataExporter != null;
    }

    public void setDataExporterIsSet(final boolean set_) {
        if (!set_) {
            this.dataExporter = null;
        }
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public void unsetMimeType() {
        this.mimeType = null;
    }

    public boolean isSetMimeType() {
        return this.mimeType != null;
    }

    public void setMimeTypeIsSet(final boolean set_) {
        if (!set_) {
            this.mimeType = null;
        }
    }

    @Override
    public boolean equals(final Object that) {
        return that != null && that instanceof Session && this.equals((Session) that);
    }

    /**
     * sessionId and totalBytes are compared by value alone, ignoring their set flags, so a fresh
     * Session equals one whose sessionId was explicitly set to 0. Each object field matches when
     * both sides are null, or both are non-null and equal; for example, dataKey null against "k"
     * returns false.
     */
    public boolean equals(final Session that) {
        if (that == null) {
            return false;
        }
        if (this.sessionId != that.sessionId) {
            return false;
        }
        final boolean this_present_dataKey = this.dataKey != null;
        final boolean that_present_dataKey = that.dataKey != null;
        if ((this_present_dataKey || that_present_dataKey) && (!this_present_dataKey || !that_present_dataKey || !this.dataKey.equals(that.dataKey))) {
            return false;
        }
        if (this.totalBytes != that.totalBytes) {
            return false;
        }
        final boolean this_present_dataExporter = this.dataExporter != null;
        final boolean that_present_dataExporter = that.dataExporter != null;
        if ((this_present_dataExporter || that_present_dataExporter) && (!this_present_dataExporter || !that_present_dataExporter || !this.dataExporter.equals(that.dataExporter))) {
            return false;
        }
        final boolean this_present_mimeType = this.mimeType != null;
        final boolean that_present_mimeType = that.mimeType != null;
        return (!this_present_mimeType && !that_present_mimeType) || (this_present_mimeType && that_present_mimeType && this.mimeType.equals(that.mimeType));
    }

    /**
     * Mirrors equals: each primitive is preceded by a constant true, and each object field by its
     * presence flag and then, when present, its value, so objects that are equal under equals hash
     * alike.
     */
    @Override
    public int hashCode() {
        final HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(true);
        hcb.append(this.sessionId);
        boolean present_dataKey = this.dataKey != null;
        hcb.append(present_dataKey);
        if (present_dataKey) {
            hcb.append(this.dataKey);
        }
        hcb.append(true);
        hcb.append(this.totalBytes);
        // The present_dataKey variable is reused here for dataExporter and below for mimeType.
        present_dataKey = (this.dataExporter != null);
        hcb.append(present_dataKey);
        if (present_dataKey) {
            hcb.append(this.dataExporter);
        }
        present_dataKey = (this.mimeType != null);
        hcb.append(present_dataKey);
        if (present_dataKey) {
            hcb.append(this.mimeType);
        }
        return hcb.toHashCode();
    }

    /**
     * other must be non-null, since getClass is called on it. Objects of different classes are
     * ordered by class name. Otherwise the fields are compared in id order, each first by whether
     * it is set and then, only when it is set in this object, by value; the first nonzero result
     * is returned.
     */
    public int compareTo(final Object other) {
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        }
        int lastComparison = 0;
        final Session typedOther = (Session) other;
        lastComparison = CompareUtils.compareTo(this.__isset_vector[0], typedOther.__isset_vector[0]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[0]) {
            lastComparison = CompareUtils.compareTo(this.sessionId, typedOther.sessionId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = CompareUtils.compareTo(this.dataKey != null, typedOther.dataKey != null);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.dataKey != null) {
            lastComparison = CompareUtils.compareTo(this.dataKey, typedOther.dataKey);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = CompareUtils.compareTo(this.__isset_vector[1], typedOther.__isset_vector[1]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[1]) {
            lastComparison = CompareUtils.compareTo(this.totalBytes, typedOther.totalBytes);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = CompareUtils.compareTo(this.dataExporter != null, typedOther.dataExporter != null);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.dataExporter != null) {
            // Delegates to DeviceCallback's own compareTo for the nested struct.
            lastComparison = this.dataExporter.compareTo(typedOther.dataExporter);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = CompareUtils.compareTo(this.mimeType != null, typedOther.mimeType != null);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.mimeType != null) {
            lastComparison = CompareUtils.compareTo(this.mimeType, typedOther.mimeType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads field headers until one has type 0, which ends the struct. Each field is dispatched by
     * its id, and a known id is decoded only when its type code matches the one its descriptor
     * declares: 8 with readI32, 11 with readString, 10 with readI64, 12 for a nested struct.
     * Anything else, including unknown ids, is skipped with ProtocolUtil.skip so the stream stays
     * aligned. Fields absent from the stream keep their current values, since nothing is cleared
     * first.
     */
    @Override
    public void read(final Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            final FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                case 1: {
                    if (field.type == 8) {
                        this.sessionId = iprot.readI32();
                        this.setSessionIdIsSet(true);
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                }
                case 2: {
                    if (field.type == 11) {
                        this.dataKey = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                }
                case 3: {
                    if (field.type == 10) {
                        this.totalBytes = iprot.readI64();
                        this.setTotalBytesIsSet(true);
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                }
                case 4: {
                    // A matching type builds a fresh DeviceCallback and lets it read its own
                    // fields, replacing any previous one.
                    if (field.type == 12) {
                        (this.dataExporter = new DeviceCallback()).read(iprot);
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                }
                case 5: {
                    if (field.type == 11) {
                        this.mimeType = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                }
                default: {
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                }
            }
            // Called for every field, whether decoded or skipped, to close the header opened by
            // readFieldBegin.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        this.validate();
    }

    /**
     * sessionId and totalBytes are always written, whatever their set flags. dataKey, dataExporter
     * and mimeType are written only when non-null, so a reader keeps its own values for those.
     * writeFieldStop ends the field list before the struct is closed.
     */
    @Override
    public void write(final Protocol oprot) throws ProtocolException {
        this.validate();
        oprot.writeStructBegin(new StructDescriptor("Session"));
        oprot.writeFieldBegin(Session.SESSION_ID_FIELD_DESC);
        oprot.writeI32(this.sessionId);
        oprot.writeFieldEnd();
        if (this.dataKey != null) {
            oprot.writeFieldBegin(Session.DATA_KEY_FIELD_DESC);
            oprot.writeString(this.dataKey);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(Session.TOTAL_BYTES_FIELD_DESC);
        oprot.writeI64(this.totalBytes);
        oprot.writeFieldEnd();
        if (this.dataExporter != null) {
            oprot.writeFieldBegin(Session.DATA_EXPORTER_FIELD_DESC);
            this.dataExporter.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.mimeType != null && this.mimeType != null) {
            oprot.writeFieldBegin(Session.MIME_TYPE_FIELD_DESC);
            oprot.writeString(this.mimeType);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * mimeType appears only when it is non-null, whereas dataKey and dataExporter always appear
     * and print null when absent.
     */
    @Override
    public String toString() {
        final StringBuffer ret = new StringBuffer("Session(");
        ret.append("sessionId:");
        ret.append(this.sessionId);
        ret.append(", ");
        ret.append("dataKey:");
        if (this.dataKey == null) {
            ret.append("null");
        } else {
            ret.append(this.dataKey);
        }
        ret.append(", ");
        ret.append("totalBytes:");
        ret.append(this.totalBytes);
        ret.append(", ");
        ret.append("dataExporter:");
        if (this.dataExporter == null) {
            ret.append("null");
        } else {
            ret.append(this.dataExporter);
        }
        if (this.mimeType != null) {
            ret.append(", ");
            ret.append("mimeType:");
            if (this.mimeType == null) {
                ret.append("null");
            } else {
                ret.append(this.mimeType);
            }
        }
        ret.append(")");
        return ret.toString();
    }

    public void validate() {
    }

    /**
     * Copies the set flags along with the values, so presence survives the copy. The nested
     * DeviceCallback is copied through its own copy constructor rather than shared, while the
     * strings are shared references.
     */
    public Session(final Session other) {
        this.__isset_vector = new boolean[2];
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        this.sessionId = other.sessionId;
        if (other.dataKey != null) {
            this.dataKey = other.dataKey;
        }
        this.totalBytes = other.totalBytes;
        if (other.dataExporter != null) {
            this.dataExporter = new DeviceCallback(other.dataExporter);
        }
        if (other.mimeType != null) {
            this.mimeType = other.mimeType;
        }
    }

    static {
        // Each descriptor pairs a field name with a type code and a field id. The ids and codes
        // must match the cases in read so that written fields are decoded again rather than
        // skipped.
        SESSION_ID_FIELD_DESC = new FieldDescriptor("sessionId", (byte) 8, (short) 1);
        DATA_KEY_FIELD_DESC = new FieldDescriptor("dataKey", (byte) 11, (short) 2);
        TOTAL_BYTES_FIELD_DESC = new FieldDescriptor("totalBytes", (byte) 10, (short) 3);
        DATA_EXPORTER_FIELD_DESC = new FieldDescriptor("dataExporter", (byte) 12, (short) 4);
        MIME_TYPE_FIELD_DESC = new FieldDescriptor("mimeType", (byte) 11, (short) 5);
    }
}
