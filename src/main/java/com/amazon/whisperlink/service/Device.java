/*
 * Holds a device description and encodes it in a Thrift-style form. read walks fields until the
 * stop marker, dispatching on field id and checking the wire type; write emits present fields in
 * id order, then the stop marker. Presence is tracked two ways: strings, routes and exInfo by
 * being non-null, and the two int fields by slots in __isset_vector that their setters, read and
 * the copy constructor maintain. equals, hashCode and compareTo all take presence into account, so
 * an unset deviceType differs from one explicitly set to 0. The copy constructor, and deepCopy
 * through it, duplicates Route and ExtendedInfo values.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import unnamed.CompareUtils;
import unnamed.FieldDescriptor;
import unnamed.HashCodeBuilder;
import unnamed.MapMetadata;
import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.ProtocolUtil;
import unnamed.ReadWriteStruct;
import unnamed.StructDescriptor;

/**
 * Thrift-style struct describing a device: its identity, its type and the routes (one per
 * communication channel) on which it can be reached. Strings, routes and exInfo count as present
 * when non-null; the two ints keep their presence in __isset_vector.
 */
public class Device implements ReadWriteStruct, Serializable {
    /**
     * Indexes into __isset_vector for the two int fields; the array is sized 2 to hold exactly
     * these slots.
     */
    private static final int __DEVICETYPE_ISSET_ID = 0;
    private static final int __EXTPROTOCOLVERSION_ISSET_ID = 1;
    private static final FieldDescriptor UUID_FIELD_DESC = new FieldDescriptor("uuid", (byte) 11, (short) 1);
    private static final FieldDescriptor FRIENDLY_NAME_FIELD_DESC = new FieldDescriptor("friendlyName", (byte) 11, (short) 2);
    private static final FieldDescriptor DEVICE_TYPE_FIELD_DESC = new FieldDescriptor("deviceType", (byte) 8, (short) 3);
    private static final FieldDescriptor EXT_PROTOCOL_VERSION_FIELD_DESC = new FieldDescriptor("extProtocolVersion", (byte) 8, (short) 4);
    private static final FieldDescriptor ROUTES_FIELD_DESC = new FieldDescriptor("routes", (byte) 13, (short) 5);
    private static final FieldDescriptor ACCOUNT_HINT_FIELD_DESC = new FieldDescriptor("accountHint", (byte) 11, (short) 6);
    private static final FieldDescriptor FAMILY_HINT_FIELD_DESC = new FieldDescriptor("familyHint", (byte) 11, (short) 7);
    private static final FieldDescriptor CDS_ID_FIELD_DESC = new FieldDescriptor("cdsId", (byte) 11, (short) 8);
    private static final FieldDescriptor EX_INFO_FIELD_DESC = new FieldDescriptor("exInfo", (byte) 12, (short) 9);
    private boolean[] __isset_vector = new boolean[2];
    public String uuid;
    public String friendlyName;
    public int deviceType;
    public int extProtocolVersion;
    public Map<String, Route> routes;
    public String accountHint;
    public String familyHint;
    public String cdsId;
    public ExtendedInfo exInfo;

    public Device() {
    }

    /**
     * Copies every field; routes and exInfo are copied deeply, so the copy can be changed freely.
     */
    public Device(Device other) {
        // Copying the flags keeps presence: a source with deviceType explicitly set to 0 yields a
        // copy that still reports isSetDeviceType true and still writes the field.
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        this.uuid = other.uuid;
        this.friendlyName = other.friendlyName;
        this.deviceType = other.deviceType;
        this.extProtocolVersion = other.extProtocolVersion;
        if (other.routes != null) {
            this.routes = new HashMap<String, Route>();
            for (Map.Entry<String, Route> e : other.routes.entrySet()) {
                // Null route values stay null instead of being copied; keys are shared since
                // String is immutable.
                this.routes.put(e.getKey(), e.getValue() == null ? null : new Route(e.getValue()));
            }
        }
        this.accountHint = other.accountHint;
        this.familyHint = other.familyHint;
        this.cdsId = other.cdsId;
        if (other.exInfo != null) {
            this.exInfo = new ExtendedInfo(other.exInfo);
        }
    }

    public Device deepCopy() {
        return new Device(this);
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** One of DeviceType's values. */
    public int getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        // Every call marks the field present, even when the value equals the default 0.
        this.__isset_vector[__DEVICETYPE_ISSET_ID] = true;
    }

    public boolean isSetDeviceType() {
        return this.__isset_vector[__DEVICETYPE_ISSET_ID];
    }

    public int getExtProtocolVersion() {
        return this.extProtocolVersion;
    }

    public void setExtProtocolVersion(int extProtocolVersion) {
        this.extProtocolVersion = extProtocolVersion;
        this.__isset_vector[__EXTPROTOCOLVERSION_ISSET_ID] = true;
    }

    public boolean isSetExtProtocolVersion() {
        return this.__isset_vector[__EXTPROTOCOLVERSION_ISSET_ID];
    }

    /** Routes by communication channel id, or null when none were set. */
    public Map<String, Route> getRoutes() {
        return this.routes;
    }

