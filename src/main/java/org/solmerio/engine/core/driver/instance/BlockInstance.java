package org.solmerio.engine.core.driver.instance;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.SolmeRioInstrumentation;
import org.solmerio.engine.core.driver.declaration.BlockDeclaration;
import org.solmerio.engine.core.driver.declaration.DeclarationAttribute;
import org.solmerio.engine.core.driver.declaration.DeclarationParameter;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.engine.core.driver.specification.BlockSpecificationOutput;
import org.solmerio.engine.core.driver.specification.ProcessorSpecification;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationAttribute;
import org.solmerio.engine.core.driver.specification.ProcessorSpecificationParameter;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * An executable instance of a block declaration. The processors of the block run in declaration order: each is
 * created, initialized, gets its parameter values (literals, block parameter values or results of earlier processors)
 * and is run. A processor whose configuration or run fails is marked failed (and its error logged); later
 * processors still run unless they need its result.
 */
public class BlockInstance {

	/** The declaration. */
	private final BlockDeclaration declaration;

	/** The enclosing instance, or null. */
	private final BlockInstance parent;

	/** The state of each processor by declaration name. */
	private final Map<String, EInstanceState> processorStates = new LinkedHashMap<>();

	/** The results of the processors run successfully, by declaration name. */
	private final Map<String, Object> results = new HashMap<>();

	/** The outputs. */
	private final List<InstanceOutput> outputs = new ArrayList<>();

	/** Constructor. */
	public BlockInstance(BlockDeclaration declaration, BlockInstance parent) {
		this.declaration = declaration;
		this.parent = parent;
		// Every declared processor starts as NOT_RUN, so the states list all processors in
		// declaration order, including ones never reached. Duplicate names share one entry.
		for (ProcessorDeclaration processor : declaration.getSpecification().getDeclarations()) {
			processorStates.put(processor.getName(), EInstanceState.NOT_RUN);
		}
		for (BlockSpecificationOutput output : declaration.getSpecification().getOutputs()) {
			outputs.add(new InstanceOutput(output, this));
		}
	}

	/** Returns the name (with the names of the enclosing instances). */
	public String getName() {
		String name = declaration.getSpecification().getName();
		if (parent != null) {
			// For example, block "inner" run within "outer" is named "outer/inner".
			return parent.getName() + "/" + name;
		}
		return name;
	}

	/** Returns the outputs. */
	public List<InstanceOutput> getOutputs() {
		return outputs;
	}

	/** Returns the state of each processor by declaration name. */
	public synchronized Map<String, EInstanceState> getProcessorStates() {
		// Returns a copy, so callers can iterate over it while processors update states on
		// executor threads.
		return new LinkedHashMap<>(processorStates);
	}

	/** Returns the result of the processor, or null. */
	synchronized Object getResult(String processorName) {
		// Synchronized because results are written from executor threads.
		return results.get(processorName);
	}

	/** Runs the processors (with the executor of the context). */
	public void execute(ExecutionContext context, SolmeRioInstrumentation instrumentation) throws EnvironmentException {
		for (ProcessorDeclaration processor : declaration.getSpecification().getDeclarations()) {
			try {
				// Each task is awaited before the next is submitted, so processors run one at a
				// time in declaration order even on a pool with several threads. This lets
				// references see results of earlier processors. runProcessor catches Exceptions
				// and LinkageErrors itself, so only other Errors arrive here as
				// ExecutionException.
				context.getExecutor().submit(() -> runProcessor(processor, context, instrumentation)).get();
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller, and the remaining processors are
				// not run.
				Thread.currentThread().interrupt();
				throw new EnvironmentException("Execution of " + getName() + " was interrupted",
						declaration.getSpecification().getErrorLocation());
			} catch (ExecutionException e) {
				throw new EnvironmentException("Execution of processor " + processor.getName() + " failed: "
						+ e.getCause(), new ErrorLocation(getClass()));
			}
		}
	}

