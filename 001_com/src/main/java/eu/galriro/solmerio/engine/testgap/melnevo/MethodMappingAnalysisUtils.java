package eu.galriro.solmerio.engine.testgap.melnevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Extracts the mapping of .NET method tokens to source regions from symbol files (PDB or MDB). The
 * symbol file is read by an external debug-info parser, named by the system property
 * {@value #PARSER_PROPERTY} (default "debug-info-parser"), which is called with the file's path
 * and prints {@code Assembly: <name>} followed by one line
 * {@code <method token>\t<start line>\t<end line>\t<source file>} per method (the source file may
 * be empty).
 */
public class MethodMappingAnalysisUtils {

	/** System property naming the debug-info parser. */
	public static final String PARSER_PROPERTY = "com.melnevo.dotnet.debug-info-parser";

	/** Seconds the parser may run. */
	private static final int PARSER_TIMEOUT_SECONDS = 600;

	/** Prefix of the output line naming the assembly. */
	private static final String ASSEMBLY_PREFIX = "Assembly:";

	/** Analyzes the symbol file at the given path. */
	public static MethodMappingContainer analyzeSymbolFile(String symbolFilePath) throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty(PARSER_PROPERTY, "debug-info-parser"),
				symbolFilePath);
		String output = ProcessUtils.executeOrThrow(builder, null, PARSER_TIMEOUT_SECONDS, SolmeRioException::new)
				.getStdout();
		String assemblyName = null;
		List<MethodMapping> mappings = new ArrayList<>();
		for (String line : output.split("\\r?\\n|\\r")) {
			if (line.startsWith(ASSEMBLY_PREFIX)) {
				assemblyName = line.substring(ASSEMBLY_PREFIX.length()).trim();
			} else if (!line.trim().isEmpty()) {
				String[] fields = line.split("\t", -1);
				try {
					String sourceFile = fields.length > 3 && !fields[3].trim().isEmpty() ? fields[3].trim() : null;
					mappings.add(new MethodMapping(fields[0].trim(), new LineBasedRegion(Integer.parseInt(fields[1].trim()),
							Integer.parseInt(fields[2].trim())), sourceFile));
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					throw new SolmeRioException("Invalid output of the debug-info parser for " + symbolFilePath + ": " + line, e);
				}
			}
		}
		if (assemblyName == null) {
			throw new SolmeRioException("The debug-info parser reported no assembly for " + symbolFilePath);
		}
		return new MethodMappingContainer(assemblyName, mappings);
	}

	/** The method mappings of one assembly. */
	public static class MethodMappingContainer {

		/** The name of the assembly. */
		private final String assemblyName;

		/** The mappings. */
		private final List<MethodMapping> methodMappings;

		/** Constructor. */
		public MethodMappingContainer(String assemblyName, List<MethodMapping> methodMappings) {
			this.assemblyName = assemblyName;
			this.methodMappings = methodMappings;
		}

		/** Returns the name of the assembly. */
		public String getAssemblyName() {
			return assemblyName;
		}

		/** Returns the mappings. */
		public List<MethodMapping> getMethodMappings() {
			return methodMappings;
		}
	}

	/** The source region of a method, identified by its metadata token. */
	public static class MethodMapping {

		/** The metadata token of the method. */
		private final String methodToken;

		/** The lines of the method. */
		private final LineBasedRegion region;

		/** The source file, or null if unknown. */
		private final String sourceFile;

		/** Constructor. */
		public MethodMapping(String methodToken, LineBasedRegion region, String sourceFile) {
			this.methodToken = methodToken;
			this.region = region;
			this.sourceFile = sourceFile;
		}

		/** Returns the metadata token of the method. */
		public String getMethodToken() {
			return methodToken;
		}

		/** Returns the lines of the method. */
		public LineBasedRegion getRegion() {
			return region;
		}

		/** Returns the source file, if known. */
		public Optional<String> getSourceFile() {
			return Optional.ofNullable(sourceFile);
		}
	}
}
