package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Marks calls of a service with the given method as critical event to be logged. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AMelnevoServiceCriticalEvent {

	/** The method whose calls are critical events. */
	EHttpMethod method();

	/** The message logged for the event. */
	String message();
}