    public void setRoutes(Map<String, Route> routes) {
        this.routes = routes;
    }

    /**
     * Gives 0 both for a null map and for an empty one, so isSetRoutes is what tells them apart.
     */
    public int getRoutesSize() {
        return this.routes == null ? 0 : this.routes.size();
    }

    /**
     * Creates the map on first use, so after one call isSetRoutes is true; an existing channel key
     * is overwritten.
     */
    public void putToRoutes(String channel, Route route) {
        if (this.routes == null) {
            this.routes = new HashMap<String, Route>();
        }
        this.routes.put(channel, route);
    }

    public boolean isSetRoutes() {
        return this.routes != null;
    }

    public String getAccountHint() {
        return this.accountHint;
    }

    public void setAccountHint(String accountHint) {
        this.accountHint = accountHint;
    }

    public String getFamilyHint() {
        return this.familyHint;
    }

    public void setFamilyHint(String familyHint) {
        this.familyHint = familyHint;
    }

    public String getCdsId() {
        return this.cdsId;
    }

    public void setCdsId(String cdsId) {
        this.cdsId = cdsId;
    }

    public ExtendedInfo getExInfo() {
        return this.exInfo;
    }

    public void setExInfo(ExtendedInfo exInfo) {
        this.exInfo = exInfo;
    }

    public boolean isSetExInfo() {
        return this.exInfo != null;
    }

    private static boolean same(boolean thisSet, boolean thatSet, Object a, Object b) {
        // True when both sides lack the field, or both have it and a.equals(b); one present and
        // one absent gives false. a is only dereferenced when thisSet is true, so each caller's
        // presence test must imply a is non-null.
        return !(thisSet || thatSet) || (thisSet && thatSet && a.equals(b));
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Device && equals((Device) that);
    }

    /**
     * A field is compared only when both sides have it; absent on both sides matches.
     */
    public boolean equals(Device that) {
        // Example: two devices with equal uuids where only one had setDeviceType(0) are unequal,
        // since presence differs although both ints read 0. Routes are compared with Map.equals,
        // which in turn uses Route.equals.
        return that != null
                && same(uuid != null, that.uuid != null, uuid, that.uuid)
                && same(friendlyName != null, that.friendlyName != null, friendlyName, that.friendlyName)
                && same(isSetDeviceType(), that.isSetDeviceType(), deviceType, that.deviceType)
                && same(isSetExtProtocolVersion(), that.isSetExtProtocolVersion(), extProtocolVersion, that.extProtocolVersion)
                && same(routes != null, that.routes != null, routes, that.routes)
                && same(accountHint != null, that.accountHint != null, accountHint, that.accountHint)
                && same(familyHint != null, that.familyHint != null, familyHint, that.familyHint)
                && same(cdsId != null, that.cdsId != null, cdsId, that.cdsId)
                && same(exInfo != null, that.exInfo != null, exInfo, that.exInfo);
    }

    @Override
    public int hashCode() {
        // Presence flags of the two ints are hashed before their values, and the values only when
        // set, mirroring equals so equal devices hash alike.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(uuid).append(friendlyName);
        builder.append(isSetDeviceType());
        if (isSetDeviceType()) {
            builder.append(deviceType);
        }
        builder.append(isSetExtProtocolVersion());
        if (isSetExtProtocolVersion()) {
            builder.append(extProtocolVersion);
        }
        return builder.append(routes).append(accountHint).append(familyHint).append(cdsId).append(exInfo).toHashCode();
    }

    /**
     * Orders by class name when the classes differ, else field by field in id order, presence
     * before value. Routes are ordered by their number only.
     */
    public int compareTo(Object that) {
        // Different classes are ordered by fully qualified class name; that is null must not be
        // null, since getClass is called on it.
        if (!getClass().equals(that.getClass())) {
            return getClass().getName().compareTo(that.getClass().getName());
        }
        Device other = (Device) that;
        int c;
        if ((c = compareStrings(uuid, other.uuid)) != 0 || (c = compareStrings(friendlyName, other.friendlyName)) != 0) {
            return c;
        }
        if ((c = CompareUtils.compare(isSetDeviceType(), other.isSetDeviceType())) != 0
                || (isSetDeviceType() && (c = CompareUtils.compare(deviceType, other.deviceType)) != 0)) {
            return c;
        }
        if ((c = CompareUtils.compare(isSetExtProtocolVersion(), other.isSetExtProtocolVersion())) != 0
                || (isSetExtProtocolVersion() && (c = CompareUtils.compare(extProtocolVersion, other.extProtocolVersion)) != 0)) {
            return c;
        }
        if ((c = CompareUtils.compare(isSetRoutes(), other.isSetRoutes())) != 0
                || (isSetRoutes() && (c = CompareUtils.compare(routes.size(), other.routes.size())) != 0)) {
            return c;
        }
        if ((c = compareStrings(accountHint, other.accountHint)) != 0 || (c = compareStrings(familyHint, other.familyHint)) != 0
                || (c = compareStrings(cdsId, other.cdsId)) != 0) {
            return c;
        }
        // Returns c when presence differs or when neither has exInfo; only when both hold one does
        // ExtendedInfo.compareTo decide.
        if ((c = CompareUtils.compare(isSetExInfo(), other.isSetExInfo())) != 0 || !isSetExInfo()) {
            return c;
        }
        return exInfo.compareTo(other.exInfo);
    }

