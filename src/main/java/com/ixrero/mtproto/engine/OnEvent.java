/*
 * Runtime-retained method annotation naming the ThreadType, UI, TP or IN, that a handler is meant
 * to run on.
 */
package com.ixrero.mtproto.engine;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface OnEvent {
    ThreadType value();
}
