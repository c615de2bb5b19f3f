/*
 * Defines a closed set of activity kinds as constants with fixed integer values, looked up by
 * integer or by exact name.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.IntValueEnum;

public class ActivityType implements IntValueEnum, Serializable
{
    private final int value;
    public static final ActivityType DAC = new ActivityType(0);
    public static final ActivityType CDS = new ActivityType(1);

    /**
     * With the constructor private, the only instances made here are the two constants.
     */
    private ActivityType(int value) {
        this.value = value;
    }

    @Override
    public int getValue()
    {
        return this.value;
    }

    public static ActivityType findByValue(int value)
    {
        switch (value) {
            case 0:
                return DAC;
            case 1:
                return CDS;
        }
        // Any other number yields null.
        return null;
    }

    public static ActivityType findByName(String name)
    {
        // Matching is exact and case-sensitive; null or any other name returns null.
        if ("DAC".equals(name))
            return DAC;
        if ("CDS".equals(name)) {
            return CDS;
        }
        return null;
    }
}
