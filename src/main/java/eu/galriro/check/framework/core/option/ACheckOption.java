package eu.galriro.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as an option that can be configured (e.g. in an analysis profile). The field's initial
 * value is the default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ACheckOption {

	/** Unique name of the option. */
	String name();

	/** Description shown to users. */
	String description();

	/** Whether the (text or collection) value is edited in a multi-line editor. */
	boolean multilineText() default false;
}
