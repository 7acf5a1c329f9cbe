package com.melnevo.index.tools;

import com.melnevo.index.configuration.tools.PCLintConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.EVisibility;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.IncludePathDetail;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.base.FileToDiskWriter;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor executes PC-Lint on a number of files and returns the result as one big
 * PCLint report.
 */
@ASolmeRioProcessor(visibility = EVisibility.PUBLIC, description = "A processor that executes PCLint on a number of files "
		+ "and returns the result as one big PCLint report.")
public class PCLintExecutor extends ContentIndexInputProcessorBase {

	/**
	 * Debug directory. If this is set when running PCLint, we dump the settings file, the
	 * result, the error output, the command line and the involved file names to this
	 * directory.
	 */
	private final static String DEBUG_DIRECTORY = System
			.getProperty("com.melnevo.dev.pclint-debug-dir");

	/** PCLint option for include path. */
	private static final String INCLUDE_PATH_PARAMETER = "-I";
	/** PCLint option for definition of a macro. */
	private static final String DEFINES_PARAMETER = "-d";

	/** The file extensions for C++ files that are included. */
	private static final String[] CPP_EXTENSIONS = { ".cpp", ".cc", ".cxx", ".c" };

	/** The maximum depth of includes for "." resolution. */
	private static final int MAXIMUM_INCLUSION_DEPTH = 10;

	/** Name of the melnevo settings file. */
	private static final String MELNEVO_SETTINGS_FILE_NAME = "melnevo.lnt";

	/** Basic token element index. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "r-index", description = "Basic token element index")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** The meta index. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "Meta index.")
	public MetaIndex metaIndex;

	/** The PCLint config file to use. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", optional = true, description = "The PCLint config file to be used.")
	public String settingsFile = null;

	/** The PCLint executable to use. */
	@ASolmeRioFieldParameter(parameter = "pc-lint-path", attribute = "file", optional = true, description = "The PCLint executable to be used.")
	public String pcLintExecutablePath = null;

	/** File extractor used for input. */
	@ASolmeRioFieldParameter(parameter = "file-extractor", attribute = "ref", description = "File extractor used to extract the scope if it is "
			+ "in a non-readable location.")
	public FileToDiskWriter extractor;

	/**
	 * This file is created in process() and read by getCommand(), so process() must run before the
	 * command is built.
	 */
	private File melnevoSettingsFile;

	private Set<String> additionalIncludePaths = new HashSet<>();

	/** Adds an additional include path */
	@ASolmeRioParameter(name = "additional-include", description = "Path to a directory containing additoinal includes")
	public void addAdditionalIncludePath(@ASolmeRioAttribute(name = "path", description = "The path") String path) {
		additionalIncludePaths.add(path);
	}

	/** {@inheritDoc} */
	@Override
	public TextElement process() throws SolmeRioException {
		// The generated options file is written before getCommand() runs, because the command
		// passes its absolute path to PC-Lint.
		melnevoSettingsFile = getProcessorInfo().getTempFile("", MELNEVO_SETTINGS_FILE_NAME);
		try {
			List<String> pcLintParameters = buildPcLintParameters();
			// terminate the last parameter with a line break
			pcLintParameters.add("");
			FileSystemUtils.writeFileUTF8(melnevoSettingsFile,
					StringUtils.concat(pcLintParameters, StringUtils.LINE_SEPARATOR));

			List<String> pcLintCommand = getCommand();
			ProcessBuilder processBuilder = new ProcessBuilder(pcLintCommand);

			// Relative paths inside the user settings file are resolved against its own directory.
			if (!StringUtils.isEmpty(settingsFile)) {
				// run pclint in the parent directory of the settings file
				File settingsDirectory = new File(settingsFile).getParentFile();
				processBuilder.directory(settingsDirectory);
			}

			// No stdin is supplied. PC-Lint takes every input from the generated options file.
			ProcessUtils.ExecutionResult process = ProcessUtils.execute(processBuilder, null);

			String xml = process.getStdout();
			// The debug dump runs after execution so that it captures the real stdout and stderr.
			// A failure while writing it turns into a SolmeRioException even if linting succeeded.
			dumpDebugInformation(pcLintCommand, xml, process.getStderr());

			InMemoryContentAccessor accessor = new InMemoryContentAccessor(
					"result.xml", StringUtils.stringToBytes(xml));
			// The result is decoded with the platform default charset, unlike ESLintExecutor,
			// which uses UTF-8.
			return new TextElement(accessor, Charset.defaultCharset());
		} catch (IOException e) {
			throw new SolmeRioException("Could not execute process: " + e.getMessage(), e);
		}
	}

