package org.solmerio.engine.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Marks an index class with the name of its store and its storage options.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIndex {

	/** The name of the store. */
	String name();

	/** The storage options. */
	EStorageOption[] options() default {};
}
