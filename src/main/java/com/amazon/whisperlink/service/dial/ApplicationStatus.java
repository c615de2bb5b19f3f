/*
 * Defines a fixed set of six application states as singleton constants, each carrying an int value
 * from 0 to 5, with lookups from that value, or from the constant's exact name, back to the shared
 * instance.
 */
package com.amazon.whisperlink.service.dial;

import java.io.Serializable;

import unnamed.IntValueEnum;

/**
 * Instances are created only in the static block through the private constructor, so each value
 * has one shared instance and both lookups return those same objects.
 */
public class ApplicationStatus implements IntValueEnum, Serializable {
    public static final ApplicationStatus ERROR;
    public static final ApplicationStatus UNKNOWN_APP;
    public static final ApplicationStatus NOT_INSTALLED;
    public static final ApplicationStatus STOPPED;
    public static final ApplicationStatus STARTING;
    public static final ApplicationStatus RUNNING;
    private final int value;

    private ApplicationStatus(final int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Returns null for any value outside 0 to 5, for example 6 or -1, so callers must check the
     * result before use.
     */
    public static ApplicationStatus findByValue(final int value) {
        switch (value) {
            case 0: {
                return ApplicationStatus.ERROR;
            }
            case 1: {
                return ApplicationStatus.UNKNOWN_APP;
            }
            case 2: {
                return ApplicationStatus.NOT_INSTALLED;
            }
            case 3: {
                return ApplicationStatus.STOPPED;
            }
            case 4: {
                return ApplicationStatus.STARTING;
            }
            case 5: {
                return ApplicationStatus.RUNNING;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Matching is exact and case-sensitive: "running", an unknown name and null all yield null.
     * Null is safe because each literal's equals is called with name as the argument.
     */
    public static ApplicationStatus findByName(final String name) {
        if ("ERROR".equals(name)) {
            return ApplicationStatus.ERROR;
        }
        if ("UNKNOWN_APP".equals(name)) {
            return ApplicationStatus.UNKNOWN_APP;
        }
        if ("NOT_INSTALLED".equals(name)) {
            return ApplicationStatus.NOT_INSTALLED;
        }
        if ("STOPPED".equals(name)) {
            return ApplicationStatus.STOPPED;
        }
        if ("STARTING".equals(name)) {
            return ApplicationStatus.STARTING;
        }
        if ("RUNNING".equals(name)) {
            return ApplicationStatus.RUNNING;
        }
        return null;
    }

    static {
        ERROR = new ApplicationStatus(0);
        UNKNOWN_APP = new ApplicationStatus(1);
        NOT_INSTALLED = new ApplicationStatus(2);
        STOPPED = new ApplicationStatus(3);
        STARTING = new ApplicationStatus(4);
        RUNNING = new ApplicationStatus(5);
    }
}
