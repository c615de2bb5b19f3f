/*
 * Holds one network route as a struct that reads and writes itself through a Protocol, field by
 * field: four strings (hardware address, IPv4, IPv6, URI) and two int ports. A string field counts
 * as present when it is non-null. The two primitive ports instead track presence in a two-slot
 * boolean vector, which the setters, read and clear keep up to date. equals, hashCode, compareTo,
 * toString and write all go through these presence checks, so an unset port holding a stale value
 * is treated as absent. read stores fields as they arrive and write emits only present ones, so a
 * round trip keeps which fields were present.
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

public class Route implements ReadWriteStruct, Serializable {
    private static final int __SECUREPORT_ISSET_ID = 1;
    private static final int __UNSECUREPORT_ISSET_ID = 0;
    /**
     * Each descriptor pairs a wire name, a type code and a field id. Ids 1 to 4 carry type 11,
     * which read and write handle with readString and writeString. Ids 5 and 6 carry type 8,
     * handled with readI32 and writeI32. On the wire a field is identified by its id, not by its
     * name.
     */
    private static final FieldDescriptor HARDWARE_ADDR_FIELD_DESC = new FieldDescriptor("hardwareAddr", (byte) 11, (short) 1);
    private static final FieldDescriptor IPV4_FIELD_DESC = new FieldDescriptor("ipv4", (byte) 11, (short) 2);
    private static final FieldDescriptor IPV6_FIELD_DESC = new FieldDescriptor("ipv6", (byte) 11, (short) 3);
    private static final FieldDescriptor SECURE_PORT_FIELD_DESC = new FieldDescriptor("securePort", (byte) 8, (short) 6);
    private static final FieldDescriptor UNSECURE_PORT_FIELD_DESC = new FieldDescriptor("unsecurePort", (byte) 8, (short) 5);
    private static final FieldDescriptor URI_FIELD_DESC = new FieldDescriptor("uri", (byte) 11, (short) 4);
    /**
     * Presence flags for the primitive ports: index 0 is unsecurePort and index 1 is securePort.
     * Both start false, so a new Route has no ports set even though both ints hold 0.
     */
    private boolean[] __isset_vector = new boolean[2];
    public String hardwareAddr;
    public String ipv4;
    public String ipv6;
    public int securePort;
    public int unsecurePort;
    public String uri;

    public Route() {
    }

    /**
     * Copies the presence flags first and then the values, so the copy reports the same fields as
     * present. Strings are shared by reference. Ports are copied whatever their flags say, because
     * the flags alone decide whether a port counts.
     */
    public Route(Route other) {
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.hardwareAddr != null) {
            this.hardwareAddr = other.hardwareAddr;
        }
        if (other.ipv4 != null) {
            this.ipv4 = other.ipv4;
        }
        if (other.ipv6 != null) {
            this.ipv6 = other.ipv6;
        }
        if (other.uri != null) {
            this.uri = other.uri;
        }
        this.unsecurePort = other.unsecurePort;
        this.securePort = other.securePort;
    }

    /**
     * Delegates to the copy constructor; every field is a String or an int, so there is no nested
     * object to copy further.
     */
    public Route deepCopy() {
        return new Route(this);
    }

    /**
     * Ports must have their flags cleared as well as their values zeroed, since presence is read
     * from the flags and not from the value.
     */
    public void clear() {
        this.hardwareAddr = null;
        this.ipv4 = null;
        this.ipv6 = null;
        this.uri = null;
        setUnsecurePortIsSet(false);
        this.unsecurePort = 0;
        setSecurePortIsSet(false);
        this.securePort = 0;
    }

    public String getHardwareAddr() {
        return this.hardwareAddr;
    }

    public void setHardwareAddr(String hardwareAddr) {
        this.hardwareAddr = hardwareAddr;
    }

    public void unsetHardwareAddr() {
        this.hardwareAddr = null;
    }

    public boolean isSetHardwareAddr() {
        return this.hardwareAddr != null;
    }

    /**
     * Passing true does nothing, because a string field is present exactly when it is non-null;
     * only false has an effect, and it nulls the field.
     */
    public void setHardwareAddrIsSet(boolean value) {
        if (!value) {
            this.hardwareAddr = null;
        }
    }

    public String getIpv4() {
        return this.ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void unsetIpv4() {
        this.ipv4 = null;
    }

    public boolean isSetIpv4() {
        return this.ipv4 != null;
    }

    /**
     * Same rule as the hardware address: only false changes anything.
     */
    public void setIpv4IsSet(boolean value) {
        if (!value) {
            this.ipv4 = null;
        }
    }

    public String getIpv6() {
        return this.ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void unsetIpv6() {
        this.ipv6 = null;
    }

    public boolean isSetIpv6() {
        return this.ipv6 != null;
    }

    public void setIpv6IsSet(boolean value) {
        if (!value) {
            this.ipv6 = null;
        }
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void unsetUri() {
        this.uri = null;
    }

    public boolean isSetUri() {
        return this.uri != null;
    }

    public void setUriIsSet(boolean value) {
        if (!value) {
            this.uri = null;
        }
    }

    public int getUnsecurePort() {
        return this.unsecurePort;
    }

    /**
     * Setting the flag here means that an explicit 0 still counts as a present port, unlike the
     * default 0 of a new Route.
     */
    public void setUnsecurePort(int unsecurePort) {
        this.unsecurePort = unsecurePort;
        this.__isset_vector[0] = true;
    }

    /**
     * Only the flag is cleared and the old value stays stored, so getUnsecurePort still returns it
     * while equals, hashCode, compareTo and write ignore it.
     */
    public void unsetUnsecurePort() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetUnsecurePort() {
        return this.__isset_vector[0];
    }

    public void setUnsecurePortIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public int getSecurePort() {
        return this.securePort;
    }

    /**
     * Marks slot 1 so that the value is written and compared even when it is 0.
     */
    public void setSecurePort(int securePort) {
        this.securePort = securePort;
        this.__isset_vector[1] = true;
    }

    /**
     * Leaves the stored value in place; only presence is dropped.
     */
    public void unsetSecurePort() {
        this.__isset_vector[1] = false;
    }

    public boolean isSetSecurePort() {
        return this.__isset_vector[1];
    }

    public void setSecurePortIsSet(boolean value) {
        this.__isset_vector[1] = value;
    }

    @Override
    public boolean equals(Object that) {
        return that != null && (that instanceof Route) && equals((Route) that);
    }

    /**
     * Each field matches if both sides lack it, or both have it with equal values; present on one
     * side only is a mismatch. Example: two routes whose unsecurePort is unset, one holding 80 and
     * one holding 0, are still equal, because values are only compared when both flags are set.
     */
    public boolean equals(Route that) {
        if (that == null) {
            return false;
        }
        boolean hardare_Addr_set = isSetHardwareAddr();
        boolean that_hardare_Addr_set = that.isSetHardwareAddr();
        if (((hardare_Addr_set || that_hardare_Addr_set) && (!hardare_Addr_set || !that_hardare_Addr_set || !this.hardwareAddr.equals(that.hardwareAddr))) || ((isSetIpv4() || that.isSetIpv4()) && (!isSetIpv4() || !that.isSetIpv4() || !this.ipv4.equals(that.ipv4)))) {
            return false;
        }
        boolean this_present_ipv6 = isSetIpv6();
        boolean that_present_ipv6 = that.isSetIpv6();
        if (((this_present_ipv6 || that_present_ipv6) && (!this_present_ipv6 || !that_present_ipv6 || !this.ipv6.equals(that.ipv6))) || ((isSetUri() || that.isSetUri()) && (!isSetUri() || !that.isSetUri() || !this.uri.equals(that.uri)))) {
            return false;
        }
        boolean this_present_unsecurePort = isSetUnsecurePort();
        boolean that_present_unsecurePort = that.isSetUnsecurePort();
        if (((this_present_unsecurePort || that_present_unsecurePort) && (!this_present_unsecurePort || !that_present_unsecurePort || this.unsecurePort != that.unsecurePort)) || ((isSetSecurePort() || that.isSetSecurePort()) && (!isSetSecurePort() || !that.isSetSecurePort() || this.securePort != that.securePort))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Appends each presence flag and, only when it is set, the value, mirroring equals so that
        // routes equal there also hash alike. An unset port's stale value never reaches the hash.
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_hardare_Addr = isSetHardwareAddr();
        builder.append(present_hardare_Addr);
        if (present_hardare_Addr) {
            builder.append(this.hardwareAddr);
        }
        boolean present_ipv4 = isSetIpv4();
        builder.append(present_ipv4);
        if (present_ipv4) {
            builder.append(this.ipv4);
        }
        boolean present_ipv6 = isSetIpv6();
        builder.append(present_ipv6);
        if (present_ipv6) {
            builder.append(this.ipv6);
        }
        boolean present_uri = isSetUri();
        builder.append(present_uri);
        if (present_uri) {
            builder.append(this.uri);
        }
        boolean present_unsecurePort = isSetUnsecurePort();
        builder.append(present_unsecurePort);
        if (present_unsecurePort) {
            builder.append(this.unsecurePort);
        }
        boolean present_securePort = isSetSecurePort();
        builder.append(present_securePort);
        if (present_securePort) {
            builder.append(this.securePort);
        }
        return builder.toHashCode();
    }

    /**
     * A different class orders by class name. Otherwise fields are taken in id order: presence is
     * compared first, then the value if present, and the first non-zero result decides.
     */
    public int compareTo(Object that) {
        int lastComparison;
        if (!getClass().equals(that.getClass())) {
            return getClass().getName().compareTo(that.getClass().getName());
        }
        Route other = (Route) that;
        int lastComparison2 = CompareUtils.compare(isSetHardwareAddr(), other.isSetHardwareAddr());
        if (lastComparison2 != 0) {
            return lastComparison2;
        }
        if (isSetHardwareAddr() && (lastComparison = CompareUtils.compare(this.hardwareAddr, other.hardwareAddr)) != 0) {
            return lastComparison;
        }
        int lastComparison3 = CompareUtils.compare(isSetIpv4(), other.isSetIpv4());
        if (lastComparison3 != 0) {
            return lastComparison3;
        }
        if (isSetIpv4() && (lastComparison = CompareUtils.compare(this.ipv4, other.ipv4)) != 0) {
            return lastComparison;
        }
        int lastComparison4 = CompareUtils.compare(isSetIpv6(), other.isSetIpv6());
        if (lastComparison4 != 0) {
            return lastComparison4;
        }
        if (isSetIpv6() && (lastComparison = CompareUtils.compare(this.ipv6, other.ipv6)) != 0) {
            return lastComparison;
        }
        int lastComparison5 = CompareUtils.compare(isSetUri(), other.isSetUri());
        if (lastComparison5 != 0) {
            return lastComparison5;
        }
        if (isSetUri() && (lastComparison = CompareUtils.compare(this.uri, other.uri)) != 0) {
            return lastComparison;
        }
        int lastComparison6 = CompareUtils.compare(isSetUnsecurePort(), other.isSetUnsecurePort());
        if (lastComparison6 != 0) {
            return lastComparison6;
        }
        if (isSetUnsecurePort() && (lastComparison = CompareUtils.compare(this.unsecurePort, other.unsecurePort)) != 0) {
            return lastComparison;
        }
        int lastComparison7 = CompareUtils.compare(isSetSecurePort(), other.isSetSecurePort());
        if (lastComparison7 != 0) {
            return lastComparison7;
        }
        // On the last field, a route with securePort absent on both sides, or equal on both,
        // compares as 0 because every earlier field already tied.
        if (!isSetSecurePort() || (lastComparison = CompareUtils.compare(this.securePort, other.securePort)) == 0) {
            return 0;
        }
        return lastComparison;
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            if (field.type == 0) {
                iprot.readStructEnd();
                validate();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type != 11) {
                        ProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.hardwareAddr = iprot.readString();
                        break;
                    }
                case 2:
                    if (field.type != 11) {
                        ProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.ipv4 = iprot.readString();
                        break;
                    }
                case 3:
                    if (field.type != 11) {
                        ProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.ipv6 = iprot.readString();
                        break;
                    }
                case 4:
                    if (field.type != 11) {
                        ProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.uri = iprot.readString();
                        break;
                    }
                case 5:
                    if (field.type != 8) {
                        ProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.unsecurePort = iprot.readI32();
                        // Marking the flag makes a received port count as present even if its
                        // value is 0.
                        setUnsecurePortIsSet(true);
                        break;
                    }
                case 6:
                    if (field.type != 8) {
                        ProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.securePort = iprot.readI32();
                        setSecurePortIsSet(true);
                        break;
                    }
                default:
                    ProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Runs after every field, including skipped ones, so the protocol stays in step before
            // the next readFieldBegin.
            iprot.readFieldEnd();
        }
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        // validate runs before anything is written, so a check added there stops a bad struct
        // before any output.
        validate();
        oprot.writeStructBegin(new StructDescriptor("Route"));
        if (this.hardwareAddr != null && this.hardwareAddr != null) {
            oprot.writeFieldBegin(HARDWARE_ADDR_FIELD_DESC);
            oprot.writeString(this.hardwareAddr);
            oprot.writeFieldEnd();
        }
        if (this.ipv4 != null && this.ipv4 != null) {
            oprot.writeFieldBegin(IPV4_FIELD_DESC);
            oprot.writeString(this.ipv4);
            oprot.writeFieldEnd();
        }
        if (this.ipv6 != null && this.ipv6 != null) {
            oprot.writeFieldBegin(IPV6_FIELD_DESC);
            oprot.writeString(this.ipv6);
            oprot.writeFieldEnd();
        }
        if (this.uri != null && this.uri != null) {
            oprot.writeFieldBegin(URI_FIELD_DESC);
            oprot.writeString(this.uri);
            oprot.writeFieldEnd();
        }
        // Ports are written only when flagged, in id order after the strings: unsecurePort (5),
        // then securePort (6).
        if (isSetUnsecurePort()) {
            oprot.writeFieldBegin(UNSECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.unsecurePort);
            oprot.writeFieldEnd();
        }
        if (isSetSecurePort()) {
            oprot.writeFieldBegin(SECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.securePort);
            oprot.writeFieldEnd();
        }
        // Closes the field list before the struct ends; read's loop likewise stops only at its end
        // marker.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        boolean z;
        StringBuffer sb = new StringBuffer("Route(");
        if (isSetHardwareAddr()) {
            sb.append("hardwareAddr:");
            if (this.hardwareAddr == null) {
                sb.append("null");
            } else {
                sb.append(this.hardwareAddr);
            }
            z = false;
        } else {
            z = true;
        }
        if (isSetIpv4()) {
            if (!z) {
                sb.append(", ");
            }
            sb.append("ipv4:");
            if (this.ipv4 == null) {
                sb.append("null");
            } else {
                sb.append(this.ipv4);
            }
            z = false;
        }
        if (isSetIpv6()) {
            if (!z) {
                sb.append(", ");
            }
            sb.append("ipv6:");
            if (this.ipv6 == null) {
                sb.append("null");
            } else {
                sb.append(this.ipv6);
            }
            z = false;
        }
        if (isSetUri()) {
            if (!z) {
                sb.append(", ");
            }
            sb.append("uri:");
            if (this.uri == null) {
                sb.append("null");
            } else {
                sb.append(this.uri);
            }
            z = false;
        }
        if (isSetUnsecurePort()) {
            if (!z) {
                sb.append(", ");
            }
            sb.append("unsecurePort:");
            sb.append(this.unsecurePort);
            z = false;
        }
        // As the last entry, this branch does not need to update z.
        if (isSetSecurePort()) {
            if (!z) {
                sb.append(", ");
            }
            sb.append("securePort:");
            sb.append(this.securePort);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Has an empty body, so nothing is rejected. It is called by read after the last field and by
     * write before the first, so a check added here runs on both paths.
     */
    public void validate() {
    }
}
