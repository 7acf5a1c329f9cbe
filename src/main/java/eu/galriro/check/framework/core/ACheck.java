package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link CheckImplementationBase} subclass as a check that the {@link
 * eu.galriro.check.framework.core.registry.CheckRegistry} registers and runs. The name identifies the check (it is
 * stored with each finding).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ACheck {

	/** Unique name of the check. */
	String name();

	/** Description shown to users (may contain HTML). */
	String description();

	/** Name of the group the check's findings belong to. */
	String groupName();

	/** Languages the check is run on. */
	ELanguage[] languages();

	/** The data the check needs from the analysis, e.g. the AST. */
	ECheckParameter[] parameters() default {};

	/** Enablement of the check's findings if no profile says otherwise. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;
}
