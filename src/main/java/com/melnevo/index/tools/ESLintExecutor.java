package com.melnevo.index.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.EVisibility;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.resource.text.TextContainer;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioProcessor(visibility = EVisibility.PUBLIC, description = "A processor that executes ESLint on a number of files "
		+ "and returns the result as one big ESLint report.")
public class ESLintExecutor extends ContentIndexInputProcessorBase {

	/** The file extensions of supported files. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils
			.asHashSet("js", "jsx");

	/** The ESLint config file to use. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", optional = true, description = "The ESLint config file to be used.")
	public String settingsFile = null;

	/** The ESLint executable to use. */
	@ASolmeRioFieldParameter(parameter = "es-lint-path", attribute = "file", optional = true, description = "The ESLint executable to be used.")
	public String eslintExecutablePath = null;

	private List<String> getCommand(String fileName) {
		List<String> command = new ArrayList<String>();

		// The executable path is resolved by the shared helper in TSLintExecutor, with "eslint" as
		// the default name passed to it when no path is configured.
		command.add(TSLintExecutor.getExecutablePath(eslintExecutablePath, "eslint", getLogger()));
		command.add("--stdin");
		// The uniform path is passed as the stdin file name so ESLint can report and match rules
		// against the real path even though the content arrives through stdin.
		command.add("--stdin-filename");
		command.add(fileName);
		command.add("--format");
		command.add("checkstyle");
		// A configured settings file that does not exist on disk is ignored without error, and
		// ESLint then runs without --config.
		if (settingsFile != null && new File(settingsFile).exists()) {
			command.add("--config");
			command.add(settingsFile);
		}
		return command;
	}

	private String execute(String content, String fileName)
			throws IOException {
		ProcessBuilder builder = new ProcessBuilder(getCommand(fileName));
		// Only stdout is used as the report; stderr and the exit code are not read here.
		return ProcessUtils.execute(builder, content).getStdout();
	}

	@Override
	public ITextResource process() throws SolmeRioException {
		TextContainer container = new TextContainer("root");
		List<String> keysToAnalyze = CollectionUtils.filter(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> SUPPORTED_FILE_EXTENSIONS.contains(UniformPathUtils.getExtension(uniformPath)));
		// With no matching files, an empty container is returned and no process is started.
		if (keysToAnalyze.isEmpty()) {
			return container;
		}

		List<TokenElementInfo> values = contentIndex
				.getValues(keysToAnalyze);
		// The loop index names each result file, so skipped empty files leave gaps: if only the
		// second of three values is empty, the children are result0.xml and result2.xml.
		for (int i = 0; i < values.size(); i++) {
			TokenElementInfo tokenElementInfo = values.get(i);
			String fileContent = tokenElementInfo.getText();
			if (!StringUtils.isEmpty(fileContent)) {
				try {
					String output = execute(fileContent, tokenElementInfo.getUniformPath());
					InMemoryContentAccessor accessor = new InMemoryContentAccessor(
							"result" + i + ".xml",
							StringUtils.stringToBytes(output));
					container.addChild(new TextElement(accessor, FileSystemUtils.UTF8_CHARSET));
				} catch (IOException e) {
					// One failing ESLint run aborts the whole call and discards reports already
					// collected.
					throw new SolmeRioException("Failed to execute ESLint for " + tokenElementInfo.getUniformPath(), e);
				}
			}
		}
		return container;
	}
}
