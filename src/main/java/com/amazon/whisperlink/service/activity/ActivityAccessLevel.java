package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.IntValueEnum;

/**
 * Enum that represents different access levels available for activities.
 */
public class ActivityAccessLevel implements IntValueEnum, Serializable {

  /**
   * The user has read access to the activity.
   */
  public static final ActivityAccessLevel READ = new ActivityAccessLevel(0);

  /**
   * The user has control access to the activity.
   */
  public static final ActivityAccessLevel CONTROL = new ActivityAccessLevel(1);

  /**
   * The user has private access to the activity.
   */
  public static final ActivityAccessLevel PRIVATE = new ActivityAccessLevel(2);

  private final int                   value;

  /**
   * Private, so new levels must also be added to both lookups.
   */
  private ActivityAccessLevel(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Integers outside 0 to 2 return null instead of throwing, so check the result before use.
   */
  public static ActivityAccessLevel findByValue(int value) {
    ActivityAccessLevel result = null;
    switch (value) {
      case 0:
        result = READ;
        break;
      case 1:
        result = CONTROL;
        break;
      case 2:
        result = PRIVATE;
        break;
    }
    return result;
  }

  /**
   * Names must match exactly, including case. A null or unknown name returns null.
   */
  public static ActivityAccessLevel findByName(String name) {
    if ("READ".equals(name)) {
      return READ;
    }
    if ("CONTROL".equals(name)) {
      return CONTROL;
    }
    if ("PRIVATE".equals(name)) {
      return PRIVATE;
    }
    return null;
  }
}
