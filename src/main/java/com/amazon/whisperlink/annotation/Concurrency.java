package com.amazon.whisperlink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents how code is meant to be used from several threads.
 */
public final class Concurrency {
    private Concurrency() {
    }

    /** The field is only touched while holding the named lock. */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface GuardedBy {
        String value();
    }

    /** Instances may be shared between threads. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.TYPE)
    public @interface ThreadSafe {
    }
}
