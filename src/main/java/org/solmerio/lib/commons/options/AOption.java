package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as handler of a command-line option. The method is called
 * with the option's argument converted to its parameter type (or without
 * argument if it has no parameter), once for each occurrence of the option.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AOption {

	/** The short name used as "-x"; the character 0 means there is no short name. */
	char shortName() default 0;

	/** The long name used as "--name". */
	String longName();

	/** Description of the option for the usage message. */
	String description();

	/**
	 * If true, the option consumes all following arguments up to the next
	 * option, calling the method once for each of them.
	 */
	boolean greedy() default false;
}
