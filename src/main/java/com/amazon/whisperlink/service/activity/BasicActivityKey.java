/*
 * Holds an optional service id, activity id and description as three strings, and reads and writes
 * them field by field through a `Protocol`. A field counts as set only when it is non-null, so
 * every accessor, `equals`, `hashCode`, `compareTo` and `toString` treat null as "absent". `read`
 * loops over tagged fields until an end marker, keeping only the ones whose id and type it knows.
 * `write` emits just the non-null fields under the same ids. Both `read` and `write` call
 * `validate`, at the end and the start respectively.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.CompareUtils;
import unnamed.FieldDescriptor;
import unnamed.HashCodeBuilder;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

public class BasicActivityKey implements ReadWriteStruct, Serializable {
    /**
     * Each descriptor pairs a field name with type code 11 and its wire id (serviceId 1,
     * activityId 2, description 3); `read` matches on these same ids and type, so changing one
     * here without changing `read` breaks round trips.
     */
    private static final FieldDescriptor ACTIVITY_ID_FIELD_DESC = new FieldDescriptor("activityId", (byte) 11, (short) 2);
    private static final FieldDescriptor DESCRIPTION_FIELD_DESC = new FieldDescriptor("description", (byte) 11, (short) 3);
    private static final FieldDescriptor SERVICE_ID_FIELD_DESC = new FieldDescriptor("serviceId", (byte) 11, (short) 1);
    public String activityId;
    public String description;
    public String serviceId;

    public BasicActivityKey() {
    }

    public BasicActivityKey(String serviceId) {
        this();
        this.serviceId = serviceId;
    }

    /**
     * Copies only non-null fields and leaves the rest at their default null, so the new key equals
     * `other`; strings are immutable, so sharing the references is enough for `deepCopy`.
     */
    public BasicActivityKey(BasicActivityKey other) {
        if (other.serviceId != null) {
            this.serviceId = other.serviceId;
        }
        if (other.activityId != null) {
            this.activityId = other.activityId;
        }
        if (other.description != null) {
            this.description = other.description;
        }
    }

    public BasicActivityKey deepCopy() {
        return new BasicActivityKey(this);
    }

    public void clear() {
        this.serviceId = null;
        this.activityId = null;
        this.description = null;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void unsetServiceId() {
        this.serviceId = null;
    }

    public boolean isSetServiceId() {
        return this.serviceId != null;
    }

    /**
     * Passing true changes nothing, because a field can only become set by assigning it a non-null
     * string.
     */
    public void setServiceIdIsSet(boolean value) {
        if (!value) {
            this.serviceId = null;
        }
    }

    public String getActivityId() {
        return this.activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void unsetActivityId() {
        this.activityId = null;
    }

    public boolean isSetActivityId() {
        return this.activityId != null;
    }

    public void setActivityIdIsSet(boolean value) {
        if (!value) {
            this.activityId = null;
        }
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void unsetDescription() {
        this.description = null;
    }

    public boolean isSetDescription() {
        return this.description != null;
    }

    public void setDescriptionIsSet(boolean value) {
        if (!value) {
            this.description = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null || !(that instanceof BasicActivityKey)) {
            return false;
        }
        return equals((BasicActivityKey) that);
    }

    /**
     * Each field must be null on both sides, or non-null on both and equal by `String.equals`; for
     * example (s, null, null) equals (s, null, null) but not (s, "", null).
     */
    public boolean equals(BasicActivityKey that) {
        if (that == null) {
            return false;
        }
        boolean this_present_serviceId = true;
        boolean that_present_serviceId = true;
        if (this.serviceId == null) {
            this_present_serviceId = false;
        }
        if (that.serviceId == null) {
            that_present_serviceId = false;
        }
        // Returns false when exactly one side is null, or when both are present and differ; two
        // nulls pass through to the next field.
        if ((this_present_serviceId || that_present_serviceId) && (!this_present_serviceId || !that_present_serviceId || !this.serviceId.equals(that.serviceId))) {
            return false;
        }
        boolean this_present_activityId = true;
        boolean that_present_activityId = true;
        if (this.activityId == null) {
            this_present_activityId = false;
        }
        if (that.activityId == null) {
            that_present_activityId = false;
        }
        if ((this_present_activityId || that_present_activityId) && (!this_present_activityId || !that_present_activityId || !this.activityId.equals(that.activityId))) {
            return false;
        }
        boolean this_present_description = true;
        boolean that_present_description = true;
        if (this.description == null) {
            this_present_description = false;
        }
        if (that.description == null) {
            that_present_description = false;
        }
        // Both descriptions are absent and the earlier fields already matched, so the keys are
        // equal.
        if (!this_present_description && !that_present_description) {
            return true;
        }
        if (!this_present_description || !that_present_description || !this.description.equals(that.description)) {
            return false;
        }
        return true;
    }

    /**
     * Appends a presence flag before each non-null value and only the false flag for a null one,
     * so keys that are equal under `equals` feed the builder the same sequence.
     */
    @Override
    public int hashCode() {
        boolean z;
        boolean z2;
        HashCodeBuilder builder = new HashCodeBuilder();
        if (this.serviceId != null) {
            z = true;
        } else {
            z = false;
        }
        builder.append(z);
        if (this.serviceId != null) {
            builder.append(this.serviceId);
        }
        if (this.activityId != null) {
            z = true;
        } else {
            z = false;
        }
        builder.append(z);
        if (this.activityId != null) {
            builder.append(this.activityId);
        }
        if (this.description != null) {
            z2 = true;
        } else {
            z2 = false;
        }
        builder.append(z2);
        if (this.description != null) {
            builder.append(this.description);
        }
        return builder.toHashCode();
    }

    /**
     * A null `other` throws `NullPointerException` from `getClass`. Keys of different classes
     * order by class name. Otherwise fields are compared in the order serviceId, activityId,
     * description: presence first, then the values only when both are present, and the first
     * non-zero result wins.
     */
    public int compareTo(Object other) {
        if (getClass().equals(other.getClass())) {
            int lastComparison;
            BasicActivityKey typedOther = (BasicActivityKey) other;
            lastComparison = CompareUtils.compare(this.serviceId != null, typedOther.serviceId != null);
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (this.serviceId != null) {
                lastComparison = CompareUtils.compare(this.serviceId, typedOther.serviceId);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = CompareUtils.compare(this.activityId != null, typedOther.activityId != null);
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (this.activityId != null) {
                lastComparison = CompareUtils.compare(this.activityId, typedOther.activityId);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = CompareUtils.compare(this.description != null, typedOther.description != null);
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (this.description != null) {
                return CompareUtils.compare(this.description, typedOther.description);
            }
            return 0;
        }
        return getClass().getName().compareTo(other.getClass().getName());
    }

    /**
     * Fields are not cleared first, so any field missing from the stream keeps whatever value it
     * held before the call.
     */
    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor fieldDescriptor = iprot.readFieldBegin();
            // A field of type 0 ends the struct; `validate` runs only after the struct is closed.
            if (fieldDescriptor.type == (byte) 0) {
                iprot.readStructEnd();
                validate();
                return;
            }
            switch (fieldDescriptor.id) {
                case (short) 1:
                    // A known id arriving with an unexpected type is skipped rather than rejected,
                    // leaving the field unchanged.
                    if (fieldDescriptor.type != (byte) 11) {
                        ProtocolUtil.skip(iprot, fieldDescriptor.type);
                        break;
                    } else {
                        this.serviceId = iprot.readString();
                        break;
                    }
                case (short) 2:
                    if (fieldDescriptor.type != (byte) 11) {
                        ProtocolUtil.skip(iprot, fieldDescriptor.type);
                        break;
                    } else {
                        this.activityId = iprot.readString();
                        break;
                    }
                case (short) 3:
                    if (fieldDescriptor.type != (byte) 11) {
                        ProtocolUtil.skip(iprot, fieldDescriptor.type);
                        break;
                    } else {
                        this.description = iprot.readString();
                        break;
                    }
                // Unknown ids are skipped whole, so extra fields in the stream do not stop the
                // rest from being read.
                default:
                    ProtocolUtil.skip(iprot, fieldDescriptor.type);
                    break;
            }
            // Runs after every field, including skipped ones, to keep the protocol's begin and end
            // calls paired.
            iprot.readFieldEnd();
        }
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        // Runs before anything is written, so a check added to `validate` can stop a write before
        // partial output appears.
        validate();
        oprot.writeStructBegin(new StructDescriptor("BasicActivityKey"));
        // Only non-null fields are emitted; a null field is simply left out, and on the reading
        // side that field then keeps its previous value.
        if (this.serviceId != null) {
            oprot.writeFieldBegin(SERVICE_ID_FIELD_DESC);
            oprot.writeString(this.serviceId);
            oprot.writeFieldEnd();
        }
        if (!(this.activityId == null || this.activityId == null)) {
            oprot.writeFieldBegin(ACTIVITY_ID_FIELD_DESC);
            oprot.writeString(this.activityId);
            oprot.writeFieldEnd();
        }
        if (!(this.description == null || this.description == null)) {
            oprot.writeFieldBegin(DESCRIPTION_FIELD_DESC);
            oprot.writeString(this.description);
            oprot.writeFieldEnd();
        }
        // Ends the field list; `read`'s loop has no other way to know where the struct stops.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // `serviceId` is always printed, shown as "null" when unset, while the other two fields
        // appear only when non-null.
        StringBuffer sb = new StringBuffer("BasicActivityKey(");
        sb.append("serviceId:");
        if (this.serviceId == null) {
            sb.append("null");
        } else {
            sb.append(this.serviceId);
        }
        if (this.activityId != null) {
            sb.append(", ");
            sb.append("activityId:");
            if (this.activityId == null) {
                sb.append("null");
            } else {
                sb.append(this.activityId);
            }
        }
        if (this.description != null) {
            sb.append(", ");
            sb.append("description:");
            if (this.description == null) {
                sb.append("null");
            } else {
                sb.append(this.description);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Called from both `read` and `write`, so a check placed here applies on both paths.
     */
    public void validate() {
    }
}