	/** Configures and runs the processor, recording its state and result. */
	private void runProcessor(ProcessorDeclaration processor, ExecutionContext context,
			SolmeRioInstrumentation instrumentation) {
		// The logger is named after the processor class, so log configuration and the log manager
		// see that class name.
		Logger logger = Logger.getLogger(processor.getProcessorClassName());
		try {
			ProcessorSpecification specification = declaration.getSpecification().getLoader()
					.getProcessorSpecification(processor.getProcessorClassName());
			// A parameter declared several times adds its occurrences to the same list.
			Map<String, List<Object[]>> occurrences = new HashMap<>();
			for (DeclarationParameter parameter : processor.getParameters()) {
				ProcessorSpecificationParameter parameterSpecification = specification
						.getParameter(parameter.getName());
				// An unknown parameter fails the processor before its class is instantiated.
				if (parameterSpecification == null) {
					throw new SolmeRioException("Unknown parameter " + parameter.getName());
				}
				occurrences.computeIfAbsent(parameter.getName(), x -> new ArrayList<>())
						.addAll(resolveOccurrences(parameter, parameterSpecification));
			}
			// Parameters are resolved before this check, so a bad reference or conversion fails
			// the processor even when its condition is false. A disabled processor is never
			// instantiated and its occurrence counts are not checked.
			if (!isEnabled(occurrences.get(ProcessorSpecification.CONDITION_PARAMETER))) {
				setState(processor.getName(), EInstanceState.DISABLED, null);
				return;
			}
			// Requires a public constructor without parameters; a reflective failure marks the
			// processor as failed.
			ISolmeRioProcessor instance = specification.getProcessorClass().getConstructor().newInstance();
			// initialized first, as parameter setters may already log
			instance.init(new ProcessorInfo(processor, context, instrumentation, logger));
			// Every non-synthetic parameter is checked, including undeclared ones with count 0, so
			// a required parameter that is missing fails the processor.
			for (ProcessorSpecificationParameter parameter : specification.getNonSyntheticParameters()) {
				List<Object[]> values = occurrences.getOrDefault(parameter.getName(), Collections.emptyList());
				checkOccurrences(parameter, values.size());
				for (Object[] value : values) {
					// apply is called once per occurrence, in the order the occurrences were
					// resolved.
					parameter.apply(instance, value);
				}
			}
			// A null result is not recorded, so "@name" references to this processor fail even
			// though it ran successfully.
			setState(processor.getName(), EInstanceState.RUN_SUCCESSFULLY, instance.process());
		} catch (Exception | LinkageError e) {
			setState(processor.getName(), EInstanceState.FAILED, null);
			logger.fatal("Processor " + processor.getName() + " (" + processor.getProcessorClassName() + ") failed: "
					+ e.getMessage(), e);
		}
	}

	/** Records the state and result of the processor. */
	private synchronized void setState(String processorName, EInstanceState state, Object result) {
		// Synchronized because executor threads write here while getProcessorStates and getResult
		// may read from other threads.
		processorStates.put(processorName, state);
		if (result != null) {
			results.put(processorName, result);
		}
	}

	/** Returns whether the condition occurrences (null if not given) allow running. */
	private static boolean isEnabled(List<Object[]> condition) {
		// A condition that is absent or has no occurrence enables the processor. Otherwise only
		// the first argument of the first occurrence counts, and only Boolean.TRUE enables, so
		// null or false disables.
		return condition == null || condition.isEmpty() || Boolean.TRUE.equals(condition.get(0)[0]);
	}

	/** Fails if the number of occurrences is not allowed. */
	private static void checkOccurrences(ProcessorSpecificationParameter parameter, int count)
			throws SolmeRioException {
		// For example, a minimum of 1 and a count of 0 fails the processor.
		if (count < parameter.getMinOccurrences()) {
			throw new SolmeRioException("Parameter " + parameter.getName() + " is required at least "
					+ parameter.getMinOccurrences() + " times, but given " + count + " times");
		}
		// A negative maximum means no upper bound.
		if (parameter.getMaxOccurrences() >= 0 && count > parameter.getMaxOccurrences()) {
			throw new SolmeRioException("Parameter " + parameter.getName() + " is allowed at most "
					+ parameter.getMaxOccurrences() + " times, but given " + count + " times");
		}
	}

