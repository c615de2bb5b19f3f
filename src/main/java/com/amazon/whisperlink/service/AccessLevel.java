/*
 * Defines a fixed set of access levels as shared instances, each holding one int, and maps either
 * that int or the constant's name back to its instance. The values are distinct: 0, 1 and 2, then
 * 8 through 128 in doubling steps.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class AccessLevel implements IntValueEnum, Serializable {
    public
    static final AccessLevel ALL = new AccessLevel(0);
    public
    static final AccessLevel HIDDEN = new AccessLevel(1);
    public
    static final AccessLevel LOCAL = new AccessLevel(2);
    public
    static final AccessLevel GUEST = new AccessLevel(8);
    public
    static final AccessLevel FAMILY = new AccessLevel(16);
    public
    static final AccessLevel ACCOUNT = new AccessLevel(32);
    public
    static final AccessLevel AMAZON = new AccessLevel(64);
    public
    static final AccessLevel APPLICATION = new AccessLevel(128);
    private final int value;
    private AccessLevel(int value) { this.value = value; }

    public int getValue() { return this.value; }

    /**
     * Only the eight listed ints are recognized; any other value, such as 3 or 24, returns null.
     */
    public static AccessLevel findByValue(int value) {
        switch(value) {
            case 0: return ALL;
            case 1: return HIDDEN;
            case 2: return LOCAL;
            case 8: return GUEST;
            case 16: return FAMILY;
            case 32: return ACCOUNT;
            case 64: return AMAZON;
            case 128: return APPLICATION;
        }
        return null;
    }

    /**
     * Matches names exactly and case-sensitively, so "all" returns null, and so does a null name,
     * since the literal's equals is called on it.
     */
    public static AccessLevel findByName(String name) {
        return "ALL".equals(name)?ALL:("HIDDEN".equals(name)?HIDDEN:("LOCAL".equals(name)?LOCAL:("GUEST".equals(name)?GUEST:("FAMILY".equals(name)?FAMILY:("ACCOUNT".equals(name)?ACCOUNT:("AMAZON".equals(name)?AMAZON:("APPLICATION".equals(name)?APPLICATION:null)))))));
    }
}
