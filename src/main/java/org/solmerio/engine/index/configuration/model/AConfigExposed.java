package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing the settings of a field marked as config-exposed.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AConfigExposed {

	/**
	 * The name exposed in the UI.
	 */
	String name();

	/**
	 * The description exposed in the UI.
	 */
	String description();

	/**
	 * The config visibility for UI purposes.
	 */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/**
	 * Specifies a custom validator for this configuration item. The interface
	 * itself (the default) means no validation.
	 */
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;

	/**
	 * If true, it no single line input is supported. For example, we might offer a
	 * multi-line text field for the config item.
	 * <p>
	 * Note that this only makes sense for a string-ish config item. If placed on a
	 * non-string field, it is ignored.
	 */
	boolean multilineText() default false;

	/**
	 * Indicates whether changing this config option requires an explicit
	 * re-analysis.
	 */
	boolean changeRequiresReAnalysis() default true;

}