	/**
	 * If the debug directory is set, we dump the settings file, the result, the error
	 * output and information on the command and the involved files there. If the debug
	 * directory is not set, we do nothing.
	 */
	private void dumpDebugInformation(List<String> pcLintCommand, String xml, String errorOutput)
			throws IOException {
		if (StringUtils.isEmpty(DEBUG_DIRECTORY)) {
			// this means we do not have any debug information to dump
			return;
		}

		File debugDirectory = determineDebugOutputDirectory();
		FileSystemUtils.copyFile(melnevoSettingsFile,
				new File(debugDirectory, MELNEVO_SETTINGS_FILE_NAME));
		FileSystemUtils.writeFileUTF8(new File(debugDirectory, "result.xml"), xml);
		FileSystemUtils.writeFileUTF8(new File(debugDirectory, "stderr.txt"), errorOutput);
		FileSystemUtils.writeFileUTF8(new File(debugDirectory, "info.txt"),
				buildDebugInformationString(pcLintCommand));
	}

	/** Builds the string containing the debug information. */
	private String buildDebugInformationString(List<String> pcLintCommand) {
		StringBuilder builder = new StringBuilder();
		builder.append("Command: " + StringUtils.concat(pcLintCommand, " ") + StringUtils.LINE_SEPARATOR);

		builder.append("=== Delta: change/add:" + StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.concat(
				CollectionUtils.sort(contentDelta.getAddedOrChangedKeysAsStrings()),
				StringUtils.LINE_SEPARATOR));
		builder.append("=== Delta: delete:" + StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.concat(
				CollectionUtils.sort(contentDelta.getDeletedKeysAsStrings()),
				StringUtils.LINE_SEPARATOR));
		builder.append("=== Temp directory files: " + StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.concat(
				CollectionUtils
						.sort(FileSystemUtils.listFilesRecursively(
								melnevoSettingsFile.getParentFile())),
				StringUtils.LINE_SEPARATOR));
		return builder.toString();
	}

	/**
	 * Returns the first not yet existing run subdirectory of the debug directory.
	 */
	private static File determineDebugOutputDirectory() throws IOException {
		// Each run gets a fresh subdirectory, e.g. run000000, then run000001, so earlier dumps are
		// never overwritten. The directory is only chosen here, and it is created when the files
		// are written into it.
		File baseDirectory = new File(DEBUG_DIRECTORY);
		FileSystemUtils.ensureDirectoryExists(baseDirectory);
		File debugDirectory;
		int counter = 0;
		do {
			debugDirectory = new File(baseDirectory, String.format("run%06d", counter++));
		} while (debugDirectory.exists());
		return debugDirectory;
	}

	/**
	 * Builds the PC-Lint parameters based on the stored content delta, include path
	 * detail, and definitions detail.
	 *
	 * @return all parameters as a list of strings.
	 */
	private List<String> buildPcLintParameters() throws StorageException, IOException {
		List<String> pcLintParameters = new ArrayList<String>();
		// These fixed options come first, so later -I, -d and file arguments follow them. The
		// format string makes PC-Lint emit one XML message element per finding.
		pcLintParameters.addAll(Arrays.asList("-v", "-width(0)", "+xml(doc)",
				"-format=<message>< file>%f< /file><line>%l</line><type>%t</type><code>%n</code><desc>%m</desc></message>",
				"-hFs1", "-pragma(message)",
				"-e686",
				"-e322",
				// turn off warnings for all libraries
				"-wlib(0)", "+libclass(all)"));

		List<String> fileNames = new ArrayList<String>();
		Set<String> includePaths = new HashSet<>();
		Map<String, String> macroDefintions = new HashMap<String, String>();

		RelativeIncludeResolver includeResolver = new RelativeIncludeResolver(basicTokenElementIndex,
				MAXIMUM_INCLUSION_DEPTH);
		// Global macros are inserted before the per-file ones, so a per-file definition with the
		// same name overrides the global value.
		insertGlobalMacros(macroDefintions);

		collectFilesAndIncludes(fileNames, includeResolver, macroDefintions, includePaths);
		// Includes must be processed after collection, because the resolver fills its include
		// directories during collectFilesAndIncludes.
		processAndAppendIncludes(includeResolver, includePaths, pcLintParameters);
		appendMacroParameters(macroDefintions, pcLintParameters);
		// Source file names go last, after all -I and -d options.
		pcLintParameters.addAll(fileNames);

		return pcLintParameters;
	}

	/**
	 * Pre-initializes the detected defines with ones from meta table.
	 */
	private void insertGlobalMacros(Map<String, String> macroDefintions) throws StorageException {
		DefinitionsDetail globalDefinitions = metaIndex.getValue(DefinitionsDetail.class);
		if (globalDefinitions != null) {
			macroDefintions.putAll(globalDefinitions.getDefinitions());
		}
	}

	private void collectFilesAndIncludes(List<String> fileNames,
			RelativeIncludeResolver includeResolver,
			Map<String, String> macroDefintions, Set<String> includePaths)
			throws StorageException, IOException {
		// Include paths are taken from every changed file, but only C/C++ source files contribute
		// macros, get linted and have their includes resolved. Headers changed without a source
		// file are not linted directly.
		List<TokenElementInfo> values = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		for (TokenElementInfo tokenElement : values) {

			List<String> locallyIncludedPaths = CollectionUtils.emptyList();

			IncludePathDetail includePathDetail = tokenElement.getFirstDetailOfType(IncludePathDetail.class);
			if (includePathDetail != null) {
				locallyIncludedPaths = includePathDetail.getIncludePath();
				includePaths.addAll(locallyIncludedPaths);
			}

			if (isCppSourceFile(tokenElement.getUniformPath())) {
				DefinitionsDetail localDefinitions = tokenElement.getFirstDetailOfType(DefinitionsDetail.class);
				if (localDefinitions != null) {
					// Definitions from all source files are merged into one map. When two files
					// define the same macro differently, the one processed last wins for the whole
					// run.
					macroDefintions.putAll(localDefinitions.getDefinitions());
				}

				fileNames.add(writeToTempFile(tokenElement));

				includeResolver.resolveIncludes(tokenElement, locallyIncludedPaths);

			}

		}
	}

