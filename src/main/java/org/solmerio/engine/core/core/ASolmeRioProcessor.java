package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as processor: a unit of work configured by its parameters and run by the driver.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioProcessor {

	/** Description of the processor. */
	String description();

	/** Visibility of the processor. */
	EVisibility visibility() default EVisibility.INTERNAL;
}
