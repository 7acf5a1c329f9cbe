package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an argument of a parameter method (see {@link ASolmeRioParameter}) as attribute of the parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ASolmeRioAttribute {

	/** Name of the attribute. */
	String name();

	/** Description of the attribute. */
	String description();

	/** Default value (as string) if the attribute is not given; empty for a required attribute. */
	String defaultValue() default "";
}
