/*
 * Builds the parameter list and output type of a processor class by reflection. The constructor
 * checks the class, then collectParameters walks its public methods and fields, recursing into
 * parameter-object fields so that their parameters get a name prefix and the field path used to
 * reach them; each collected parameter goes through add, which rejects a name already taken. The
 * condition parameter is put directly after collection. The single output's type is the return
 * type of the public process() method.
 */
package org.solmerio.engine.core.driver.specification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.lib.commons.reflect.ClassType;

/**
 * Specification of a processor class, read from its annotations: its parameters (plus the synthetic
 * {@value #CONDITION_PARAMETER} parameter) and its output (the result of {@link ISolmeRioProcessor#process()}).
 */
public class ProcessorSpecification {

	/** Name of the synthetic parameter deciding whether the processor runs. */
	public static final String CONDITION_PARAMETER = "condition";

	/** Attribute of the condition parameter. */
	public static final String CONDITION_ATTRIBUTE = "value";

	/** The processor class. */
	private final Class<? extends ISolmeRioProcessor> processorClass;

	/** The parameters by name (including the synthetic one). */
	private final Map<String, ProcessorSpecificationParameter> parameters = new LinkedHashMap<>();

	/** The outputs. */
	private final Output[] outputs;

	/** Reads the specification of the class. */
	public ProcessorSpecification(Class<?> type) throws DriverException {
		// The class must implement the processor interface, carry the processor annotation and be
		// concrete; failing any one of the three raises INVALID_PROCESSOR_CLASS.
		if (!ISolmeRioProcessor.class.isAssignableFrom(type) || !type.isAnnotationPresent(ASolmeRioProcessor.class)
				|| Modifier.isAbstract(type.getModifiers())) {
			throw new DriverException(EDriverExceptionType.INVALID_PROCESSOR_CLASS,
					type.getName() + " is no concrete annotated processor class", new ErrorLocation(type));
		}
		processorClass = type.asSubclass(ISolmeRioProcessor.class);
		collectParameters(type, "", new ArrayList<>());
		// The condition parameter has one boolean attribute defaulting to "true", occurs 0 to 1
		// times, and has an empty field path, no method and no fields.
		parameters.put(CONDITION_PARAMETER, new ProcessorSpecificationParameter(CONDITION_PARAMETER,
				Collections.singletonList(
						new ProcessorSpecificationAttribute(CONDITION_ATTRIBUTE, boolean.class, "true")),
				0, 1, Collections.emptyList(), null, null));
		try {
			// The type implements the processor interface, which declares process(), so getMethod
			// finds the public method and the catch is not expected to run.
			outputs = new Output[] { new Output(new ClassType(type.getMethod("process").getReturnType())) };
		} catch (NoSuchMethodException e) {
			throw new AssertionError("Processors implement process()", e);
		}
	}