	/**
	 * Returns the argument arrays (in the order of the specified attributes) of the occurrences of the parameter. An
	 * attribute with one value gives it to all occurrences; references without values give no occurrence.
	 */
	private List<Object[]> resolveOccurrences(DeclarationParameter parameter,
			ProcessorSpecificationParameter specification) throws SolmeRioException {
		Map<String, List<Object>> attributeValues = new HashMap<>();
		// Starting at 1 means a parameter without attributes still yields one occurrence, filled
		// from defaults.
		int count = 1;
		// Starts true only when attributes exist. Literals always give one value, so this stays
		// true only if every attribute is a reference that resolved to an empty list; the
		// parameter then has no occurrence.
		boolean allReferencesEmpty = !parameter.getAttributes().isEmpty();
		for (DeclarationAttribute attribute : parameter.getAttributes()) {
			List<Object> values = resolveValues(attribute);
			attributeValues.put(attribute.getName(), values);
			// The occurrence count is the longest value list, e.g. lists of 3 and 1 values give 3
			// occurrences.
			count = Math.max(count, values.size());
			allReferencesEmpty &= values.isEmpty();
		}
		List<Object[]> result = new ArrayList<>();
		if (allReferencesEmpty) {
			return result;
		}
		List<ProcessorSpecificationAttribute> attributes = specification.getAttributes();
		for (int i = 0; i < count; i++) {
			Object[] arguments = new Object[attributes.size()];
			for (int j = 0; j < arguments.length; j++) {
				ProcessorSpecificationAttribute attribute = attributes.get(j);
				List<Object> values = attributeValues.getOrDefault(attribute.getName(), Collections.emptyList());
				Object value;
				// Takes value i if present, repeats a single value for every occurrence, and
				// otherwise uses the default. For example, 2 values with a count of 3 need a
				// default at index 2, or the parameter fails.
				if (values.size() > i) {
					value = values.get(i);
				} else if (values.size() == 1) {
					value = values.get(0);
				} else if (attribute.getDefaultValue() != null) {
					value = attribute.getDefaultValue();
				} else {
					throw new SolmeRioException("Missing attribute " + attribute.getName() + " of parameter "
							+ parameter.getName());
				}
				// Arguments follow the attribute order of the specification, not the order of the
				// declaration.
				arguments[j] = convert(value, attribute.getType());
			}
			result.add(arguments);
		}
		return result;
	}

	/** Returns the values of the attribute: the literal, the block parameter values or the processor result. */
	private List<Object> resolveValues(DeclarationAttribute attribute) throws SolmeRioException {
		if (!attribute.isReference()) {
			return Collections.singletonList(attribute.getValue());
		}
		// The split is at the first dot only. "@in.dir" refers to block parameter "in" and
		// attribute "dir", "@a.b.c" to parameter "a" and attribute "b.c", and "@proc" to a
		// processor result.
		String[] parts = attribute.getReferencedName().split("\\.", 2);
		if (parts.length == 2) {
			return declaration.getValues(parts[0], parts[1]);
		}
		// Only recorded results count, i.e. non-null results of processors of this instance that
		// already ran successfully.
		Object result = getResult(parts[0]);
		if (result == null) {
			throw new SolmeRioException("No result of processor " + parts[0] + " for " + attribute.getValue());
		}
		return Collections.singletonList(result);
	}

