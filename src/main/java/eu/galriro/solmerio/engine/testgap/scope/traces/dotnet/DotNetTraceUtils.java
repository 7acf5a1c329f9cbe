package eu.galriro.solmerio.engine.testgap.scope.traces.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Reads trace files written by the .NET profiler. Lines {@code Assembly=<name>:<id>} declare the
 * id of an assembly; lines {@code Jitted=<assembly id>:<method token>} and
 * {@code Inlined=<assembly id>:<method token>} report executed methods. Other lines are ignored.
 */
public class DotNetTraceUtils {

	/**
	 * Returns the executed methods (each once, in order of appearance) of the assemblies accepted by
	 * the filter. Methods of undeclared assemblies are logged and skipped.
	 */
	public static List<ProfilerIdFeature> readExecutedMethods(String traceContent, String traceFileName,
			ILogger logger, Predicate<String> assemblyFilter) {
		Map<String, String> assemblyNames = new HashMap<>();
		Set<ProfilerIdFeature> features = new LinkedHashSet<>();
		for (String line : traceContent.split("\\r?\\n|\\r")) {
			// The line is split at the first '=' only. The key is matched exactly, so "Assembly
			// =x" is ignored.
			String[] keyAndValue = line.trim().split("=", 2);
			if (keyAndValue.length != 2) {
				continue;
			}
			// The last colon is used, so "Assembly=a:b:7" maps id 7 to the name "a:b".
			int colon = keyAndValue[1].lastIndexOf(':');
			if (colon < 0) {
				continue;
			}
			String first = keyAndValue[1].substring(0, colon).trim();
			String second = keyAndValue[1].substring(colon + 1).trim();
			if ("Assembly".equals(keyAndValue[0])) {
				// A later declaration of the same id replaces the name. Method lines see only
				// declarations above them.
				assemblyNames.put(second, first);
			} else if ("Jitted".equals(keyAndValue[0]) || "Inlined".equals(keyAndValue[0])) {
				String assemblyName = assemblyNames.get(first);
				if (assemblyName == null) {
					logger.warn("Trace file " + traceFileName + " reports a method of the undeclared assembly " + first);
				} else if (assemblyFilter.test(assemblyName)) {
					// The set keeps the first occurrence of each method, and the returned list
					// follows that order.
					features.add(new ProfilerIdFeature(assemblyName, second));
				}
			}
		}
		return new ArrayList<>(features);
	}
}