	/**
	 * Writes all required files to disk and adds includes to PC-Lint command.
	 */
	private void processAndAppendIncludes(RelativeIncludeResolver includeResolver,
			Set<String> includePaths, List<String> pcLintParameters) throws IOException {
		writeRelativeIncludes(includeResolver.getIncludedElements());

		// Each include directory is turned into its temp-directory location. That directory and
		// its parent and grandparent are added, so includes like "../x.h" written relative to a
		// nearby directory still resolve.
		for (String includedDirectory : includeResolver.getIncludeDirectories()) {
			// We use a fake temp file name to determine the include directory. The
			// directory and its two parent directories are added as include paths.
			CanonicalFile includeDirectory = getProcessorInfo().getTempFile(includedDirectory, "foo")
					.getParentFile();
			includePaths.add(includeDirectory.getCanonicalPath());
			includePaths.add(includeDirectory.getParentFile().getCanonicalPath());
			includePaths.add(includeDirectory.getParentFile().getParentFile().getCanonicalPath());
		}

		addIncludePathsToParameters(includePaths, pcLintParameters);
		// User-supplied paths come after the detected ones. Relative entries in either set are
		// dropped by addIncludePathsToParameters.
		addIncludePathsToParameters(additionalIncludePaths, pcLintParameters);
	}

	/**
	 * Adds the absolute include paths to the parameters.
	 */
	private static void addIncludePathsToParameters(Set<String> includePaths,
			List<String> pcLintParameters) {
		for (String includedPath : includePaths) {
			if (FileSystemUtils.isAbsolutePath(includedPath)) {
				// Quoting keeps paths containing spaces as one option.
				pcLintParameters.add(INCLUDE_PATH_PARAMETER + "\"" + includedPath + "\"");
			}
		}
	}

	/**
	 * Adds the macro definitions to the parameters.
	 */
	private static void appendMacroParameters(Map<String, String> macroDefintions,
			List<String> pcLintParameters) {
		for (Map.Entry<String, String> entry : macroDefintions.entrySet()) {
			// An empty or null value produces a bare -dNAME, and anything else produces
			// -dNAME=VALUE.
			if (StringUtils.isEmpty(entry.getValue())) {
				pcLintParameters
						.add(PCLintExecutor.DEFINES_PARAMETER + entry.getKey());
			} else {
				pcLintParameters.add(PCLintExecutor.DEFINES_PARAMETER + entry.getKey() + "="
						+ entry.getValue());
			}
		}
	}

	private List<String> getCommand() throws SolmeRioException {
		List<String> command = new ArrayList<String>();

		// An empty executable path falls back to the configured default. A non-empty path that
		// does not exist is an error and does not fall back.
		if (StringUtils.isEmpty(pcLintExecutablePath)) {
			command.add(PCLintConfiguration.getFallbackPCLintExecutable());
		} else if (new File(pcLintExecutablePath).exists()) {
			command.add(pcLintExecutablePath);
		} else {
			throw new SolmeRioException("No PC-Lint executable is defined.");
		}

		// Unlike ESLintExecutor, a missing settings file here is a hard error.
		if (!StringUtils.isEmpty(settingsFile)) {
			if (new File(settingsFile).exists()) {
				command.add(settingsFile);
			} else {
				throw new SolmeRioException(
						"Specified PC-Lint settings file does not exist: " + settingsFile);
			}
		}

		command.add(melnevoSettingsFile.getAbsolutePath());

		return command;
	}

	/**
	 * Writes the relative includes to the file system. Those files will be used as
	 * additional include directory.
	 */
	private void writeRelativeIncludes(Collection<BasicTokenElementInfo> relativeIncludes)
			throws IOException {
		for (BasicTokenElementInfo tokenElement : relativeIncludes) {
			writeToTempFile(tokenElement);
		}
	}

	/** Writes the given element to a temp file. */
	private String writeToTempFile(BasicTokenElementInfo tokenElementInfo)
			throws IOException {
		// Files are written under their uniform path in the extractor's temp area, so the relative
		// layout between sources and included headers is preserved.
		return extractor.writeTempFileUTF8(tokenElementInfo.getUniformPath(),
				tokenElementInfo.getText());
	}

	/** Returns true, if the given file is a C++ source file. */
	private static boolean isCppSourceFile(String filename) {
		// Matching is by suffix and case-sensitive, so ".C" or ".CPP" are not treated as source
		// files.
		return StringUtils.endsWithOneOf(filename, CPP_EXTENSIONS);
	}
}
