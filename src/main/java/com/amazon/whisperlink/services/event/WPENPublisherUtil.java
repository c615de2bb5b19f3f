package com.amazon.whisperlink.services.event;

/**
 * The publisher helpers of PropertyPublisherUtil under the name the Android helpers use.
 */
public class WPENPublisherUtil extends PropertyPublisherUtil {
}
