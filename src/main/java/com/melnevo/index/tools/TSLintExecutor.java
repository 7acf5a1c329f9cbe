package com.melnevo.index.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.EVisibility;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.resource.text.TextContainer;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioProcessor(visibility = EVisibility.PUBLIC, description = "A processor that executes TSLint on a number "
		+ "of files and returns the result as one big Checkstyle-like report.")
public class TSLintExecutor extends ContentIndexInputProcessorBase {

	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/** Regex pattern to fix the resulting Checkstyle file. */
	private static final Pattern CHECKSTYLE_FORMAT_FIXING_PATTERN = Pattern
			.compile("</checkstyle>.*?<checkstyle[^>]*>");

	/**
	 * Matches every character outside letters, digits, underscore, dot and hyphen, so a path such
	 * as "src/app.ts" becomes "src_app.ts".
	 */
	private static final Pattern NON_FILE_NAME_PATTERN = Pattern.compile("[^a-zA-Z0-9_.-]");

	/**
	 * Used only if the named file exists; otherwise no config option is passed at all.
	 */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The TSLint config file to be used.", optional = true)
	public String settingsFile = null;

	@ASolmeRioFieldParameter(parameter = "ts-lint-path", attribute = "file", description = "The TSLint executable to be used.", optional = true)
	public String tslintExecutablePath = null;

	/** Returns the command line that should be run. */
	private List<String> getCommand(List<String> relativeFilePaths) {
		List<String> command = new ArrayList<String>();
		command.add(getExecutablePath(tslintExecutablePath, "tslint", getLogger()));
		// Makes TSLint exit with status 0 even when it reports lint errors.
		command.add("--force");
		command.add("--format");
		command.add("checkstyle");

		if (settingsFile != null && new File(settingsFile).exists()) {
			command.add("--config");
			command.add(settingsFile);
		}

		// Paths are relative to the temporary directory, which execute sets as the working
		// directory.
		command.addAll(relativeFilePaths);

		return command;
	}

	/**
	 * Falls back to the bare executable name, which the process launcher then looks up on the
	 * search path. For example, a null or empty path gives "tslint", and a missing "/opt/x" logs a
	 * warning and also gives "tslint".
	 */
	static String getExecutablePath(String userSuppliedPath, String executableName, ISolmeRioLogger logger) {
		String path = executableName;
		if (!StringUtils.isEmpty(userSuppliedPath)) {
			if (new File(userSuppliedPath).exists()) {
				path = userSuppliedPath;
			} else {
				logger.warn("The user supplied " + executableName + " path " + userSuppliedPath
						+ " does not exist. Trying " + executableName + " without any path prefix instead");
			}
		}
		return path;
	}

	/** Executes TSLint with the current settings file on the given files */
	private String execute(File tempDirectory, List<String> relativeFilePaths) throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand(relativeFilePaths));
		builder.directory(tempDirectory);

		return ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout();
	}

	/** {@inheritDoc} */
	@Override
	public ITextResource process() throws SolmeRioException {
		TextContainer container = new TextContainer("root");

		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("tslintexecutor", "");

		try {
			FileSystemUtils.mkdir(tempDirectory);

			// Only added or changed keys are analysed, so unchanged files produce no report in
			// this run.
			List<TokenElementInfo> tokenElementInfos = contentIndex
					.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElementInfos);
			// The finally block still removes the temporary directory on this early return.
			if (relativeFilePaths.isEmpty()) {
				// if there are no relevant files, there is nothing to analyse
				return container;
			}

			// Files are analyzed one by one, each producing its own report.
			for (String path : relativeFilePaths) {
				String xml = execute(tempDirectory, Arrays.asList(path));
				xml = fixTSLintXmlOutput(xml);

				// The report is named "result_" plus the sanitized path, for example
				// "result_src_app.ts.xml".
				String sanitizedPath = NON_FILE_NAME_PATTERN.matcher(path).replaceAll("_");

				InMemoryContentAccessor accessor = new InMemoryContentAccessor("result_" + sanitizedPath + ".xml",
						StringUtils.stringToBytes(xml));
				container.addChild(new TextElement(accessor, FileSystemUtils.UTF8_CHARSET));
			}
		} catch (IOException e) {
			// Wraps failures from creating the directory or writing the files.
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}

		return container;
	}

	/** Fixes the Checkstyle format by merging consecutive checkstyle blocks into one. */
	private static String fixTSLintXmlOutput(String xml) {
		return CHECKSTYLE_FORMAT_FIXING_PATTERN.matcher(xml).replaceAll("");
	}

	/** Writes the contents from the given elements into files, returns the list of created file paths. */
	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws IOException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();

		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// Files with other extensions are skipped and never written.
			if (!SUPPORTED_FILE_EXTENSIONS.contains(UniformPathUtils.getExtension(tokenElementInfo.getUniformPath()))) {
				continue;
			}

			// The uniform path is recreated below the temporary directory, so parent folders must
			// exist first.
			File file = new File(tempDirectory, tokenElementInfo.getUniformPath());
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());
			// For example, "<temp>/src/a.ts" becomes "src/a.ts", using the platform's separator.
			relativeFilePaths.add(tempDirectoryPath.relativize(file.toPath()).toString());
		}
		return relativeFilePaths;
	}

}
