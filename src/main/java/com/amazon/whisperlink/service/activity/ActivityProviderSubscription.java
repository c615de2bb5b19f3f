/*
 * Holds one activity-provider subscription record (an identifier, an expiration time in
 * milliseconds and a publishing Device) and moves it across a Protocol as a struct of three
 * numbered fields. Object fields count as set when non-null, while the long expiration keeps a
 * separate flag in __isset_vector that the setters, clear and read keep in step with the value.
 * read fills fields from whatever tagged fields arrive and write emits them in id order, so both
 * sides must agree on the ids and type codes in the three descriptors. equals, hashCode and
 * compareTo all walk the fields in that same order.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;

import java.io.Serializable;

import unnamed.HashCodeBuilder;
import unnamed.ReadWriteStruct;
import unnamed.CompareUtils;
import unnamed.ProtocolException;
import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.ProtocolUtil;
import unnamed.StructDescriptor;

public class ActivityProviderSubscription
implements ReadWriteStruct, Serializable
{
    public String subscriptionId;
    public long expirationTimeInMillis;
    public Device publisher;
    /**
     * Each descriptor pairs a field name with the type code and numeric id that write puts on the
     * wire; read matches incoming fields by the same ids and type codes, so changing one side
     * alone breaks the round trip.
     */
    private static final FieldDescriptor SUBSCRIPTION_ID_FIELD_DESC = new FieldDescriptor("subscriptionId", (byte) 11, (short) 1);
    private static final FieldDescriptor EXPIRATION_TIME_IN_MILLIS_FIELD_DESC = new FieldDescriptor("expirationTimeInMillis", (byte) 10, (short) 2);
    private static final FieldDescriptor PUBLISHER_FIELD_DESC = new FieldDescriptor("publisher", (byte) 12, (short) 3);
    private static final int __EXPIRATIONTIMEINMILLIS_ISSET_ID = 0;
    /**
     * Presence flag for the primitive expiration, which cannot signal absence with null; slot 0 is
     * the only slot and is indexed directly throughout.
     */
    private boolean[] __isset_vector = new boolean[1];

    public ActivityProviderSubscription() {}

    public ActivityProviderSubscription(ActivityProviderSubscription other)
    {
        // Copying the flag keeps an unset expiration distinct from one explicitly set to 0.
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.subscriptionId != null) {
            this.subscriptionId = other.subscriptionId;
        }
        this.expirationTimeInMillis = other.expirationTimeInMillis;
        if (other.publisher != null) {
            // A new Device is built from the source's, so the copy does not hold the same Device
            // object as the original.
            this.publisher = new Device(other.publisher);
        }
    }

    public ActivityProviderSubscription(String subscriptionId, long expirationTimeInMillis, Device publisher)
    {
        this();
        this.subscriptionId = subscriptionId;
        this.expirationTimeInMillis = expirationTimeInMillis;
        // Supplying an expiration marks it set, even when the value passed is 0.
        this.__isset_vector[0] = true;
        // The given Device is stored as passed, unlike the copy constructor, which builds a new
        // one.
        this.publisher = publisher;
    }

    public ActivityProviderSubscription deepCopy() {
        return new ActivityProviderSubscription(this);
    }

    public void clear() {
        this.subscriptionId = null;
        // Both flag and value are reset, so a cleared object reads as unset and prints 0.
        setExpirationTimeInMillisIsSet(false);
        this.expirationTimeInMillis = 0L;
        this.publisher = null;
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
     * Passing true does nothing, because presence of an object field is inferred from a non-null
     * value; only false has an effect.
     */
    public void setSubscriptionIdIsSet(boolean value) {
        if (!value)
            this.subscriptionId = null;
    }

    public long getExpirationTimeInMillis()
    {
        return this.expirationTimeInMillis;
    }

    public void setExpirationTimeInMillis(long expirationTimeInMillis) {
        this.expirationTimeInMillis = expirationTimeInMillis;
        this.__isset_vector[0] = true;
    }

    /**
     * Only the flag drops; the stored number stays and is still written by write and shown by
     * toString.
     */
    public void unsetExpirationTimeInMillis() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetExpirationTimeInMillis() {
        return this.__isset_vector[0];
    }

    public void setExpirationTimeInMillisIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public Device getPublisher() {
        return this.publisher;
    }

    public void setPublisher(Device publisher) {
        this.publisher = publisher;
    }

    public void unsetPublisher() {
        this.publisher = null;
    }

    public boolean isSetPublisher() {
        return this.publisher != null;
    }

    public void setPublisherIsSet(boolean value) {
        if (!value)
            this.publisher = null;
    }

    public boolean equals(Object other)
    {
        if ((other != null) && ((other instanceof ActivityProviderSubscription)))
            return equals((ActivityProviderSubscription)other);
        return false;
    }

    public boolean equals(ActivityProviderSubscription other) {
        if (other == null)
            return false;
        boolean this_present_subscriptionId = true && isSetSubscriptionId();
        boolean that_present_subscriptionId = true && other.isSetSubscriptionId();
        if ((this_present_subscriptionId) || (that_present_subscriptionId))
            if ((!this_present_subscriptionId) || (!that_present_subscriptionId))
                return false;
            else if (!this.subscriptionId.equals(other.subscriptionId)) return false;
        // The expiration is treated as always present, so equality rests on the raw value
        // regardless of its flag; two objects differing only in that flag are equal.
        boolean this_present_expirationTimeInMillis = true;
        boolean that_present_expirationTimeInMillis = true;
        if ((this_present_expirationTimeInMillis) || (that_present_expirationTimeInMillis))
            if ((!this_present_expirationTimeInMillis) || (!that_present_expirationTimeInMillis))
                return false;
            else if (this.expirationTimeInMillis != other.expirationTimeInMillis) return false;
        boolean this_present_publisher = true && isSetPublisher();
        boolean that_present_publisher = true && other.isSetPublisher();
        if ((this_present_publisher) || (that_present_publisher))
            if ((!this_present_publisher) || (!that_present_publisher))
                return false;
            else if (!this.publisher.equals(other.publisher)) return false;
        return true;
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        // A presence flag is added before each value, so a missing field and a present one feed
        // different inputs; the expiration contributes its value even when unset.
        boolean present_subscriptionId = true && isSetSubscriptionId();
        builder.add(present_subscriptionId);
        if (present_subscriptionId) {
            builder.add(this.subscriptionId);
        }
        boolean present_expirationTimeInMillis = true;
        builder.add(present_expirationTimeInMillis);
        if (present_expirationTimeInMillis) {
            builder.add(this.expirationTimeInMillis);
        }
        boolean present_publisher = true && isSetPublisher();
        builder.add(present_publisher);
        if (present_publisher) {
            builder.add(this.publisher);
        }
        return builder.build();
    }

    public int compareTo(Object obj)
    {
        // Objects of another class order by class name, so sorting mixed structs groups them by
        // type.
        if (!getClass().equals(obj.getClass()))
        {
            return getClass().getName().compareTo(obj.getClass().getName());
        }

        int lastComparison = 0;
        ActivityProviderSubscription other = (ActivityProviderSubscription)obj;

        // Each field compares presence first and only then values, in id order; the first non-zero
        // result decides. For example, equal ids with expirations 100 and 200 return the
        // comparison of 100 against 200.
        lastComparison = CompareUtils.compare(isSetSubscriptionId(), other.isSetSubscriptionId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSubscriptionId()) {
            lastComparison = CompareUtils.compare(this.subscriptionId, other.subscriptionId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = CompareUtils.compare(this.__isset_vector[0], other.__isset_vector[0]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        // Unlike equals, this step honours the expiration flag, skipping the values when both are
        // unset.
        if (this.__isset_vector[0]) {
            lastComparison = CompareUtils.compare(this.expirationTimeInMillis, other.expirationTimeInMillis);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = CompareUtils.compare(isSetPublisher(), other.isSetPublisher());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPublisher()) {
            lastComparison = this.publisher.compareTo(other.publisher);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    @Override
    public void read(Protocol iprot)
            throws ProtocolException
    {
        FieldDescriptor _field = null;
        iprot.readStructBegin();
        while (true) {
            _field = iprot.readFieldBegin();
            // A field of type 0 ends the field list, matching the writeFieldStop that write emits.
            if (_field.type == 0) {
                break;
            }
            // Any unknown id, or a known id arriving with an unexpected type, is skipped rather
            // than failing, leaving that field as it was before the read.
            switch (_field.id) {
                case 1:
                    if (_field.type == 11) {
                        this.subscriptionId = iprot.readString();
                    }
                    else {
                        ProtocolUtil.skip(iprot, _field.type);
                    }
                    break;
                case 2:
                    if (_field.type == 10) {
                        this.expirationTimeInMillis = iprot.readI64();
                        // The flag is raised only when field 2 actually arrives with the expected
                        // type.
                        this.__isset_vector[0] = true;
                    }
                    else {
                        ProtocolUtil.skip(iprot, _field.type);
                    }
                    break;
                case 3:
                    if (_field.type == 12) {
                        // A fresh Device is created and reads its own nested struct from the same
                        // stream.
                        this.publisher = new Device();
                        this.publisher.read(iprot);
                    }
                    else {
                        ProtocolUtil.skip(iprot, _field.type);
                    }
                    break;
                default:
                    ProtocolUtil.skip(iprot, _field.type);
            }

            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        validate();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        validate();

        oprot.writeStructBegin(new StructDescriptor("ActivityProviderSubscription"));
        // Null object fields are left off the wire entirely, which the reader sees as absent.
        if (this.subscriptionId != null) {
            oprot.writeFieldBegin(SUBSCRIPTION_ID_FIELD_DESC);
            oprot.writeString(this.subscriptionId);
            oprot.writeFieldEnd();
        }
        // The expiration is written even when its flag is clear, so the receiver's read will mark
        // it set.
        oprot.writeFieldBegin(EXPIRATION_TIME_IN_MILLIS_FIELD_DESC);
        oprot.writeI64(this.expirationTimeInMillis);
        oprot.writeFieldEnd();
        if (this.publisher != null) {
            oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
            this.publisher.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public void validate()
    {
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("ActivityProviderSubscription(");
        sb.append("subscriptionId:");
        if (this.subscriptionId == null)
            sb.append("null");
        else {
            sb.append(this.subscriptionId);
        }
        sb.append(", ");
        sb.append("expirationTimeInMillis:");
        // The expiration prints whether or not it is set, showing its stored number.
        sb.append(this.expirationTimeInMillis);
        sb.append(", ");
        sb.append("publisher:");
        if (this.publisher == null)
            sb.append("null");
        else {
            sb.append(this.publisher);
        }
        sb.append(")");
        return sb.toString();
    }
}
