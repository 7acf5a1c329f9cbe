package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents one HTTP method supported by a service. */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceMethodDoc {

	/** The documented method. */
	EHttpMethod method();

	/** Description of the returned value. */
	String returnValue();

	/** Description of what the method does. */
	String description();
}
