package org.solmerio.engine.index.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a string option field holding a password; it is masked when sent to clients. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface APasswordOption {
	// marker
}
