/*
 * Holds the registrar's reply to a subscription request (a SubscriptionCode result and an
 * expiration time in milliseconds) and carries it over a Protocol as a struct of two numbered
 * fields. The code travels as its integer from getValue and is turned back into a SubscriptionCode
 * by findByValue on read. Presence of the code is its non-null value, while the long expiration
 * keeps a separate flag in __isset_vector, kept in step by the setters, clear and read. equals,
 * hashCode and compareTo walk the two fields in id order.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.HashCodeBuilder;
import unnamed.ReadWriteStruct;
import unnamed.CompareUtils;
import unnamed.FieldDescriptor;
import unnamed.Protocol;
import unnamed.SerializationException;
import unnamed.ProtocolUtil;
import unnamed.StructDescriptor;

public class ActivityRegistrarSubscription
implements ReadWriteStruct, Serializable
{
    public SubscriptionCode returnCode;
    public long expirationTimeInMillis;
    /**
     * Ids and type codes in these descriptors must match the cases in read, or a written struct
     * will not read back.
     */
    private static final FieldDescriptor RETURN_CODE_FIELD_DESC = new FieldDescriptor("returnCode", (byte) 8, (short) 1);
    private static final FieldDescriptor EXPIRATION_TIME_IN_MILLIS_FIELD_DESC = new FieldDescriptor("expirationTimeInMillis", (byte) 10, (short) 2);
    private static final int __EXPIRATIONTIMEINMILLIS_ISSET_ID = 0;
    /**
     * Presence flag for the primitive expiration, which cannot be null; slot 0 is indexed directly
     * throughout.
     */
    private boolean[] __isset_vector = new boolean[1];

    public ActivityRegistrarSubscription() {}

    public ActivityRegistrarSubscription(ActivityRegistrarSubscription other)
    {
        // Copying the flag keeps an unset expiration distinct from one set to 0.
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.returnCode != null) {
            // The same SubscriptionCode object is kept in the copy.
            this.returnCode = other.returnCode;
        }
        this.expirationTimeInMillis = other.expirationTimeInMillis;
    }

    public ActivityRegistrarSubscription(SubscriptionCode returnCode, long expirationTimeInMillis)
    {
        this();
        this.returnCode = returnCode;
        this.expirationTimeInMillis = expirationTimeInMillis;
        // Supplying an expiration marks it set, even when the value is 0.
        this.__isset_vector[0] = true;
    }

    public ActivityRegistrarSubscription deepCopy() {
        return new ActivityRegistrarSubscription(this);
    }

    public void clear() {
        this.returnCode = null;
        // Flag and value are both reset, so a cleared object reads as unset and prints 0.
        setExpirationTimeInMillisIsSet(false);
        this.expirationTimeInMillis = 0L;
    }

    public SubscriptionCode getReturnCode() {
        return this.returnCode;
    }

    public void setReturnCode(SubscriptionCode returnCode) {
        this.returnCode = returnCode;
    }

    public void unsetReturnCode() {
        this.returnCode = null;
    }

    public boolean isSetReturnCode() {
        return this.returnCode != null;
    }

    /**
     * Passing true does nothing, since presence of the code is inferred from a non-null value;
     * only false clears it.
     */
    public void setReturnCodeIsSet(boolean value) {
        if (!value)
            this.returnCode = null;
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
     * Only the flag drops; the stored number is still written by write and shown by toString.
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

    public boolean equals(Object other)
    {
        if ((other != null) && ((other instanceof ActivityRegistrarSubscription)))
            return equals((ActivityRegistrarSubscription)other);
        return false;
    }

    public boolean equals(ActivityRegistrarSubscription other) {
        if (other == null)
            return false;
        boolean this_present_returnCode = true && isSetReturnCode();
        boolean that_present_returnCode = true && other.isSetReturnCode();
        if ((this_present_returnCode) || (that_present_returnCode))
            if ((!this_present_returnCode) || (!that_present_returnCode))
                return false;
            else if (!this.returnCode.equals(other.returnCode)) return false;
        // The expiration counts as always present, so equality compares raw values and ignores its
        // flag.
        boolean this_present_expirationTimeInMillis = true;
        boolean that_present_expirationTimeInMillis = true;
        if ((this_present_expirationTimeInMillis) || (that_present_expirationTimeInMillis))
            if ((!this_present_expirationTimeInMillis) || (!that_present_expirationTimeInMillis))
                return false;
            else if (this.expirationTimeInMillis != other.expirationTimeInMillis) return false;
        return true;
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        // The code is hashed by its integer value, the same number that travels on the wire, after
        // a presence flag that keeps null distinct from any code.
        boolean present_returnCode = true && isSetReturnCode();
        builder.add(present_returnCode);
        if (present_returnCode) {
            builder.add(this.returnCode.getValue());
        }
        boolean present_expirationTimeInMillis = true;
        builder.add(present_expirationTimeInMillis);
        if (present_expirationTimeInMillis) {
            builder.add(this.expirationTimeInMillis);
        }
        return builder.build();
    }

    public int compareTo(Object obj)
    {
        // Objects of another class order by class name.
        if (!getClass().equals(obj.getClass()))
        {
            return getClass().getName().compareTo(obj.getClass().getName());
        }

        int lastComparison = 0;
        ActivityRegistrarSubscription other = (ActivityRegistrarSubscription)obj;

        // Presence is compared before value for each field, in id order; the first non-zero result
        // decides.
        lastComparison = CompareUtils.compare(isSetReturnCode(), other.isSetReturnCode());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetReturnCode()) {
            lastComparison = CompareUtils.compare(this.returnCode, other.returnCode);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Unlike equals, this step honours the expiration flag and skips the values when both are
        // unset.
        lastComparison = CompareUtils.compare(this.__isset_vector[0], other.__isset_vector[0]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[0]) {
            lastComparison = CompareUtils.compare(this.expirationTimeInMillis, other.expirationTimeInMillis);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    @Override
    public void read(Protocol iprot)
            throws SerializationException
    {
        FieldDescriptor _field = null;
        iprot.readStructBegin();
        while (true) {
            _field = iprot.readFieldBegin();
            // A field of type 0 ends the field list, matching the writeFieldStop emitted by write.
            if (_field.type == 0) {
                break;
            }
            // Unknown ids, and known ids with an unexpected type, are skipped, leaving those
            // fields as they were before the read.
            switch (_field.id) {
                case 1:
                    if (_field.type == 8) {
                        // The integer read is mapped back through SubscriptionCode.findByValue,
                        // and whatever that returns becomes returnCode.
                        this.returnCode = SubscriptionCode.findByValue(iprot.readI32());
                    }
                    else {
                        ProtocolUtil.skip(iprot, _field.type);
                    }
                    break;
                case 2:
                    if (_field.type == 10) {
                        this.expirationTimeInMillis = iprot.readI64();
                        // The flag is raised only when field 2 arrives with the expected type.
                        this.__isset_vector[0] = true;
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
    public void write(Protocol oprot) throws SerializationException {
        validate();

        oprot.writeStructBegin(new StructDescriptor("ActivityRegistrarSubscription"));
        // A null code is left off the wire, which the reader sees as absent.
        if (this.returnCode != null) {
            oprot.writeFieldBegin(RETURN_CODE_FIELD_DESC);
            oprot.writeI32(this.returnCode.getValue());
            oprot.writeFieldEnd();
        }
        // The expiration is written even when its flag is clear, so the reader will mark it set.
        oprot.writeFieldBegin(EXPIRATION_TIME_IN_MILLIS_FIELD_DESC);
        oprot.writeI64(this.expirationTimeInMillis);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    public void validate()
    {
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("ActivityRegistrarSubscription(");
        sb.append("returnCode:");
        if (this.returnCode == null)
            sb.append("null");
        else {
            sb.append(this.returnCode);
        }
        sb.append(", ");
        sb.append("expirationTimeInMillis:");
        // The expiration prints whether or not it is set.
        sb.append(this.expirationTimeInMillis);
        sb.append(")");
        return sb.toString();
    }
}
