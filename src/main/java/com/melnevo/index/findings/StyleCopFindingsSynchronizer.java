package com.melnevo.index.findings;

import com.melnevo.index.dataflow.ScopeFindingsIndexWriter;
import com.melnevo.index.BundleContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs the StyleCop command line tool (system property {@value #EXECUTABLE_PROPERTY}, default "StyleCopCLI") on the
 * changed C# files with the configured settings file (else the bundled default settings) and stores the violations
 * of its report (Violation elements with Source, LineNumber, Rule, RuleId and the message as text) as findings
 * (category {@value #CATEGORY}, group "Rule (RuleId)") in the findings partition {@value #PARTITION}. If the tool
 * cannot be run, the error is logged and the stored findings are kept.
 */
@ASolmeRioProcessor(description = "Runs StyleCop on the changed C# files and stores its findings.")
public class StyleCopFindingsSynchronizer extends ContentIndexInputProcessorBase {

	/** System property naming the StyleCop command line executable. */
	private static final String EXECUTABLE_PROPERTY = "com.melnevo.stylecop.executable";

	/** Finding category (as registered by the StyleCop configuration). */
	private static final String CATEGORY = "stylecop";

	/** Findings partition. */
	private static final String PARTITION = "stylecop";

	/** The analyzed file extensions. */
	private static final Set<String> EXTENSIONS = CollectionUtils.asHashSet("cs");

	/** The StyleCop settings file. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", optional = true, description = "The StyleCop settings file.")
	public String settingsFile = null;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex schemaIndex;

	/** The analyzed commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The analyzed commit.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		Map<String, ArrayList<IndexFinding>> findings = ESLintFindingsSynchronizer.createFindingsMap(contentDelta,
				EXTENSIONS);
		// StyleCop is run only if there are changed C# files. Otherwise the store below still runs
		// with the deleted keys.
		if (!findings.isEmpty()) {
			CanonicalFile directory = getProcessorInfo().getTempFile("stylecop", "");
			try {
				// Returning before the store leaves the stored findings unchanged when the tool
				// fails.
				if (!runStyleCop(directory, findings)) {
					return null;
				}
			} catch (IOException | SAXException e) {
				getLogger().error("StyleCop could not be run: " + e.getMessage(), e);
				return null;
			} finally {
				// The temporary directory is deleted in every case, including failure.
				FileSystemUtils.deleteRecursively(directory);
			}
		}
		ScopeFindingsIndexWriter.storeFindings(findingsIndex, schemaIndex, PARTITION, findings,
				contentDelta.getDeletedKeysAsStrings());
		return null;
	}

	/** Writes the files, runs StyleCop and reads its report; returns false (logged) if no report was written. */
	private boolean runStyleCop(File directory, Map<String, ArrayList<IndexFinding>> findings)
			throws IOException, SAXException, SolmeRioException {
		List<String> command = new ArrayList<>();
		// The system property overrides the default executable name.
		command.add(System.getProperty(EXECUTABLE_PROPERTY, "StyleCopCLI"));
		command.add("-set");
		command.add(getSettingsFile().getAbsolutePath());
		command.add("-out");
		File report = new File(directory, "violations.xml");
		command.add(report.getAbsolutePath());
		command.add("-cs");
		// Each changed file is written under its uniform path in the temporary directory and
		// passed to the tool.
		for (TokenElementInfo info : contentIndex.getValues(new ArrayList<>(findings.keySet()))) {
			File file = new File(directory, info.getUniformPath());
			FileSystemUtils.ensureParentDirectoryExists(file);
			FileSystemUtils.writeFileUTF8(file, info.getText());
			command.add(file.getAbsolutePath());
		}
		// The exit code alone is not checked; whether a report was written decides success.
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command), null);
		if (!report.isFile()) {
			getLogger().error("StyleCop wrote no report (exit code " + result.getReturnCode() + "): "
					+ result.getStderr());
			return false;
		}
		XMLUtils.parseSAX(FileSystemUtils.readFileUTF8(report), new DefaultHandler() {
			/** The attributes of the current violation. */
			private Attributes violation;

			/** The message text of the current violation. */
			private final StringBuilder message = new StringBuilder();

			/** Starts a violation. */
			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes) {
				if ("Violation".equals(name)) {
					// The attributes are copied because a SAX parser may reuse the Attributes
					// object after startElement returns.
					violation = new AttributesImpl(attributes);
					// The text buffer is reset for each violation, so earlier text does not leak
					// into its message.
					message.setLength(0);
				}
			}

			/** Collects the message text. */
			@Override
			public void characters(char[] characters, int start, int length) {
				// SAX may deliver an element's text in several chunks, so the chunks are appended.
				message.append(characters, start, length);
			}

			/** Adds the finding of a completed violation. */
			@Override
			public void endElement(String uri, String localName, String name) {
				if ("Violation".equals(name)) {
					// The group is "Rule (RuleId)", which keeps the same rule name with different
					// ids apart.
					ESLintFindingsSynchronizer.addFinding(findings, violation.getValue("Source"),
							ESLintFindingsSynchronizer.parseLine(violation.getValue("LineNumber")),
							violation.getValue("Rule") + " (" + violation.getValue("RuleId") + ")", CATEGORY,
							message.toString(), commit);
				}
			}
		});
		return true;
	}

	/** Returns the configured settings file or the bundled default settings. */
	private File getSettingsFile() {
		// A null or empty setting falls back to the bundled default settings.
		if (!StringUtils.isEmpty(settingsFile)) {
			return new File(settingsFile);
		}
		return BundleContext.getInstance().getResourceManager().getResourceAsFile("stylecop/default.stylecop");
	}
}
