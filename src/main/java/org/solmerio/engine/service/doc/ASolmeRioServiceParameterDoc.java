package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents one request parameter of a service. */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceParameterDoc {

	/** The parameter name. */
	String name();

	/** Whether the parameter must be given. */
	boolean required() default false;

	/** Description of the parameter. */
	String description();

	/** The methods the parameter applies to (empty means all). */
	EHttpMethod[] methods() default {};
}
