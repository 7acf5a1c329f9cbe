package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks several methods of a service as critical events. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AMelnevoServiceCriticalEvents {

	/** The critical events. */
	AMelnevoServiceCriticalEvent[] value();
}
