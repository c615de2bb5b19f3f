/*
 * Holds a subscription id, an expiry time in milliseconds, a result code, a reason code and a list
 * of Property records, and moves them to and from a Protocol stream as numbered fields 1 to 5.
 * Reference fields count as unset when null, while the primitive expiry time keeps a separate flag
 * in __isset_vector that the setters, clear, read and compareTo update or consult. read fills
 * whatever known ids arrive and skips the rest, and write emits the fields in id order followed by
 * a stop marker. equals, hashCode and compareTo walk the fields in that same id order.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.HashCodeBuilder;
import unnamed.ReadWriteStruct;
import unnamed.CompareUtils;
import unnamed.ProtocolException;
import unnamed.FieldDescriptor;
import unnamed.ListDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolUtil;
import unnamed.StructDescriptor;

public class SubscriptionReply implements ReadWriteStruct, Serializable {
    /**
     * Descriptors built in the static block; each pairs a field name with the type code and id
     * that write places before the value.
     */
    private static final FieldDescriptor SUBSCRIPTION_ID_FIELD_DESC;
    private static final FieldDescriptor EXPIRATION_TIME_IN_MILLIS_FIELD_DESC;
    /**
     * Slot of __isset_vector that holds the expiration flag; the array has this one slot only.
     */
    private static final int __EXPIRATIONTIMEINMILLIS_ISSET_ID = 0;
    private static final FieldDescriptor REASON_FIELD_DESC;
    private static final FieldDescriptor RESULT_FIELD_DESC;
    private static final FieldDescriptor SUBSCRIBED_PROPERTIES_FIELD_DESC;
    public String subscriptionId;
    /**
     * Assigning this public field directly leaves __isset_vector[0] unchanged, whereas
     * setExpirationTimeInMillis sets the value and the flag together.
     */
    public long expirationTimeInMillis;
    /**
     * A long cannot be null, so this flag is the only way to tell an unset expiry from one set to
     * 0.
     */
    private boolean[] __isset_vector;
    public SubscriptionResult result;
    public SubscriptionResultReason reason;
    public List<Property> subscribedProperties;

    public SubscriptionReply() {
        this.__isset_vector = new boolean[1];
    }

    /**
     * Copies the flag array first, then each field: strings and enum constants are shared by
     * reference, while the property list is rebuilt in a new ArrayList through new
     * Property(element), so adding to or removing from this list leaves other's list untouched. A
     * null argument throws NullPointerException at the arraycopy.
     */
    public SubscriptionReply(SubscriptionReply other) {
        this.__isset_vector = new boolean[1];
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.subscriptionId != null) {
            this.subscriptionId = other.subscriptionId;
        }

        this.expirationTimeInMillis = other.expirationTimeInMillis;
        if (other.result != null) {
            this.result = other.result;
        }

        if (other.reason != null) {
            this.reason = other.reason;
        }

        if (other.subscribedProperties != null) {
            List<Property> copiedProperties = new ArrayList<Property>();

            for (Property other_element : other.subscribedProperties) {
                copiedProperties.add(new Property(other_element));
            }

            this.subscribedProperties = copiedProperties;
        }

    }

    /**
     * Marks the expiry as set even when 0 is passed, and stores the given list itself rather than
     * a copy, so later changes the caller makes to that list show through here.
     */
    public SubscriptionReply(String subscriptionId, long expirationTimeInMillis, SubscriptionResult result, SubscriptionResultReason reason, List<Property> subscribedProperties) {
        this();
        this.subscriptionId = subscriptionId;
        this.expirationTimeInMillis = expirationTimeInMillis;
        this.__isset_vector[0] = true;
        this.result = result;
        this.reason = reason;
        this.subscribedProperties = subscribedProperties;
    }

    /**
     * As deep as the copy constructor: a new property list, but shared strings and enum constants.
     */
    public SubscriptionReply deepCopy() {
        return new SubscriptionReply(this);
    }

    /**
     * Clears the expiration flag as well as zeroing the value, so isSetExpirationTimeInMillis
     * reports false afterwards and compareTo treats the expiry as absent.
     */
    public void clear() {
        this.subscriptionId = null;
        this.setExpirationTimeInMillisIsSet(false);
        this.expirationTimeInMillis = 0L;
        this.result = null;
        this.reason = null;
        this.subscribedProperties = null;
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void unsetSubscriptionId() {
        this.subscriptionId = null;
    }

    public boolean isSetSubscriptionId() {
        return this.subscriptionId != null;
    }

    /**
     * A non-null value is itself the flag, so passing true does nothing; only false has an effect,
     * clearing the id. The same rule holds for the result, reason and property-list variants
     * below.
     */
    public void setSubscriptionIdIsSet(boolean value) {
        if (!value) {
            this.subscriptionId = null;
        }

    }

    public long getExpirationTimeInMillis() {
        return this.expirationTimeInMillis;
    }

    public void setExpirationTimeInMillis(long expirationTimeInMillis) {
        this.expirationTimeInMillis = expirationTimeInMillis;
        this.__isset_vector[0] = true;
    }

    /**
     * Clears only the flag and keeps the old number, which equals, hashCode, write and toString
     * still use.
     */
    public void unsetExpirationTimeInMillis() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetExpirationTimeInMillis() {
        return this.__isset_vector[0];
    }

    /**
     * Unlike the reference-field variants, true here does mark the field set, even while the value
     * is still the default 0.
     */
    public void setExpirationTimeInMillisIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public SubscriptionResult getResult() {
        return this.result;
    }

    public void setResult(SubscriptionResult result) {
        this.result = result;
    }

    public void unsetResult() {
        this.result = null;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    public void setResultIsSet(boolean value) {
        if (!value) {
            this.result = null;
        }

    }

    public SubscriptionResultReason getReason() {
        return this.reason;
    }

    public void setReason(SubscriptionResultReason reason) {
        this.reason = reason;
    }

    public void unsetReason() {
        this.reason = null;
    }

    public boolean isSetReason() {
        return this.reason != null;
    }

    public void setReasonIsSet(boolean value) {
        if (!value) {
            this.reason = null;
        }

    }

    /**
     * Reports 0 for an absent list as well as an empty one; isSetSubscribedProperties is what
     * tells the two apart.
     */
    public int getSubscribedPropertiesSize() {
        return this.subscribedProperties == null ? 0 : this.subscribedProperties.size();
    }

    /**
     * Returns null rather than an empty iterator when the list is absent, so callers must check
     * before iterating.
     */
    public Iterator<Property> getSubscribedPropertiesIterator() {
        return this.subscribedProperties == null ? null : this.subscribedProperties.iterator();
    }

    /**
     * Creates the list on first use, so adding to a reply whose list was unset also makes that
     * field set.
     */
    public void addToSubscribedProperties(Property elem) {
        if (this.subscribedProperties == null) {
            this.subscribedProperties = new ArrayList();
        }

        this.subscribedProperties.add(elem);
    }

    public List<Property> getSubscribedProperties() {
        return this.subscribedProperties;
    }

    /**
     * Stores the caller's list itself, so later changes to it are visible here.
     */
    public void setSubscribedProperties(List<Property> subscribedProperties) {
        this.subscribedProperties = subscribedProperties;
    }

    public void unsetSubscribedProperties() {
        this.subscribedProperties = null;
    }

    public boolean isSetSubscribedProperties() {
        return this.subscribedProperties != null;
    }

    public void setSubscribedPropertiesIsSet(boolean value) {
        if (!value) {
            this.subscribedProperties = null;
        }

    }

    @Override
    public boolean equals(Object that) {
        if (that != null && that instanceof SubscriptionReply) {
            return this.equals((SubscriptionReply)that);
        } else {
            return false;
        }
    }

    /**
     * Checks fields in id order and returns false at the first mismatch; a field matches when both
     * sides lack it or both hold equal values. Expiration presence is fixed to true on both sides,
     * so the two numbers are compared whatever __isset_vector holds: a reply with the flag cleared
     * equals one with it set when the numbers agree.
     */
    public boolean equals(SubscriptionReply that) {
        if (that == null) {
            return false;
        } else {
            boolean this_present_subscriptionId = this.subscriptionId != null;
            boolean that_present_subscriptionId = that.subscriptionId != null;
            if (!this_present_subscriptionId && !that_present_subscriptionId || this_present_subscriptionId && that_present_subscriptionId && this.subscriptionId.equals(that.subscriptionId)) {
                boolean this_present_expirationTimeInMillis = true;
                boolean that_present_expirationTimeInMillis = true;
                if ((this_present_expirationTimeInMillis || that_present_expirationTimeInMillis) && (!this_present_expirationTimeInMillis || !that_present_expirationTimeInMillis || this.expirationTimeInMillis != that.expirationTimeInMillis)) {
                    return false;
                } else {
                    boolean this_present_result = this.result != null;
                    boolean that_present_result = that.result != null;
                    // The enum classes do not override equals, so this is identity; because
                    // findByValue hands out one shared instance per code, replies decoded from a
                    // stream still match when their codes match.
                    if (!this_present_result && !that_present_result || this_present_result && that_present_result && this.result.equals(that.result)) {
                        boolean this_present_reason = this.reason != null;
                        boolean that_present_reason = that.reason != null;
                        if (!this_present_reason && !that_present_reason || this_present_reason && that_present_reason && this.reason.equals(that.reason)) {
                            boolean this_present_subscribedProperties = this.subscribedProperties != null;
                            boolean that_present_subscribedProperties = that.subscribedProperties != null;
                            // Lists compare with List.equals, so element order and each Property's
                            // equals decide the outcome.
                            return this_present_subscribedProperties && that_present_subscribedProperties ? this.subscribedProperties.equals(that.subscribedProperties) : !this_present_subscribedProperties && !that_present_subscribedProperties;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Feeds a presence flag and then the value for each field into the builder, in the order
     * equals checks them, so equal replies hash alike. Enum fields contribute their integer code,
     * and the expiry is always included, in line with equals ignoring its flag.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_subscriptionId = this.subscriptionId != null;
        builder.add(present_subscriptionId);
        if (present_subscriptionId) {
            builder.add(this.subscriptionId);
        }

        boolean present_expirationTimeInMillis = true;
        builder.add(present_expirationTimeInMillis);
        if (present_expirationTimeInMillis) {
            builder.add(this.expirationTimeInMillis);
        }

        boolean present_result = this.result != null;
        builder.add(present_result);
        if (present_result) {
            builder.add(this.result.getValue());
        }

        boolean present_reason = this.reason != null;
        builder.add(present_reason);
        if (present_reason) {
            builder.add(this.reason.getValue());
        }

        boolean present_subscribedProperties = this.subscribedProperties != null;
        builder.add(present_subscribedProperties);
        if (present_subscribedProperties) {
            builder.add((Object)this.subscribedProperties);
        }

        return builder.toHashCode();
    }

    /**
     * Orders by class name when the classes differ; otherwise it compares field by field in id
     * order, presence first and value second, stopping at the first nonzero result. A null
     * argument fails at obj.getClass() with a NullPointerException.
     */
    public int compareTo(Object obj) {
        if (!this.getClass().equals(obj.getClass())) {
            return this.getClass().getName().compareTo(obj.getClass().getName());
        } else {
            SubscriptionReply other = (SubscriptionReply)obj;
            int lastComparison = 0;
            lastComparison = CompareUtils.compare(this.subscriptionId != null, other.subscriptionId != null);
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.subscriptionId != null) {
                    lastComparison = CompareUtils.compare(this.subscriptionId, other.subscriptionId);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                // Unlike equals, this step consults the expiration flag, and it compares the
                // numbers only when this side's flag is set; when both flags are clear, different
                // numbers still compare as 0.
                lastComparison = CompareUtils.compare(this.__isset_vector[0], other.__isset_vector[0]);
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.__isset_vector[0]) {
                        lastComparison = CompareUtils.compare(this.expirationTimeInMillis, other.expirationTimeInMillis);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = CompareUtils.compare(this.result != null, other.result != null);
                    if (lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if (this.result != null) {
                            lastComparison = CompareUtils.compare(this.result, other.result);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = CompareUtils.compare(this.reason != null, other.reason != null);
                        if (lastComparison != 0) {
                            return lastComparison;
                        } else {
                            if (this.reason != null) {
                                lastComparison = CompareUtils.compare(this.reason, other.reason);
                                if (lastComparison != 0) {
                                    return lastComparison;
                                }
                            }

                            lastComparison = CompareUtils.compare(this.subscribedProperties != null, other.subscribedProperties != null);
                            if (lastComparison != 0) {
                                return lastComparison;
                            } else {
                                if (this.subscribedProperties != null) {
                                    lastComparison = CompareUtils.compare(this.subscribedProperties, other.subscribedProperties);
                                    if (lastComparison != 0) {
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
    }

    /**
     * Reads field headers until one with type 0 ends the struct, then runs validate. Only fields
     * present in the stream are assigned, and every other field keeps its earlier value, so read
     * into a new or cleared reply to avoid mixing in stale data.
     */
    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();

        while(true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                iprot.readStructEnd();
                this.validate();
                return;
            }

            // An unknown id, or a known id whose type code differs from the one expected, is
            // passed to ProtocolUtil.skip so the stream stays aligned for the next header.
            switch(field.id) {
                case 1:
                    if (field.type == 11) {
                        this.subscriptionId = iprot.readString();
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 10) {
                        this.expirationTimeInMillis = iprot.readI64();
                        // Reading field 2 sets the flag, so an expiry written by write always
                        // comes back marked set.
                        this.__isset_vector[0] = true;
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 8) {
                        // A code that findByValue does not know yields null and leaves the result
                        // unset; for example, 9 reads back as absent, and write then omits the
                        // field.
                        this.result = SubscriptionResult.findByValue(iprot.readI32());
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 8) {
                        this.reason = SubscriptionResultReason.findByValue(iprot.readI32());
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == 15) {
                        // The list header gives the element count, and each Property reads its own
                        // data from the same protocol in sequence. A count of 0 leaves an empty
                        // list that is nevertheless set.
                        ListDescriptor listDesc = iprot.readListBegin();
                        this.subscribedProperties = new ArrayList(listDesc.size);

                        for(int i = 0; i < listDesc.size; ++i) {
                            Property property = new Property();
                            property.read(iprot);
                            this.subscribedProperties.add(property);
                        }

                        iprot.readListEnd();
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    ProtocolUtil.skip(iprot, field.type);
            }

            // Runs after every field, including skipped ones, before the next header is read.
            iprot.readFieldEnd();
        }
    }

    /**
     * Validates, then writes the fields in id order from 1 to 5, each preceded by its static
     * descriptor. Null fields are left out, but the expiry is always written whatever its flag, so
     * a reader receives it and marks it set.
     */
    @Override
    public void write(Protocol oprot) throws ProtocolException {
        this.validate();
        oprot.writeStructBegin(new StructDescriptor("SubscriptionReply"));
        if (this.subscriptionId != null) {
            oprot.writeFieldBegin(SUBSCRIPTION_ID_FIELD_DESC);
            oprot.writeString(this.subscriptionId);
            oprot.writeFieldEnd();
        }

        oprot.writeFieldBegin(EXPIRATION_TIME_IN_MILLIS_FIELD_DESC);
        oprot.writeI64(this.expirationTimeInMillis);
        oprot.writeFieldEnd();
        if (this.result != null) {
            oprot.writeFieldBegin(RESULT_FIELD_DESC);
            oprot.writeI32(this.result.getValue());
            oprot.writeFieldEnd();
        }

        if (this.reason != null) {
            oprot.writeFieldBegin(REASON_FIELD_DESC);
            oprot.writeI32(this.reason.getValue());
            oprot.writeFieldEnd();
        }

        if (this.subscribedProperties != null) {
            oprot.writeFieldBegin(SUBSCRIBED_PROPERTIES_FIELD_DESC);
            // The list header carries element type code 12 and the list's current size, and one
            // Property struct per element follows it.
            oprot.writeListBegin(new ListDescriptor((byte)12, this.subscribedProperties.size()));
            for (Property property : this.subscribedProperties) {
                property.write(oprot);
            }

            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }

        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer("SubscriptionReply(");
        ret.append("subscriptionId:");
        if (this.subscriptionId == null) {
            ret.append("null");
        } else {
            ret.append(this.subscriptionId);
        }

        ret.append(", ");
        ret.append("expirationTimeInMillis:");
        ret.append(this.expirationTimeInMillis);
        ret.append(", ");
        ret.append("result:");
        if (this.result == null) {
            ret.append("null");
        } else {
            ret.append(this.result);
        }

        ret.append(", ");
        ret.append("reason:");
        if (this.reason == null) {
            ret.append("null");
        } else {
            ret.append(this.reason);
        }

        ret.append(", ");
        ret.append("subscribedProperties:");
        if (this.subscribedProperties == null) {
            ret.append("null");
        } else {
            ret.append(this.subscribedProperties);
        }

        ret.append(")");
        return ret.toString();
    }

    /**
     * Checks nothing, so no field is required; read calls it after parsing and write calls it
     * before emitting anything.
     */
    public void validate() {
    }

    static {
        // These ids must match the case labels in read, and each type code must match the one read
        // accepts for that id, or the field is skipped when it arrives.
        SUBSCRIPTION_ID_FIELD_DESC = new FieldDescriptor("subscriptionId", (byte)11, (short)1);
        EXPIRATION_TIME_IN_MILLIS_FIELD_DESC = new FieldDescriptor("expirationTimeInMillis", (byte)10, (short)2);
        REASON_FIELD_DESC = new FieldDescriptor("reason", (byte)8, (short)4);
        RESULT_FIELD_DESC = new FieldDescriptor("result", (byte)8, (short)3);
        SUBSCRIBED_PROPERTIES_FIELD_DESC = new FieldDescriptor("subscribedProperties", (byte)15, (short)5);
    }
}