	/** Returns the value as the type: objects of the type as they are, strings parsed. */
	private static Object convert(Object value, Class<?> type) throws SolmeRioException {
		// null can come only from block values. It is passed on for object types and rejected for
		// primitive ones.
		if (value == null) {
			if (type.isPrimitive()) {
				throw new SolmeRioException("No value for attribute of type " + type.getName());
			}
			return null;
		}
		Class<?> boxed = box(type);
		// Objects already of the boxed type pass unchanged, e.g. an Integer for an int attribute.
		if (boxed.isInstance(value)) {
			return value;
		}
		if (!(value instanceof String)) {
			throw new SolmeRioException("Value of type " + value.getClass().getName() + " given for attribute of type "
					+ type.getName());
		}
		String text = (String) value;
		try {
			if (boxed == Boolean.class) {
				// parseBoolean gives false for any text other than "true" (ignoring case), so an
				// unrecognized word disables rather than fails.
				return Boolean.parseBoolean(text.trim());
			} else if (boxed == Integer.class) {
				return Integer.parseInt(text.trim());
			} else if (boxed == Long.class) {
				return Long.parseLong(text.trim());
			} else if (boxed == Double.class) {
				return Double.parseDouble(text.trim());
			} else if (boxed == Float.class) {
				return Float.parseFloat(text.trim());
			} else if (boxed == Short.class) {
				return Short.parseShort(text.trim());
			} else if (boxed == Byte.class) {
				return Byte.parseByte(text.trim());
			} else if (boxed == Character.class && text.length() == 1) {
				return text.charAt(0);
			} else if (type == File.class) {
				return new File(text);
			} else if (type.isEnum()) {
				for (Object constant : type.getEnumConstants()) {
					// Matches ignoring case, with dashes read as underscores, e.g. "read-only"
					// matches READ_ONLY.
					if (((Enum<?>) constant).name().equalsIgnoreCase(text.trim().replace('-', '_'))) {
						return constant;
					}
				}
			}
		} catch (NumberFormatException e) {
			throw new SolmeRioException("'" + text + "' is no " + type.getSimpleName(), e);
		}
		throw new SolmeRioException("Cannot convert '" + text + "' to " + type.getName());
	}

	/** Returns the wrapper class of a primitive type, else the type. */
	private static Class<?> box(Class<?> type) {
		// Non-primitive types, including the wrapper classes, are returned unchanged.
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == boolean.class) {
			return Boolean.class;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		// char falls through to here.
		return Character.class;
	}

	/** The environment of one processor. */
	private static class ProcessorInfo implements ISolmeRioProcessorInfo {

		/** The processor declaration. */
		private final ProcessorDeclaration processor;

		/** The execution context. */
		private final ExecutionContext context;

		/** The instrumentation. */
		private final SolmeRioInstrumentation instrumentation;

		/** The logger. */
		private final ISolmeRioLogger logger;

		/** Constructor. */
		private ProcessorInfo(ProcessorDeclaration processor, ExecutionContext context,
				SolmeRioInstrumentation instrumentation, Logger logger) {
			this.processor = processor;
			this.context = context;
			this.instrumentation = instrumentation;
			this.logger = new Log4jLoggerBridge(logger);
		}

		/** {@inheritDoc} */
		@Override
		public ISolmeRioLogger getLogger() {
			return logger;
		}

		/** Returns the monitor of the instrumentation, or one ignoring all calls. */
		@Override
		public IProfilingMonitor getProfilingMonitor() {
			// When no monitor is set, a do-nothing one is created on every call, so processors can
			// always call it.
			IProfilingMonitor monitor = instrumentation.getProfilingMonitor();
			if (monitor != null) {
				return monitor;
			}
			return new IProfilingMonitor() {
				@Override
				public void startProfiling(String section) {
					// not profiled
				}

				@Override
				public void stopProfiling(String section) {
					// not profiled
				}
			};
		}

		/** Returns the file in the directory named prefix of the processor's temporary directory (created). */
		@Override
		public CanonicalFile getTempFile(String prefix, String suffix) {
			// The layout is tempDir/processorName/prefix/suffix, e.g. tmp/p1/cache/a.txt, so
			// processors with distinct names use separate directories.
			File directory = new File(new File(context.getTempDir(), processor.getName()), prefix);
			try {
				// Checking isDirectory first lets repeated calls reuse the directory, since mkdirs
				// returns false when it already exists.
				if (!directory.isDirectory() && !directory.mkdirs()) {
					throw new IOException("Could not create temporary directory " + directory);
				}
				return new CanonicalFile(directory, suffix);
			} catch (IOException e) {
				// Wrapped because this method declares no checked exception.
				throw new UncheckedIOException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void registerShutdownHook(IShutdownHook hook, boolean runFirst) {
			// Hooks are registered on the shared context and run only when it shuts down, not when
			// this processor ends.
			context.registerShutdownHook(hook, runFirst);
		}
	}
}
