package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for all batch configuration implementations.
 */
public abstract class ConfigurationBase {

	/** The options provided by concrete instances. */
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** The metrics computed by the subclasses. */
	private final List<MetricDescriptor> metrics = new ArrayList<>();

	/** The findings computed by the subclasses. */
	private final List<FindingDescriptor> findings = new ArrayList<>();

	/** Maps field names to their option descriptors. */
	private final Map<String, ConfigOptionDescriptorBase> optionLookup = new HashMap<>();

	/** Returns the options of this configuration. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getOptions() {
		return CollectionUtils.asUnmodifiable(options);
	}

	/** Returns the metrics provided by this configuration. */
	public UnmodifiableList<MetricDescriptor> getProvidedMetrics() {
		return CollectionUtils.asUnmodifiable(metrics);
	}

	/** Returns the findings provided by this configuration. */
	public UnmodifiableList<FindingDescriptor> getProvidedFindings() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Adds an option and sets this configuration. */
	protected void addOption(ConfigOptionDescriptorBase option) {
		// Attaching an option captures its default from the field, so fields must hold their
		// initial values before autoExpose runs.
		option.setConfiguration(this);
		options.add(option);
	}

	/** Adds a metric and sets this configuration. */
	protected void addMetric(MetricDescriptor metric) {
		metric.setConfiguration(this);
		metrics.add(metric);
	}

	/** Adds a finding and sets this configuration. */
	protected void addFinding(FindingDescriptor finding) {
		finding.setConfiguration(this);
		findings.add(finding);
	}

	/**
	 * Initializes the configuration using the server-level option index. Does
	 * nothing by default.
	 */
	public void init(ServerOptionIndex serverOptionIndex) throws ProjectConfigurationException {
		// Do nothing here.
	}

	/**
	 * Configures the project via the given proxy.
	 * 
	 * @param projectCreationProxy
	 *            The proxy used to configure the project.
	 */
	public abstract void configureProject(ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException;

	/** Adds all annotated fields as options. Metrics and findings are added directly. */
	protected void autoExpose() {
		Class<?> clazz = getClass();
		// The walk starts at the runtime class and stops before ConfigurationBase, so this class's
		// own fields are never exposed. Subclass options come before superclass options.
		while (clazz != null && clazz != Object.class && clazz != ConfigurationBase.class) {
			autoExpose(clazz);

			// Superclasses should also be visited.
			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * Adds all annotated fields as options for the given class.
	 */
	private void autoExpose(Class<?> clazz) {
		// getDeclaredFields returns private fields too, in no guaranteed order, so option order
		// within one class is not fixed.
		for (Field field : clazz.getDeclaredFields()) {
			try {
				Class<?> type = field.getType();

				// This is needed to read and later write private fields.
				field.setAccessible(true);
				// The type must match exactly, and metric and finding fields need no annotation to
				// be collected.
				if (type == MetricDescriptor.class) {
					this.addMetric((MetricDescriptor) field.get(this));
				} else if (type == FindingDescriptor.class) {
					this.addFinding((FindingDescriptor) field.get(this));
				} else if (field.isAnnotationPresent(AConfigExposed.class)) {
					ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field,
							field.getAnnotation(AConfigExposed.class));
					// The lookup is keyed by the Java field name, which getOptionForField expects,
					// not by the annotation name.
					optionLookup.put(field.getName(), optionDescriptor);
					this.addOption(optionDescriptor);

				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage());
			}
		}
	}

	/** Wraps the given field into an appropriate option descriptor. */
	private static ConfigOptionDescriptorBase wrapOptionField(Field field, AConfigExposed annotation) {
		Class<?> type = field.getType();
		// Scalar types are compared exactly. List, Set and Enum use isAssignableFrom, so an
		// ArrayList field also maps to StringListOptionDescriptor, and its element type is not
		// checked.
		if (type == boolean.class || type == Boolean.class) {
			return new BooleanOptionDescriptor(annotation, field);
		} else if (type == int.class || type == Integer.class) {
			return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
		} else if (type == long.class || type == Long.class) {
			return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(annotation, field);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(annotation, field);
		} else if (type == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(annotation, field);
		} else if (type == PairList.class) {
			return wrapPairListField(field, annotation);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(annotation, field);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(annotation, field);
		} else if (Enum.class.isAssignableFrom(type)) {
			return new EnumOptionDescriptor(annotation, field);
		} else {
			// Unsupported types fail during autoExpose. The catch above does not handle
			// AssertionError, so the error propagates.
			throw new AssertionError("Unsupported option type: " + type);
		}
	}

	/**
	 * Wraps pair-list types.
	 *
	 * @throws AssertionError
	 *             Assertion error for invalid/missing generic type arguments.
	 */
	private static ConfigOptionDescriptorBase wrapPairListField(Field field, AConfigExposed annotation) throws AssertionError {
		// A raw PairList field, without generic arguments, fails this assertion.
		CCSMAssert.isInstanceOf(field.getGenericType(), ParameterizedType.class);
		ParameterizedType genericType = (ParameterizedType) field.getGenericType();

		Type[] typeParameters = genericType.getActualTypeArguments();
		CCSMAssert.isTrue(typeParameters.length == 2,
				"PairList takes two generic arguments!");
		// Only PairList<String, String> and PairList<String, Boolean> are supported.
		CCSMAssert.isTrue(typeParameters[0] == String.class,
				"Expected first generic parameter to be a string for field " + field.getName());
		if (typeParameters[1] == String.class) {
			return new StringValuePairListOptionDescriptor(annotation, field);
		} else if (typeParameters[1] == Boolean.class) {
			return new BooleanValuePairListOptionDescriptor(annotation, field);
		}

		throw new AssertionError("Unsupported type for second type parameter of PairList in: " + field);
	}

	/** Returns the option descriptor for the given field. */
	public ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		ConfigOptionDescriptorBase option = optionLookup.get(fieldName);
		// An unknown field name fails the assertion instead of returning null.
		CCSMAssert.isTrue(option != null, "Option not found for field " + fieldName);
		return option;
	}
}
