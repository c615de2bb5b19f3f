/*
 * Defines a fixed set of security levels as singleton instances, each carrying an int value, with
 * lookups by int and by constant name. The constructor is private, so these six objects are the
 * only instances and can be compared by identity. The values are 0, 1, 2, 4, 8 and 9, where 9 is
 * the sum of AUTHENTICATED's 8 and EXTERNAL_ENCRYPTION's 1.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class Security implements IntValueEnum, Serializable {
    public static final Security NO_ENCRYPTION = new Security(0);
    public static final Security EXTERNAL_ENCRYPTION = new Security(1);
    public static final Security SERVICE_ENCRYPTION = new Security(2);
    public static final Security INTERNAL_ENCRYPTION = new Security(4);
    public static final Security AUTHENTICATED = new Security(8);
    public static final Security AUTHENTICATED_EXTERNAL_ENCRYPTION = new Security(9);
    private final int value;

    private Security(int value) {
        this.value = value;
    }

    @Override // unnamed.IntValueEnum
    public int getValue() {
        return this.value;
    }

    /**
     * Maps an int back to its shared instance. Any other int, for example 3, returns null, which
     * callers must handle.
     */
    public static Security findByValue(int value) {
        switch (value) {
            case 0:
                return NO_ENCRYPTION;
            case 1:
                return EXTERNAL_ENCRYPTION;
            case 2:
                return SERVICE_ENCRYPTION;
            case 4:
                return INTERNAL_ENCRYPTION;
            case 8:
                return AUTHENTICATED;
            case 9:
                return AUTHENTICATED_EXTERNAL_ENCRYPTION;
            default:
                return null;
        }
    }

    /**
     * Matches the constant names exactly and case-sensitively, so "no_encryption" yields null; a
     * null name also yields null, because equals on a string literal returns false for null.
     */
    public static Security findByName(String name) {
        if ("NO_ENCRYPTION".equals(name)) {
            return NO_ENCRYPTION;
        }
        if ("EXTERNAL_ENCRYPTION".equals(name)) {
            return EXTERNAL_ENCRYPTION;
        }
        if ("SERVICE_ENCRYPTION".equals(name)) {
            return SERVICE_ENCRYPTION;
        }
        if ("INTERNAL_ENCRYPTION".equals(name)) {
            return INTERNAL_ENCRYPTION;
        }
        if ("AUTHENTICATED".equals(name)) {
            return AUTHENTICATED;
        }
        if ("AUTHENTICATED_EXTERNAL_ENCRYPTION".equals(name)) {
            return AUTHENTICATED_EXTERNAL_ENCRYPTION;
        }
        return null;
    }
}
