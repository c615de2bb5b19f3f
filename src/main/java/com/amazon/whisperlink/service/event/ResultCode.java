/*
 * Defines five fixed result codes, numbered 0 to 4, as instances of a class whose constructor is
 * private, so only these constants are created. getValue gives each one's integer, and findByValue
 * and findByName map an integer or an exact name back to the same shared instance, returning null
 * for anything else.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class ResultCode implements IntValueEnum, Serializable {
    public static final ResultCode SUCCESSFUL = new ResultCode(0);
    public static final ResultCode UNSUCCESSFUL = new ResultCode(1);
    public static final ResultCode UNSUCCESSFUL_INVALID_PARAMS = new ResultCode(2);
    public static final ResultCode UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED = new ResultCode(3);
    public static final ResultCode UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED = new ResultCode(4);
    private final int value;

    private ResultCode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Returns the shared constant itself, so callers may compare results with ==; an out-of-range
     * value such as 5 or -1 falls to the default branch and gives null, which callers must handle.
     */
    public static ResultCode findByValue(int value) {
        ResultCode ret;
        switch (value) {
            case 0:
                ret = SUCCESSFUL;
                break;
            case 1:
                ret = UNSUCCESSFUL;
                break;
            case 2:
                ret = UNSUCCESSFUL_INVALID_PARAMS;
                break;
            case 3:
                ret = UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED;
                break;
            case 4:
                ret = UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Matches names exactly and case-sensitively, so "successful" or a null name both yield null
     * rather than throwing.
     */
    public static ResultCode findByName(String name) {
        return "SUCCESSFUL".equals(name) ? SUCCESSFUL : ("UNSUCCESSFUL".equals(name) ? UNSUCCESSFUL : ("UNSUCCESSFUL_INVALID_PARAMS".equals(name) ? UNSUCCESSFUL_INVALID_PARAMS : ("UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED".equals(name) ? UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED : ("UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED".equals(name) ? UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED : null))));
    }
}
