/*
 * Method annotation holding one int, kept at runtime so that reflection can read it.
 */
package com.ixrero.mtproto.engine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface EventTimer {
    int value();
}
