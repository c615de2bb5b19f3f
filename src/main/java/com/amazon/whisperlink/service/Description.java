/*
 * Holds a record of two identifier strings, three int settings, two short versions and an optional
 * string, and moves it to and from a Protocol stream as numbered, typed fields. A string field
 * counts as present when it is non-null, while each of the five primitive fields has a presence
 * slot in a boolean array; setters raise a slot and unset methods lower it. read stores fields as
 * they arrive and then calls validate; write calls validate first and then emits fields in id
 * order. equals and hashCode compare accessLevel, security, flags and version by value alone,
 * while compareTo checks their presence slots first.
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

public class Description implements ReadWriteStruct, Serializable {
    /**
     * Each descriptor pairs a wire name with a type code and a field id. The ids run 1 to 9 with
     * no 5, and id order differs from declaration order (version is id 4, security is 6). write
     * emits these descriptors; read matches incoming fields by id and type code only, never by
     * name.
     */
    private static final FieldDescriptor SID_FIELD_DESC = new FieldDescriptor("sid", (byte) 11, (short) 1);
    private static final FieldDescriptor FRIENDLY_NAME_FIELD_DESC = new FieldDescriptor("friendlyName", (byte) 11, (short) 2);
    private static final FieldDescriptor ACCESS_LEVEL_FIELD_DESC = new FieldDescriptor("accessLevel", (byte) 8, (short) 3);
    private static final FieldDescriptor SECURITY_FIELD_DESC = new FieldDescriptor("security", (byte) 8, (short) 6);
    private static final FieldDescriptor FLAGS_FIELD_DESC = new FieldDescriptor("flags", (byte) 8, (short) 7);
    private static final FieldDescriptor VERSION_FIELD_DESC = new FieldDescriptor("version", (byte) 6, (short) 4);
    private static final FieldDescriptor MIN_SUPPORTED_VERSION_FIELD_DESC = new FieldDescriptor("minSupportedVersion", (byte) 6, (short) 8);
    private static final FieldDescriptor APP_DATA_FIELD_DESC = new FieldDescriptor("appData", (byte) 11, (short) 9);
    /**
     * Slot indices into __isset_vector. Only the five primitive fields need a slot, since a string
     * field reads as absent whenever it is null.
     */
    private static final int __ACCESSLEVEL_ISSET_ID = 0;
    private static final int __SECURITY_ISSET_ID = 1;
    private static final int __FLAGS_ISSET_ID = 2;
    private static final int __VERSION_ISSET_ID = 3;
    private static final int __MINSUPPORTEDVERSION_ISSET_ID = 4;
    public String sid;
    public String friendlyName;
    /**
     * Assigning these public primitives directly skips the presence slot. Use the setter if isSetX
     * and compareTo should see the value; for minSupportedVersion, the setter is also what lets
     * write, toString, equals and hashCode include it.
     */
    public int accessLevel;
    public int security;
    public int flags;
    public short version;
    public short minSupportedVersion;
    public String appData;
    /**
     * One presence flag per primitive field, indexed by the constants above. Every constructor
     * allocates it with length 5.
     */
    private boolean[] __isset_vector;

    /**
     * Starts with every presence slot false and every number zero; minSupportedVersion is not
     * assigned here and keeps Java's default of 0.
     */
    public Description() {
        this.__isset_vector = new boolean[5];
        this.accessLevel = 0;
        this.security = 0;
        this.flags = 0;
        this.version = 0;
    }

    /**
     * Copy constructor behind deepCopy. The presence slots are copied from other, so fields unset
     * there stay unset here. Strings are shared by reference, which behaves like a copy because
     * String is immutable. A null other throws NullPointerException when its array is read.
     */
    public Description(Description other) {
        this.__isset_vector = new boolean[5];
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.sid != null) {
            this.sid = other.sid;
        }

        if (other.friendlyName != null) {
            this.friendlyName = other.friendlyName;
        }

        this.accessLevel = other.accessLevel;
        this.security = other.security;
        this.flags = other.flags;
        this.version = other.version;
        this.minSupportedVersion = other.minSupportedVersion;
        if (other.appData != null) {
            this.appData = other.appData;
        }

    }

    /**
     * Sets the four fields that write always emits and marks slots 0 to 3 present;
     * minSupportedVersion and appData stay absent. this() must run first because it allocates the
     * presence array that the slot assignments below write into.
     */
    public Description(String sid, String friendlyName, int accessLevel, int security, int flags, short version) {
        this();
        this.sid = sid;
        this.friendlyName = friendlyName;
        this.accessLevel = accessLevel;
        this.__isset_vector[0] = true;
        this.security = security;
        this.__isset_vector[1] = true;
        this.flags = flags;
        this.__isset_vector[2] = true;
        this.version = version;
        this.__isset_vector[3] = true;
    }

    /**
     * Returns a new Description whose later setter calls do not affect this one; see the copy
     * constructor for what is shared.
     */
    public Description deepCopy() {
        return new Description(this);
    }

    /**
     * Returns the object to the no-arg constructor's state: strings null, numbers zero and every
     * presence slot false. Unlike the unset methods, which only lower a slot, this also zeroes
     * each stored value.
     */
    public void clear() {
        this.sid = null;
        this.friendlyName = null;
        this.setAccessLevelIsSet(false);
        this.accessLevel = 0;
        this.setSecurityIsSet(false);
        this.security = 0;
        this.setFlagsIsSet(false);
        this.flags = 0;
        this.setVersionIsSet(false);
        this.version = 0;
        this.setMinSupportedVersionIsSet(false);
        this.minSupportedVersion = 0;
        this.appData = null;
    }

    public String getSid() {
        return this.sid;
    }

    /**
     * Returns this so that calls can be chained, as setVersion also does; the other setters return
     * void.
     */
    public Description setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public void unsetSid() {
        this.sid = null;
    }

    public boolean isSetSid() {
        return this.sid != null;
    }

    /**
     * Passing true does nothing, because a string field's presence is simply non-null; only false
     * has an effect, and it clears the value.
     */
    public void setSidIsSet(boolean value) {
        if (!value) {
            this.sid = null;
        }

    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void unsetFriendlyName() {
        this.friendlyName = null;
    }

    public boolean isSetFriendlyName() {
        return this.friendlyName != null;
    }

    public void setFriendlyNameIsSet(boolean value) {
        if (!value) {
            this.friendlyName = null;
        }

    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
        this.__isset_vector[0] = true;
    }

    /**
     * Only lowers the slot. The old number stays in the field, and equals, hashCode, toString and
     * write still use it, since none of them consult slot 0.
     */
    public void unsetAccessLevel() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetAccessLevel() {
        return this.__isset_vector[0];
    }

    /**
     * Passing true keeps whatever number the field already holds, which may be the default 0.
     */
    public void setAccessLevelIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public int getSecurity() {
        return this.security;
    }

    public void setSecurity(int security) {
        this.security = security;
        this.__isset_vector[1] = true;
    }

    public void unsetSecurity() {
        this.__isset_vector[1] = false;
    }

    public boolean isSetSecurity() {
        return this.__isset_vector[1];
    }

    public void setSecurityIsSet(boolean value) {
        this.__isset_vector[1] = value;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
        this.__isset_vector[2] = true;
    }

    public void unsetFlags() {
        this.__isset_vector[2] = false;
    }

    public boolean isSetFlags() {
        return this.__isset_vector[2];
    }

    public void setFlagsIsSet(boolean value) {
        this.__isset_vector[2] = value;
    }

    public short getVersion() {
        return this.version;
    }

    /**
     * Chainable like setSid; this also marks slot 3 present.
     */
    public Description setVersion(short version) {
        this.version = version;
        this.__isset_vector[3] = true;
        return this;
    }

    public void unsetVersion() {
        this.__isset_vector[3] = false;
    }

    public boolean isSetVersion() {
        return this.__isset_vector[3];
    }

    public void setVersionIsSet(boolean value) {
        this.__isset_vector[3] = value;
    }

    public short getMinSupportedVersion() {
        return this.minSupportedVersion;
    }

    public void setMinSupportedVersion(short minSupportedVersion) {
        this.minSupportedVersion = minSupportedVersion;
        this.__isset_vector[4] = true;
    }

    /**
     * Unlike the other primitive unset methods, this changes output: once slot 4 is false, write
     * and toString skip the field, and equals and hashCode ignore its value.
     */
    public void unsetMinSupportedVersion() {
        this.__isset_vector[4] = false;
    }

    public boolean isSetMinSupportedVersion() {
        return this.__isset_vector[4];
    }

    public void setMinSupportedVersionIsSet(boolean value) {
        this.__isset_vector[4] = value;
    }

    public String getAppData() {
        return this.appData;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }

    public void unsetAppData() {
        this.appData = null;
    }

    public boolean isSetAppData() {
        return this.appData != null;
    }

    /**
     * As with sid, true is a no-op and false nulls the string.
     */
    public void setAppDataIsSet(boolean value) {
        if (!value) {
            this.appData = null;
        }

    }

    /**
     * Routes to the typed overload; any object that is not a Description, including null, yields
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof Description ? this.equals((Description) obj) : false;
    }

    /**
     * Compares field by field and returns false at the first difference. Strings and
     * minSupportedVersion match when both are absent, or when both are present with equal values.
     * accessLevel, security, flags and version are compared by value with no presence check. For
     * example, a fresh object and one after setAccessLevel(0) are equal here, since both hold 0.
     */
    public boolean equals(Description obj) {
        if (obj == null) {
            return false;
        } else {
            boolean this_present_sid = this.sid != null;
            boolean that_present_sid = obj.sid != null;
            // Fails when exactly one side is null, or when both are non-null and differ; two nulls
            // pass on to the next field.
            if ((this_present_sid || that_present_sid) && (!this_present_sid || !that_present_sid || !this.sid.equals(obj.sid))) {
                return false;
            } else {
                boolean this_present_friendlyName = this.friendlyName != null;
                boolean that_present_friendlyName = obj.friendlyName != null;
                if ((this_present_friendlyName || that_present_friendlyName) && (!this_present_friendlyName || !that_present_friendlyName || !this.friendlyName.equals(obj.friendlyName))) {
                    return false;
                } else if (this.accessLevel != obj.accessLevel) {
                    return false;
                } else if (this.security != obj.security) {
                    return false;
                } else if (this.flags != obj.flags) {
                    return false;
                } else if (this.version != obj.version) {
                    return false;
                } else {
                    // Presence comes from slot 4, so two objects with slot 4 unset match even if
                    // their stored minSupportedVersion numbers differ.
                    boolean this_present_minSupportedVersion = this.__isset_vector[4];
                    boolean that_present_minSupportedVersion = obj.__isset_vector[4];
                    if ((this_present_minSupportedVersion || that_present_minSupportedVersion) && (!this_present_minSupportedVersion || !that_present_minSupportedVersion || this.minSupportedVersion != obj.minSupportedVersion)) {
                        return false;
                    } else {
                        boolean this_present_appData = this.appData != null;
                        boolean that_present_appData = obj.appData != null;
                        // Last field: true only when both appData are null, or both are non-null
                        // and equal.
                        if (!this_present_appData && !that_present_appData || this_present_appData && that_present_appData && this.appData.equals(obj.appData)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Feeds the builder the same fields in the same order as equals. A presence flag goes in
        // before each optional value, so a null string and an empty string give the builder
        // different input.
        HashCodeBuilder hcb = new HashCodeBuilder();
        boolean present_sid = this.sid != null;
        hcb.append(present_sid);
        if (present_sid) {
            hcb.append(this.sid);
        }

        boolean present_friendlyName = this.friendlyName != null;
        hcb.append(present_friendlyName);
        if (present_friendlyName) {
            hcb.append(this.friendlyName);
        }

        // These four always count as present, matching equals, which compares them by value only.
        // The constant true keeps the input shape the same as for the optional fields.
        hcb.append(true);
        hcb.append(this.accessLevel);
        hcb.append(true);
        hcb.append(this.security);
        hcb.append(true);
        hcb.append(this.flags);
        hcb.append(true);
        hcb.append(this.version);
        // The value is skipped when slot 4 is false, so objects that equals treats as equal
        // despite different stored numbers still hash alike.
        boolean present_minSupportedVersion = this.__isset_vector[4];
        hcb.append(present_minSupportedVersion);
        if (present_minSupportedVersion) {
            hcb.append(this.minSupportedVersion);
        }

        boolean present_appData = this.appData != null;
        hcb.append(present_appData);
        if (present_appData) {
            hcb.append(this.appData);
        }

        return hcb.toHashCode();
    }

    /**
     * Objects of different classes are ordered by class name, and a null otherObj throws
     * NullPointerException from getClass. Within Description, fields are compared in the order
     * sid, friendlyName, accessLevel, security, flags, version, minSupportedVersion, appData. Each
     * field is compared first by presence and then by value, and the first nonzero result is
     * returned.
     */
    public int compareTo(Object otherObj) {
        if (!this.getClass().equals(otherObj.getClass())) {
            return this.getClass().getName().compareTo(otherObj.getClass().getName());
        } else {
            Description other = (Description) otherObj;
            // Presence is compared as booleans first; CompareUtils decides whether true sorts
            // before or after false. When presence differs the method returns at once, so a null
            // value never reaches the value comparison.
            int lastComparison = CompareUtils.compareTo(this.sid != null, other.sid != null);
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.sid != null) {
                    lastComparison = CompareUtils.compareTo(this.sid, other.sid);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = CompareUtils.compareTo(this.friendlyName != null, other.friendlyName != null);
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.friendlyName != null) {
                        lastComparison = CompareUtils.compareTo(this.friendlyName, other.friendlyName);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = CompareUtils.compareTo(this.__isset_vector[0], other.__isset_vector[0]);
                    if (lastComparison != 0) {
                        return lastComparison;
                    } else {
                        // Checking only this side's slot is enough, because the line above has
                        // already returned unless both slots match.
                        if (this.__isset_vector[0]) {
                            lastComparison = CompareUtils.compareTo(this.accessLevel, other.accessLevel);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = CompareUtils.compareTo(this.__isset_vector[1], other.__isset_vector[1]);
                        if (lastComparison != 0) {
                            return lastComparison;
                        } else {
                            if (this.__isset_vector[1]) {
                                lastComparison = CompareUtils.compareTo(this.security, other.security);
                                if (lastComparison != 0) {
                                    return lastComparison;
                                }
                            }

                            lastComparison = CompareUtils.compareTo(this.__isset_vector[2], other.__isset_vector[2]);
                            if (lastComparison != 0) {
                                return lastComparison;
                            } else {
                                if (this.__isset_vector[2]) {
                                    lastComparison = CompareUtils.compareTo(this.flags, other.flags);
                                    if (lastComparison != 0) {
                                        return lastComparison;
                                    }
                                }

                                lastComparison = CompareUtils.compareTo(this.__isset_vector[3], other.__isset_vector[3]);
                                if (lastComparison != 0) {
                                    return lastComparison;
                                } else {
                                    if (this.__isset_vector[3]) {
                                        lastComparison = CompareUtils.compareTo(this.version, other.version);
                                        if (lastComparison != 0) {
                                            return lastComparison;
                                        }
                                    }

                                    lastComparison = CompareUtils.compareTo(this.__isset_vector[4], other.__isset_vector[4]);
                                    if (lastComparison != 0) {
                                        return lastComparison;
                                    } else {
                                        if (this.__isset_vector[4]) {
                                            lastComparison = CompareUtils.compareTo(this.minSupportedVersion, other.minSupportedVersion);
                                            if (lastComparison != 0) {
                                                return lastComparison;
                                            }
                                        }

                                        lastComparison = CompareUtils.compareTo(this.appData != null, other.appData != null);
                                        if (lastComparison != 0) {
                                            return lastComparison;
                                        } else {
                                            if (this.appData != null) {
                                                lastComparison = CompareUtils.compareTo(this.appData, other.appData);
                                                if (lastComparison != 0) {
                                                    return lastComparison;
                                                }
                                            }

                                            // Reaching this point means every compared field
                                            // matched, so lastComparison is 0.
                                            return lastComparison;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();

        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            // Type 0 marks the end of the struct, and validate runs only after the whole struct
            // has been consumed.
            if (field.type == 0) {
                iprot.readStructEnd();
                this.validate();
                return;
            }

            // Cases are keyed by field id, not by declaration order. The default sits among them
            // but still catches only ids with no case of their own, such as 5.
            switch (field.id) {
                case 1:
                    // 11 is the code this class writes strings with; any other type code for this
                    // id is skipped, and sid keeps its earlier value.
                    if (field.type == 11) {
                        this.sid = iprot.readString();
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.friendlyName = iprot.readString();
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 8) {
                        this.accessLevel = iprot.readI32();
                        this.__isset_vector[0] = true;
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 6) {
                        this.version = iprot.readI16();
                        this.__isset_vector[3] = true;
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 6:
                    if (field.type == 8) {
                        this.security = iprot.readI32();
                        this.__isset_vector[1] = true;
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7:
                    if (field.type == 8) {
                        this.flags = iprot.readI32();
                        this.__isset_vector[2] = true;
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 8:
                    if (field.type == 6) {
                        this.minSupportedVersion = iprot.readI16();
                        this.__isset_vector[4] = true;
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 9:
                    if (field.type == 11) {
                        this.appData = iprot.readString();
                    } else {
                        ProtocolUtil.skip(iprot, field.type);
                    }
            }

            // Runs after every field, including skipped ones, before the next field header is
            // read.
            iprot.readFieldEnd();
        }
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        this.validate();
        oprot.writeStructBegin(new StructDescriptor("Description"));
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }

        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }

        // Written unconditionally, so after a read whose stream lacked ids 3, 4, 6 or 7, those
        // fields go back out as 0.
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.accessLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(VERSION_FIELD_DESC);
        oprot.writeI16(this.version);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SECURITY_FIELD_DESC);
        oprot.writeI32(this.security);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FLAGS_FIELD_DESC);
        oprot.writeI32(this.flags);
        oprot.writeFieldEnd();
        // This is the only primitive whose write depends on its slot; when slot 4 is false, id 8
        // is left out of the stream entirely.
        if (this.__isset_vector[4]) {
            oprot.writeFieldBegin(MIN_SUPPORTED_VERSION_FIELD_DESC);
            oprot.writeI16(this.minSupportedVersion);
            oprot.writeFieldEnd();
        }

        if (this.appData != null && this.appData != null) {
            oprot.writeFieldBegin(APP_DATA_FIELD_DESC);
            oprot.writeString(this.appData);
            oprot.writeFieldEnd();
        }

        // The stop marker ends the field list; read's loop leaves only when it sees type 0.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Description(");
        sb.append("sid:");
        if (this.sid == null) {
            sb.append("null");
        } else {
            sb.append(this.sid);
        }

        sb.append(", ");
        sb.append("friendlyName:");
        if (this.friendlyName == null) {
            sb.append("null");
        } else {
            sb.append(this.friendlyName);
        }

        sb.append(", ");
        sb.append("accessLevel:");
        sb.append(this.accessLevel);
        sb.append(", ");
        sb.append("security:");
        sb.append(this.security);
        sb.append(", ");
        sb.append("flags:");
        sb.append(this.flags);
        sb.append(", ");
        sb.append("version:");
        sb.append(this.version);
        // Uses the same slot-4 test as write, so the printed fields match the fields that would be
        // sent.
        if (this.__isset_vector[4]) {
            sb.append(", ");
            sb.append("minSupportedVersion:");
            sb.append(this.minSupportedVersion);
        }

        if (this.appData != null) {
            sb.append(", ");
            sb.append("appData:");
            if (this.appData == null) {
                sb.append("null");
            } else {
                sb.append(this.appData);
            }
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Called at the end of read and at the start of write; its body checks nothing, so any field
     * may be null or unset when writing.
     */
    public void validate() {
    }
}
