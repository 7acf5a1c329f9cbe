package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a processor holding an {@link ISolmeRioParameterObject}: the parameters of that object become
 * parameters of the processor, with names and descriptions prefixed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioParameterObject {

	/** Prefix of the parameter names (joined by "-"); empty for none. */
	String namePrefix() default "";

	/** Prefix of the parameter descriptions. */
	String descriptionPrefix() default "";
}
