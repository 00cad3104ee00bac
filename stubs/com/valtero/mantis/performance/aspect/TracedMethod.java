/*
 * Stand-in for the TracedMethod annotation of an outside tracing library (not served by any
 * registry). It only marks the traced methods; nothing here traces them.
 */
package com.valtero.mantis.performance.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TracedMethod {

    String operationName();

    String serviceName();

    String[] tags();
}
