// Stand-in: marks a struct field for reflective marshalling (MarshalHelper), written from its callers.
package com.amazon.whisperplay.thrift;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TFieldMetadata {
    /** Field id on the wire. */
    short id();

    /** Index of the field's flag in the struct's __isset_vector; -1 means present when non-null. */
    int isSetIndex() default -1;
}
