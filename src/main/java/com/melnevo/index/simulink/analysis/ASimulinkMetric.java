package com.melnevo.index.simulink.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Marks a {@link SimulinkMetricBase} and collects required metadata.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASimulinkMetric {

	/** @see org.solmerio.engine.index.configuration.model.MetricDescriptor#getName() */
	String name();

	/** @see org.solmerio.engine.index.configuration.model.MetricDescriptor#getDescription() */
	String description();

	/** @see MetricDirectorySchemaEntry#getName() */
	String internalName();

	/** @see MetricDirectorySchemaEntry#getValueType() */
	EMetricValueType valueType() default EMetricValueType.NUMERIC;

	/** @see MetricDirectorySchemaEntry#getAggregation() */
	MetricDirectorySchemaEntry.EAggregation aggregation() default MetricDirectorySchemaEntry.EAggregation.SUM;

	/** @see MetricDirectorySchemaEntry#getMetricProperties() */
	EMetricProperty[] metricProperties();

}
