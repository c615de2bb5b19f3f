/*
 * Constants naming the activity registrar and activity provider services, each with an identifier
 * string, a short name, a current version and a minimum supported version.
 */
package com.amazon.whisperlink.service.activity;

/**
 * Identifier and version constants for the activity registrar and the
 * activity provider services.
 */
public class ActivityManagerConstants {

  public static final String ACTIVITY_REGISTRAR_IDENTIFIER = "amzn.act.reg";

  public static final short ACTIVITY_REGISTRAR_VERSION     = 1;

  public static final String ACTIVITY_PROVIDER_IDENTIFIER  = "amzn.act.sub";

  public static final short ACTIVITY_PROVIDER_VERSION      = 1;

  public static final String ACTIVITY_REGISTRAR_SHORT_IDENTIFIER  = "ActivityRegistrar";

  public static final String ACTIVITY_PROVIDER_SHORT_IDENTIFIER  = "ActivityProvider";

  /**
   * Equal to the registrar's current version of 1, so the supported range spans a single version.
   */
  public static final short ACTIVITY_REGISTRAR_MIN_SUPPORTED_VERSION = 1;

  public static final short ACTIVITY_PROVIDER_MIN_SUPPORTED_VERSION = 1;
}
