package com.amazon.whisperlink.service;

import java.io.Serializable;

import unnamed.IntValueEnum;

/**
 * @Immutable
 */
public class Flags
  implements IntValueEnum, Serializable
{
  /**
   * Each constant is a distinct power of two, so values can be combined as a bit mask by callers
   * working with the int form.
   */
  private final int value;

  /**
   * Zero is the value with no bits set.
   */
  public static final Flags EMPTY_FLAGS = new Flags(0x0);

  public static final Flags REQUIRE_DEVICE_CONN_INFO = new Flags(0x1);

  public static final Flags REQUIRE_DEVICE = new Flags(0x2);

  public static final Flags CONNECTABLE_WHILE_SLEEPING = new Flags(0x4);

  public static final Flags REQUIRE_SYMMETRIC_DISCOVERY = new Flags(0x8);

  public static final Flags HIGH_BANDWIDTH = new Flags(0x10);


  /**
   * This constructor is used to construct the enum value instances.
   *
   * @param value The value of this enum.
   */
  private Flags(int value)
  {
    this.value = value;
  }

  /**
   * Returns a numeric value associated with this enum.
   * @return the numeric value.
   */
  @Override
  public int getValue()
  {
    return value;
  }

  /**
   * Find an enum value by its numeric representation.
   *
   * @param value a numeric value
   * @return The named value from the enum, or null if not found.
   */
  public static Flags findByValue(int value)
  {
    // Only exact single constants match. A combined mask such as 0x3 returns null, as does any
    // undefined bit.
    switch (value)
    {
    case 0x0:
      return EMPTY_FLAGS;
    case 0x1:
      return REQUIRE_DEVICE_CONN_INFO;
    case 0x2:
      return REQUIRE_DEVICE;
    case 0x4:
      return CONNECTABLE_WHILE_SLEEPING;
    case 0x8:
      return REQUIRE_SYMMETRIC_DISCOVERY;
    case 0x10:
      return HIGH_BANDWIDTH;
    default:
      return null;
    }
  }

  /**
   * Find an enum value by its name representation.
   *
   * @param name A string representing this enum value.
   *
   * @return The named value for the enum that matches this name, or null if none do.
   */
  public static Flags findByName(String name)
  {
    // Matching is exact and case-sensitive. A null name matches nothing and returns null.
    if ("EMPTY_FLAGS".equals(name))
    {
      return EMPTY_FLAGS;
    }
    if ("REQUIRE_DEVICE_CONN_INFO".equals(name))
    {
      return REQUIRE_DEVICE_CONN_INFO;
    }
    if ("REQUIRE_DEVICE".equals(name))
    {
      return REQUIRE_DEVICE;
    }
    if ("CONNECTABLE_WHILE_SLEEPING".equals(name))
    {
      return CONNECTABLE_WHILE_SLEEPING;
    }
    if ("REQUIRE_SYMMETRIC_DISCOVERY".equals(name))
    {
      return REQUIRE_SYMMETRIC_DISCOVERY;
    }
    if ("HIGH_BANDWIDTH".equals(name))
    {
      return HIGH_BANDWIDTH;
    }
    return null;
  }

}
