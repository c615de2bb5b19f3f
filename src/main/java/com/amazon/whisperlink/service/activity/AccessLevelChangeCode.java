package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import unnamed.IntValueEnum;

/**
 * A code that indicates the result of an access level change operation on an
 * activity.
 */
public class AccessLevelChangeCode implements IntValueEnum, Serializable {

  /**
   * The access level change was successful.
   */
  public static final AccessLevelChangeCode SUCCESS             = new AccessLevelChangeCode(0);

  /**
   * The access level change operation failed since the activity was not
   * present.
   */
  public static final AccessLevelChangeCode FAILURE_ACTIVITY_NOT_PRESENT = new AccessLevelChangeCode(1);

  /**
   * The access level change operation failed since the caller did not have
   * permission to modify the access level.
   */
  public static final AccessLevelChangeCode FAILURE_NO_PERMISSION_TO_MODIFY = new AccessLevelChangeCode(2);
  private final int                                                             value;

  /**
   * Private, so codes are added only as constants here, and findByValue and findByName must be
   * extended to match.
   */
  private AccessLevelChangeCode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Maps an integer code back to its shared constant. Any value other than 0, 1 or 2 returns null
   * rather than throwing, so callers must handle unknown codes.
   */
  public static AccessLevelChangeCode findByValue(int value) {
    AccessLevelChangeCode result = null;
    switch (value) {
      case 0:
        result = SUCCESS;
        break;
      case 1:
        result = FAILURE_ACTIVITY_NOT_PRESENT;
        break;
      case 2:
        result = FAILURE_NO_PERMISSION_TO_MODIFY;
        break;
    }
    return result;
  }

  /**
   * Matching is exact and case-sensitive against the constant names. A null or unrecognised name
   * returns null.
   */
  public static AccessLevelChangeCode findByName(String name) {
    if ("SUCCESS".equals(name)) {
      return SUCCESS;
    }
    if ("FAILURE_ACTIVITY_NOT_PRESENT".equals(name)) {
      return FAILURE_ACTIVITY_NOT_PRESENT;
    }
    if ("FAILURE_NO_PERMISSION_TO_MODIFY".equals(name)) {
      return FAILURE_NO_PERMISSION_TO_MODIFY;
    }
    return null;
  }
}
