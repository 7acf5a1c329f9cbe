package org.solmerio.engine.core.driver.runner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleException;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.solmerio.lib.commons.options.AOption;

/**
 * Base class of programs started from the command line. {@link #run(String[])} calls the {@link AOption}-annotated
 * methods of the subclass for the options given, starts the bundles (creating their contexts) and calls
 * {@link #doRun()}.
 * <p>
 * Options are given as "-x value" or "--name value" ("--name=value" also works); options of methods without
 * parameter take no value; a greedy option takes all following arguments up to the next option.
 */
public abstract class SolmeRioRunnableBase {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(SolmeRioRunnableBase.class);

	/** The bundles of the program. */
	protected BundlesConfiguration bundleConfig = new BundlesConfiguration();

	/** Directory holding the resources of the bundles, one directory per bundle id. */
	private File bundleResourceRoot = new File("bundles");

	/** See {@link #bundleResourceRoot}. */
	@AOption(longName = "bundle-resources", description = "Directory holding one resource "
			+ "directory per bundle id (default: bundles). Bundles without one use their class path entry.")
	public void setBundleResourceRoot(String directory) {
		bundleResourceRoot = new File(directory);
	}

	/** Runs the program with the given command line. */
	public void run(String[] args) {
		// Collects the public methods of the runtime class, so options declared in subclasses and
		// superclasses are both found.
		Map<String, Method> options = collectOptions();
		try {
			parseArguments(args, options);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			// Prints the usage and exits the JVM here, so bundles are never started after an
			// argument error.
			printUsageAndExit();
		}
		try {
			// Bundles start only after all options are applied, so option methods such as
			// setBundleResourceRoot and changes to bundleConfig take effect first.
			startBundles();
		} catch (BundleException e) {
			LOGGER.fatal("Could not start bundles: " + e.getMessage(), e);
			System.exit(1);
		}
		doRun();
	}

	/** Does the work of the program. */
	protected abstract void doRun();

	/** Prints the options and exits with status 1. */
	protected void printUsageAndExit() {
		System.err.println("Usage: " + getClass().getName() + " [options]");
		// Entries are listed in key order, which makes the output stable between runs.
		for (Method method : new TreeMap<>(collectOptions()).values()) {
			AOption option = method.getAnnotation(AOption.class);
			String names = "--" + option.longName();
			// A short name of 0 means the option has no short form.
			if (option.shortName() != 0) {
				names = "-" + option.shortName() + ", " + names;
			}
			if (method.getParameterCount() > 0) {
				names += option.greedy() ? " <value>..." : " <value>";
			}
			System.err.println("  " + names);
			System.err.println("      " + option.description());
		}
		System.exit(1);
	}

	/** Returns the option methods by "--long" and "-s" name. */
	private Map<String, Method> collectOptions() {
		Map<String, Method> options = new TreeMap<>();
		for (Method method : getClass().getMethods()) {
			AOption option = method.getAnnotation(AOption.class);
			if (option != null) {
				options.put("--" + option.longName(), method);
				// A "-s" name is registered only when a short name is set, next to the "--long"
				// name.
				if (option.shortName() != 0) {
					options.put("-" + option.shortName(), method);
				}
			}
		}
		return options;
	}

	/** Calls the option methods for the arguments. */
	private void parseArguments(String[] args, Map<String, Method> options) {
		for (int i = 0; i < args.length; i++) {
			String name = args[i];
			String inlineValue = null;
			// Only long names accept "=". The value is everything after the first '=', so
			// "--x=a=b" gives name "--x" and value "a=b". "-s=v" is looked up whole and is
			// rejected as unknown.
			if (name.startsWith("--") && name.contains("=")) {
				inlineValue = name.substring(name.indexOf('=') + 1);
				name = name.substring(0, name.indexOf('='));
			}
			Method method = options.get(name);
			if (method == null) {
				throw new IllegalArgumentException("Unknown option: " + args[i]);
			}
			if (method.getParameterCount() == 0) {
				invoke(method, null);
				continue;
			}
			List<String> values = new ArrayList<>();
			if (inlineValue != null) {
				values.add(inlineValue);
			} else {
				// Takes following arguments until one is a known option name. A non-greedy option
				// stops after one value; a greedy one takes all. An unknown argument such as "-1"
				// counts as a value, so "-n -1" passes "-1".
				while (i + 1 < args.length && !options.containsKey(optionName(args[i + 1]))
						&& (values.isEmpty() || method.getAnnotation(AOption.class).greedy())) {
					values.add(args[++i]);
				}
			}
			// "--name=" yields one empty value, not none, so the method is called with "".
			if (values.isEmpty()) {
				throw new IllegalArgumentException("Option " + name + " needs a value");
			}
			// A greedy option method is called once per value, in argument order.
			for (String value : values) {
				invoke(method, value);
			}
		}
	}

