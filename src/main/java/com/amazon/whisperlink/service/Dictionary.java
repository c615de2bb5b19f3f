/*
 * Carries one optional string-to-string map and moves it through a Protocol. write emits field 1
 * as a map of string pairs only when the map is non-null, then the stop marker. read walks field
 * headers until a type of 0, rebuilds the map from field 1 and skips anything else. A null map
 * means the field is absent, so equals and compareTo both treat null and an empty map as different
 * values.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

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
 * Thrift-style struct holding a string-to-string map, present when non-null.
 */
public class Dictionary implements ReadWriteStruct, Serializable {
    /**
     * Name, type code and id written before the map; read checks incoming headers against the same
     * id 1 and type 13.
     */
    private static final FieldDescriptor ENTRIES_FIELD_DESC = new FieldDescriptor("entries", (byte) 13, (short) 1);
    public Map<String, String> entries;

    public Dictionary() {
    }

    /**
     * Copies the map into a new HashMap, so later puts on either object do not reach the other;
     * the string keys and values themselves are shared.
     */
    public Dictionary(Dictionary other) {
        if (other.entries != null) {
            this.entries = new HashMap<String, String>(other.entries);
        }
    }

    public Map<String, String> getEntries() {
        return this.entries;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    /** Passing true does nothing: presence follows the reference alone. */
    public void setEntriesIsSet(boolean value) {
        if (!value) {
            this.entries = null;
        }
    }

    /**
     * Creates the map on first use, which also turns the field from absent to present; a repeated
     * key replaces its earlier value.
     */
    public void putToEntries(String key, String value) {
        if (this.entries == null) {
            this.entries = new HashMap<String, String>();
        }
        this.entries.put(key, value);
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Dictionary && equals((Dictionary) that);
    }

    /**
     * Two Dictionaries are equal when both maps are null or the maps are equal by Map.equals,
     * whatever their iteration order.
     */
    public boolean equals(Dictionary that) {
        return that != null && (entries == null ? that.entries == null : entries.equals(that.entries));
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(entries).toHashCode();
    }

    /**
     * Orders by class name when the classes differ, else by presence, then by the entries in key
     * order.
     */
    public int compareTo(Object that) {
        if (!getClass().equals(that.getClass())) {
            return getClass().getName().compareTo(that.getClass().getName());
        }
        Dictionary other = (Dictionary) that;
        int c = CompareUtils.compare(entries != null, other.entries != null);
        if (c != 0 || entries == null) {
            return c;
        }
        // Compares the text of key-sorted copies, so hash order cannot change the result. The text
        // is compared as a whole: for {a=10} against {a=9}, the result is decided at the character
        // after "a=", not by the numbers 10 and 9.
        return CompareUtils.compare(new TreeMap<String, String>(entries).toString(),
                new TreeMap<String, String>(other.entries).toString());
    }

    @Override
    public void read(Protocol iprot) throws ProtocolException {
        iprot.readStructBegin();
        while (true) {
            FieldDescriptor field = iprot.readFieldBegin();
            // A field type of 0 is the stop marker that write ends with, so the loop ends there.
            if (field.type == 0) {
                break;
            }
            if (field.id == 1 && field.type == 13) {
                MapMetadata map = iprot.readMapBegin();
                this.entries = new HashMap<String, String>(2 * map.size);
                for (int i = 0; i < map.size; i++) {
                    String key = iprot.readString();
                    // The key must be read before its value, matching the pair order write uses.
                    this.entries.put(key, iprot.readString());
                }
                iprot.readMapEnd();
            } else {
                ProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(Protocol oprot) throws ProtocolException {
        oprot.writeStructBegin(new StructDescriptor("Dictionary"));
        if (this.entries != null) {
            oprot.writeFieldBegin(ENTRIES_FIELD_DESC);
            oprot.writeMapBegin(new MapMetadata((byte) 11, (byte) 11, this.entries.size()));
            for (Map.Entry<String, String> e : this.entries.entrySet()) {
                oprot.writeString(e.getKey());
                oprot.writeString(e.getValue());
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        return "Dictionary(entries:" + entries + ")";
    }
}
