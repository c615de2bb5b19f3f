package com.amazon.whisperplay.discovery;

/**
 * A criterion of a discovery filter: its name, the check of its values, and their text form.
 */
public interface FilterKey<T> {
    String getName();

    /** The values to use; throws IllegalArgumentException when they are not acceptable. */
    Iterable<T> validateAndHandleDefaults(Iterable<T> values);

    String valueToString(Iterable<T> values);
}