	/** Returns the option name part of an argument. */
	private static String optionName(String argument) {
		// Must split exactly like parseArguments, so that "--name=value" also ends the values of a
		// preceding greedy option.
		if (argument.startsWith("--") && argument.contains("=")) {
			return argument.substring(0, argument.indexOf('='));
		}
		return argument;
	}

	/** Calls the option method with the value converted to its parameter type (no value for no parameter). */
	private void invoke(Method method, String value) {
		try {
			// A null value selects the no-argument call. It is only null for methods without
			// parameters.
			if (value == null) {
				method.invoke(this);
			} else {
				method.invoke(this, convert(value, method.getParameterTypes()[0]));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Option method " + method + " is not accessible", e);
		} catch (InvocationTargetException e) {
			// Failures inside the option method become IllegalArgumentException, so run() prints
			// them with the usage.
			throw new IllegalArgumentException("Invalid value " + value + ": " + e.getCause().getMessage(),
					e.getCause());
		}
	}

	/** Converts the value to the type. */
	private static Object convert(String value, Class<?> type) {
		try {
			// Only the types below are supported; any other parameter type fails when the option
			// is used. Boolean.parseBoolean never fails: anything but "true" (any case) gives
			// false.
			if (type == String.class) {
				return value;
			} else if (type == int.class || type == Integer.class) {
				return Integer.parseInt(value);
			} else if (type == long.class || type == Long.class) {
				return Long.parseLong(value);
			} else if (type == double.class || type == Double.class) {
				return Double.parseDouble(value);
			} else if (type == boolean.class || type == Boolean.class) {
				return Boolean.parseBoolean(value);
			} else if (type == File.class) {
				return new File(value);
			} else if (type.isEnum()) {
				return convertEnum(value, type);
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid value " + value + " for type " + type.getSimpleName(), e);
		}
		throw new IllegalArgumentException("Unsupported option type " + type.getName());
	}

	/** Converts the value to the enum constant of that name (ignoring case). */
	private static Object convertEnum(String value, Class<?> type) {
		// Returns the first constant whose name matches ignoring case; "info" finds INFO.
		for (Object constant : type.getEnumConstants()) {
			if (((Enum<?>) constant).name().equalsIgnoreCase(value)) {
				return constant;
			}
		}
		throw new IllegalArgumentException("No constant " + value + " in " + type.getSimpleName());
	}

	/**
	 * Starts the bundles: if none were configured, those found in the class path. For each bundle, its context class
	 * is created with the bundle info.
	 */
	private void startBundles() throws BundleException {
		// Configured bundles take precedence; the class path is only scanned when none were
		// configured.
		if (bundleConfig.getBundles().isEmpty()) {
			bundleConfig.addBundlesFromClassPath(System.getProperty("java.class.path"), bundleResourceRoot);
		}
		// This is the same loader that SpecificationLoader uses for processor classes.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (BundleInfo bundle : bundleConfig.getBundles()) {
			// The bundle id is used as the package of its context class.
			String contextClassName = bundle.getId() + "." + BundlesConfiguration.CONTEXT_CLASS_NAME;
			try {
				// Initializes the class, so its static initializers run here.
				Class<?> contextClass = Class.forName(contextClassName, true, loader);
				// Bundles whose class is not a BundleContextBase are skipped without a log line or
				// an error.
				if (!BundleContextBase.class.isAssignableFrom(contextClass)) {
					continue;
				}
				Constructor<?> constructor = contextClass.getConstructor(BundleInfo.class);
				// The instance is not kept by this method; creating it is what starts the bundle.
				constructor.newInstance(bundle);
				LOGGER.info("Started bundle " + bundle);
			} catch (InvocationTargetException e) {
				throw new BundleException(EDriverExceptionType.BUNDLE_LOADING_FAILED,
						"Starting bundle " + bundle + " failed: " + e.getCause(), new ErrorLocation(getClass()));
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new BundleException(EDriverExceptionType.BUNDLE_LOADING_FAILED,
						"Bundle " + bundle + " has no usable context class: " + e, new ErrorLocation(getClass()));
			}
		}
	}
}
