package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as service that is found and registered automatically. The id
 * is the URL prefix under which the service is reachable in its scope.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioService {

	/** The id (URL prefix) of the service. */
	String id();

	/** The scope of the service. */
	ESolmeRioServiceScope scope();

	/** The type of the service. */
	ESolmeRioServiceType type() default ESolmeRioServiceType.CORE;
}
