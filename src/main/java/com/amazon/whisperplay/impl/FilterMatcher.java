package com.amazon.whisperplay.impl;

/**
 * A discovery filter as registered by a client; identifies its callbacks and snapshot.
 */
public class FilterMatcher {
}
