package com.amazon.whisperlink.util;

/**
 * The platform does not support what was asked (e.g. an explorer's transport is missing).
 */
public class NotSupportedException extends Exception {
}
