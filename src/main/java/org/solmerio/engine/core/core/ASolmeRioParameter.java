package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a processor as parameter; its arguments are the attributes (see {@link ASolmeRioAttribute}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASolmeRioParameter {

	/** Name of the parameter. */
	String name();

	/** Description of the parameter. */
	String description();

	/** Minimal number of occurrences. */
	int minOccurrences() default 0;

	/** Maximal number of occurrences (-1 for no limit). */
	int maxOccurrences() default -1;
}
