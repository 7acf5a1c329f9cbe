package com.melnevo.index.simulink.analysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link SimulinkFindingBase} and collects required metadata.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASimulinkFinding {

	/** @see org.solmerio.engine.index.configuration.model.FindingDescriptor#getName() */
	String name();

	/** @see org.solmerio.engine.index.configuration.model.FindingDescriptor#getDescription() */
	String description();

	/** @see org.solmerio.engine.index.configuration.model.FindingDescriptor#getDefaultEnablement() */
	EFindingEnablement enablement() default EFindingEnablement.YELLOW;

	/** @see SimulinkAnalysisConfiguration#registerFindings(org.solmerio.engine.index.configuration.ConfigurationTemplate) */
	String group();

}
