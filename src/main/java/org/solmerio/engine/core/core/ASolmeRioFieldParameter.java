package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a processor as parameter with a single attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioFieldParameter {

	/** Name of the parameter. */
	String parameter();

	/** Name of the attribute. */
	String attribute();

	/** Description of the parameter. */
	String description();

	/** Whether the parameter may be omitted (the field then keeps its value). */
	boolean optional() default false;
}