    private static int compareStrings(String a, String b) {
        // Presence is compared before text; when a is null the presence result is returned, and
        // the strings themselves are compared only when both are non-null.
        int c = CompareUtils.compare(a != null, b != null);
        return c != 0 || a == null ? c : CompareUtils.compare(a, b);
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            // Type 0 is the stop marker that ends the struct.
            if (field.type == 0) {
                break;
            }
            // Each case reads a field only when its wire type matches the declared one and
            // otherwise skips it whole, so a mistyped field is dropped rather than misread.
            switch (field.id) {
                case 1:
                    if (field.type == 11) {
                        this.uuid = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 2:
                    if (field.type == 11) {
                        this.friendlyName = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 3:
                    if (field.type == 8) {
                        // Going through the setter marks the field present, so a received 0 stays
                        // distinct from an absent field.
                        setDeviceType(iprot.readI32());
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 4:
                    if (field.type == 8) {
                        setExtProtocolVersion(iprot.readI32());
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 5:
                    if (field.type == 13) {
                        MapMetadata map = iprot.readMapBegin();
                        // Capacity 2 * size keeps the map under HashMap's default 0.75 load factor
                        // without resizing: for 3 entries the request of 6 becomes a table of 8
                        // with threshold 6. An empty map on the wire still yields a non-null empty
                        // map, so isSetRoutes is true after the read.
                        this.routes = new HashMap<String, Route>(2 * map.size);
                        for (int i = 0; i < map.size; i++) {
                            String key = iprot.readString();
                            // Each value is read as a nested struct directly after its string key,
                            // the same order write uses.
                            Route route = new Route();
                            route.read(iprot);
                            this.routes.put(key, route);
                        }
                        iprot.readMapEnd();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 6:
                    if (field.type == 11) {
                        this.accountHint = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 7:
                    if (field.type == 11) {
                        this.familyHint = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 8:
                    if (field.type == 11) {
                        this.cdsId = iprot.readString();
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                case 9:
                    if (field.type == 12) {
                        // A fresh ExtendedInfo replaces any earlier one, so if the id repeats the
                        // last value read wins.
                        this.exInfo = new ExtendedInfo();
                        this.exInfo.read(iprot);
                        break;
                    }
                    ProtocolUtil.skip(iprot, field.type);
                    break;
                default:
                    ProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        // Fields go out in id order and absent ones are left out entirely, so a reader keeps its
        // defaults for them.
        oprot.writeStructBegin(new StructDescriptor("Device"));
        writeString(oprot, UUID_FIELD_DESC, uuid);
        writeString(oprot, FRIENDLY_NAME_FIELD_DESC, friendlyName);
        if (isSetDeviceType()) {
            oprot.writeFieldBegin(DEVICE_TYPE_FIELD_DESC);
            oprot.writeI32(deviceType);
            oprot.writeFieldEnd();
        }
        if (isSetExtProtocolVersion()) {
            oprot.writeFieldBegin(EXT_PROTOCOL_VERSION_FIELD_DESC);
            oprot.writeI32(extProtocolVersion);
            oprot.writeFieldEnd();
        }
        if (routes != null) {
            oprot.writeFieldBegin(ROUTES_FIELD_DESC);
            // Map header: string keys (type 11), struct values (type 12) and the entry count,
            // which must equal the number of key-value pairs written below.
            oprot.writeMapBegin(new MapMetadata((byte) 11, (byte) 12, routes.size()));
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                oprot.writeString(e.getKey());
                e.getValue().write(oprot);
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        writeString(oprot, ACCOUNT_HINT_FIELD_DESC, accountHint);
        writeString(oprot, FAMILY_HINT_FIELD_DESC, familyHint);
        writeString(oprot, CDS_ID_FIELD_DESC, cdsId);
        if (exInfo != null) {
            oprot.writeFieldBegin(EX_INFO_FIELD_DESC);
            exInfo.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Shared by the five string fields: a null value writes nothing, not even a field header.
     */
    private static void writeString(Protocol oprot, FieldDescriptor desc, String value) {
        if (value != null) {
            oprot.writeFieldBegin(desc);
            oprot.writeString(value);
            oprot.writeFieldEnd();
        }
    }

    @Override
    public String toString() {
        // Prints the raw ints even when unset, so an unset deviceType shows as 0 here.
        return "Device(uuid:" + uuid + ", friendlyName:" + friendlyName + ", deviceType:" + deviceType
                + ", extProtocolVersion:" + extProtocolVersion + ", routes:" + routes + ", accountHint:" + accountHint
                + ", familyHint:" + familyHint + ", cdsId:" + cdsId + ", exInfo:" + exInfo + ")";
    }
}