	/** Collects the annotated parameters of the type, reached through the fields of the path. */
	private void collectParameters(Class<?> type, String namePrefix, List<Field> path)
			throws DriverException {
		// getMethods includes inherited public methods; each method with the parameter annotation
		// becomes one parameter whose attributes are its arguments in declaration order.
		for (Method method : type.getMethods()) {
			ASolmeRioParameter annotation = method.getAnnotation(ASolmeRioParameter.class);
			if (annotation != null) {
				List<ProcessorSpecificationAttribute> attributes = new ArrayList<>();
				for (Parameter parameter : method.getParameters()) {
					ASolmeRioAttribute attribute = parameter.getAnnotation(ASolmeRioAttribute.class);
					if (attribute == null) {
						throw new DriverException(EDriverExceptionType.INVALID_PROCESSOR_CLASS, "Parameter method "
								+ method + " has an argument without attribute annotation", new ErrorLocation(type));
					}
					// An empty default in the annotation means no default, stored as null.
					String defaultValue = attribute.defaultValue().isEmpty() ? null : attribute.defaultValue();
					attributes.add(
							new ProcessorSpecificationAttribute(attribute.name(), parameter.getType(), defaultValue));
				}
				add(new ProcessorSpecificationParameter(namePrefix + annotation.name(), attributes,
						annotation.minOccurrences(), annotation.maxOccurrences(), path, method, null), type);
			}
		}
		// Fields naming the same parameter are grouped so they become attributes of one parameter;
		// the LinkedHashMap keeps the order in which the groups were first met.
		Map<String, List<Field>> fieldParameters = new LinkedHashMap<>();
		for (Field field : type.getFields()) {
			ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
			if (annotation != null) {
				fieldParameters.computeIfAbsent(annotation.parameter(), x -> new ArrayList<>()).add(field);
			}
			ASolmeRioParameterObject object = field.getAnnotation(ASolmeRioParameterObject.class);
			if (object != null) {
				// The path is copied so that sibling parameter objects do not share one list.
				List<Field> objectPath = new ArrayList<>(path);
				objectPath.add(field);
				// With namePrefix "" and an object prefix "db", the nested parameter "url" becomes
				// "db-url"; an empty object prefix leaves nested names unchanged, so a clash with
				// an outer name is caught by add.
				String prefix = namePrefix;
				if (!object.namePrefix().isEmpty()) {
					prefix += object.namePrefix() + "-";
				}
				collectParameters(field.getType(), prefix, objectPath);
			}
		}
		for (Map.Entry<String, List<Field>> entry : fieldParameters.entrySet()) {
			List<ProcessorSpecificationAttribute> attributes = new ArrayList<>();
			// A grouped parameter is optional only if every field in the group is optional: one
			// optional and one required field give minimum 1. The maximum is always 1.
			boolean optional = true;
			for (Field field : entry.getValue()) {
				ASolmeRioFieldParameter annotation = field.getAnnotation(ASolmeRioFieldParameter.class);
				optional &= annotation.optional();
				attributes.add(new ProcessorSpecificationAttribute(annotation.attribute(), field.getType(), null));
			}
			add(new ProcessorSpecificationParameter(namePrefix + entry.getKey(), attributes, optional ? 0 : 1, 1, path,
					null, entry.getValue()), type);
		}
	}

	/** Adds the parameter; fails for duplicate names. */
	private void add(ProcessorSpecificationParameter parameter, Class<?> type) throws DriverException {
		// put has already replaced the earlier entry when the exception is thrown; the exception
		// then ends construction, so the specification is never returned.
		if (parameters.put(parameter.getName(), parameter) != null) {
			throw new DriverException(EDriverExceptionType.INVALID_PROCESSOR_CLASS,
					"Duplicate parameter " + parameter.getName(), new ErrorLocation(type));
		}
	}

	/** Returns the class name of the processor. */
	public String getName() {
		return processorClass.getName();
	}

	/** Returns the processor class. */
	public Class<? extends ISolmeRioProcessor> getProcessorClass() {
		return processorClass;
	}

	/** Returns the parameter or null. */
	public ProcessorSpecificationParameter getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the parameters without the synthetic one. */
	public List<ProcessorSpecificationParameter> getNonSyntheticParameters() {
		List<ProcessorSpecificationParameter> result = new ArrayList<>();
		for (ProcessorSpecificationParameter parameter : parameters.values()) {
			if (!parameter.isSynthetic()) {
				result.add(parameter);
			}
		}
		return result;
	}

	/** Returns the outputs. */
	public Output[] getOutputs() {
		// Cloning stops callers from replacing the array's entries; the Output objects themselves
		// are shared.
		return outputs.clone();
	}

	/** An output of a processor. */
	public static class Output {

		/** The type. */
		private final ClassType type;

		/** Constructor. */
		public Output(ClassType type) {
			this.type = type;
		}

		/** Returns the type. */
		public ClassType getType() {
			return type;
		}
	}
}
